/*
 * Fragment showing a grid of colours. A click either recolours an area's text view and stores the
 * hex value in the Area, or paints the card frame with a rounded background and reports the hex
 * value to the host activity. Which case applies depends on whether a tv_area argument was given.
 * The host must implement OnDesignChangeListener, which onAttach checks.
 */
package solveto.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import me.solveto.app.R;

import solveto.adapter.ColorPickerAdapter;
import solveto.db.Area;
import solveto.utils.ViewUtils;

/**
 * Displays a grid of colors. When a color is clicked, it sets the color of the
 * card background or of an area.
 * 
 */
public class CardDesignColorPickerFragment extends Fragment {

	private OnDesignChangeListener callback;

	private TextView tvArea;
	private Area area;
	private GridView gv;
	private FrameLayout flCard;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.card_design_color_picker, container, false);
		getExtras();
		initWidgets();
		initGridView();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (OnDesignChangeListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the interface the host lacks.
			throw new ClassCastException(activity.toString() + " must implement OnDesignChangeListener");
		}
	}

	private void getExtras() {
		if (getArguments() != null) {
			if (this.getArguments().containsKey("tv_area"))
				tvArea = (TextView) getActivity().findViewById(getArguments().getInt("tv_area"));
			if (this.getArguments().containsKey("area"))
				area = (Area) this.getArguments().getSerializable("area");
		}
	}

	private void initWidgets() {
		gv = (GridView) view.findViewById(R.id.gvColorPicker);
		flCard = (FrameLayout) getActivity().findViewById(R.id.flCardDesignFrontEditor);
	}

	@SuppressLint("NewApi")
	private void initGridView() {
		gv.setAdapter(new ColorPickerAdapter(getActivity()));
		gv.setOnItemClickListener(new GridView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int color = (Integer) gv.getItemAtPosition(position);
				// The mask drops the alpha byte, e.g. 0xFF336699 becomes "#336699".
				String hexColor = String.format("#%06X", (0xFFFFFF & color));
				if (tvArea != null) {
					tvArea.setTextColor(color);
					area.setColor(hexColor);
				} else {
					GradientDrawable background = new GradientDrawable();
					// A 6 dp corner radius converted to pixels for this screen.
					background.setCornerRadius(ViewUtils.dpToPx(getActivity(), 6));
					background.setColor(color);
					// setBackground exists only from API 16, so older versions use the deprecated
					// call.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						flCard.setBackgroundDrawable(background);
					else
						flCard.setBackground(background);
					// The background colour is only reported to the host, not stored here.
					callback.onBackgroundColorChange(hexColor);
				}
			}
		});
	}
}
