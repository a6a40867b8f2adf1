/*
 * Lets the user type red, green and blue values and applies the resulting color live, either to
 * the text of an area view found in the host activity or to the card editor's background. Views
 * and arguments are resolved in onCreateView before the three text watchers are attached. Each
 * watcher rereads all three fields, so an edit in any one field recomputes the color from the
 * current values of all three. The host activity must implement OnDesignChangeListener, which is
 * checked in onAttach and notified of background changes.
 */
package solveto.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.solveto.app.R;

import solveto.db.Area;
import solveto.edittext.InputFilterMinMax;
import solveto.utils.ViewUtils;

public class CardDesignColorRGBFragment extends Fragment {

	private EditText etRed, etGreen, etBlue;
	private FrameLayout flCard;
	private OnDesignChangeListener callback;
	private TextView tvArea;
	private View view, vColorPreview;
	private Area area;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The steps below depend on their order: getExtras and initWidgets fill the fields that
		// the watchers and font setup use.
		view = inflater.inflate(R.layout.card_design_color_rgb, container,
				false);
		getExtras();
		initWidgets();
		initEditText();
		initFont();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails fast at attach time instead of on the first background change; the new
		// exception names the activity that lacks the interface.
		try {
			callback = (OnDesignChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDesignChangeListener");
		}
	}

	private void getExtras() {
		if (getArguments() != null) {
			// "tv_area" holds a view id, not a view, so the TextView is looked up in the
			// activity's hierarchy; without this key tvArea stays null and edits go to the card
			// background.
			if (getArguments().containsKey("tv_area"))
				tvArea = (TextView) getActivity().findViewById(
						getArguments().getInt("tv_area"));
			if (getArguments().containsKey("area"))
				area = (Area) getArguments().getSerializable("area");
		}
	}

	private void initWidgets() {
		// The card frame belongs to the activity layout, not this fragment's view, so it is found
		// through getActivity().
		flCard = (FrameLayout) getActivity().findViewById(
				R.id.flCardDesignFrontEditor);
		etRed = (EditText) view.findViewById(R.id.etCardDesginColorRed);
		etGreen = (EditText) view.findViewById(R.id.etCardDesginColorGreen);
		etBlue = (EditText) view.findViewById(R.id.etCardDesginColorBlue);
		vColorPreview = view.findViewById(R.id.vCardDesignColorPreview);
	}

	private void initEditText() {
		etRed.addTextChangedListener(new ColorTextWatcher());
		etGreen.addTextChangedListener(new ColorTextWatcher());
		etBlue.addTextChangedListener(new ColorTextWatcher());
		// Each field gets a filter built with the bounds 0 and 255, which replaces any filters the
		// layout declared.
		etRed.setFilters(new InputFilter[] { new InputFilterMinMax(0, 255) });
		etGreen.setFilters(new InputFilter[] { new InputFilterMinMax(0, 255) });
		etBlue.setFilters(new InputFilter[] { new InputFilterMinMax(0, 255) });
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(getActivity()
				.getAssets(), "Roboto-Light.ttf");
		etRed.setTypeface(fontRobotoLight);
		etGreen.setTypeface(fontRobotoLight);
		etBlue.setTypeface(fontRobotoLight);
	}

	private class ColorTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@SuppressLint("NewApi")
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Nothing is updated while any field is empty, which also keeps parseInt away from an
			// empty string.
			if (!etRed.getText().toString().isEmpty()
					&& !etGreen.getText().toString().isEmpty()
					&& !etBlue.getText().toString().isEmpty()) {
				int red = Integer.parseInt(etRed.getText().toString());
				int green = Integer.parseInt(etGreen.getText().toString());
				int blue = Integer.parseInt(etBlue.getText().toString());
				vColorPreview.setBackgroundColor(Color.rgb(red, green, blue));
				// Color.rgb sets the alpha byte to 0xFF and the mask drops it, so red 255, green
				// 128, blue 0 gives 0xFFFF8000, then 0xFF8000, and formats as "#FF8000"; %06X
				// keeps leading zeros, so pure blue is "#0000FF".
				String hexColor = String.format("#%06X", (0xFFFFFF & Color.rgb(
						red, green, blue)));
				// With an area view, the color goes to its text and the hex string is stored on
				// the area; the listener is not called in this branch.
				if (tvArea != null) {
					tvArea.setTextColor(Color.rgb(red, green, blue));
					area.setColor(hexColor);
				} else {
					// A new rounded drawable is built on every edit, with a 6 dp corner radius
					// converted to pixels, and filled with the chosen color.
					GradientDrawable border = new GradientDrawable();
					border.setCornerRadius(ViewUtils.dpToPx(getActivity(), 6));
					border.setColor(Color.rgb(red, green, blue));
					// setBackground exists only from Jelly Bean on, so older versions use the
					// earlier setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						flCard.setBackgroundDrawable(border);
					else
						flCard.setBackground(border);
					callback.onBackgroundColorChange(hexColor);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
