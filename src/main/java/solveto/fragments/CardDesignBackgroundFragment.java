package solveto.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import me.solveto.app.R;

/**
 * Colour step, for the card background (no arguments) or for a text area ("tv_area" and "area"):
 * shows the palette or the R, G, B fields, which both get this fragment's arguments.
 */
public class CardDesignBackgroundFragment extends SherlockFragment {
	private View view;
	private TextView tvPalette, tvRGB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.card_design_background, container, false);
		initWidgets();
		initButtons();
		initFont();
		// The palette comes first; a restored screen keeps the one that was shown.
		if (getChildFragmentManager().findFragmentById(R.id.flCardDesignBackground) == null)
			launchFragment(new CardDesignColorPickerFragment());
		return view;
	}

	private void initWidgets() {
		tvPalette = (TextView) view.findViewById(R.id.tvCardDesignBackgroundPalette);
		tvRGB = (TextView) view.findViewById(R.id.tvCardDesignBackgroundRGB);
	}

	private void initButtons() {
		tvPalette.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchFragment(new CardDesignColorPickerFragment());
			}
		});

		tvRGB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchFragment(new CardDesignColorRGBFragment());
			}
		});
	}

	private void launchFragment(Fragment frag) {
		frag.setArguments(getArguments());
		getChildFragmentManager().beginTransaction().replace(R.id.flCardDesignBackground, frag).commit();
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(getSherlockActivity().getAssets(), "Roboto-Light.ttf");
		tvPalette.setTypeface(fontRobotoLight);
		tvRGB.setTypeface(fontRobotoLight);
	}
}
