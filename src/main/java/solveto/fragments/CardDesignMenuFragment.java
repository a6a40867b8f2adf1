/*
 * Shows the menu for editing one side of a card and opens the chosen editor in its place.
 * Arguments give the side, the personal card and the card design; the same design object is handed
 * on to each editor that receives arguments. Each option builds an editor fragment and replaces
 * the shared container through a back-stack transaction, so pressing back returns to this menu.
 * The validate button only forwards to the host's OnDesignChangeListener, which the host must
 * implement for attach to succeed.
 */
package solveto.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import me.solveto.app.R;

import solveto.db.CardDesign;
import solveto.db.PersonalCard;

public class CardDesignMenuFragment extends SherlockFragment {

	private Button btnValidate;
	private View view;
	private TextView tvAddText, tvAddPic, tvAddBackground, tvChangeBackground,
			tvAddQRCode;
	private OnDesignChangeListener callback;
	/**
	 * True when the front side is being edited; it sets the validate label, whether the text
	 * option is shown, and the side passed to editors.
	 */
	private boolean front;
	private PersonalCard card;
	private CardDesign cardDesign;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must come after initWidgets because it changes the button and text option found
		// there.
		view = inflater.inflate(R.layout.card_design_menu, container, false);
		getExtras();
		initWidgets();
		initButtons();
		initFont();
		initView();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing here, with the activity named in the message, keeps a missing interface from
			// surfacing later as a failed validate click.
			callback = (OnDesignChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDesignChangeListener");
		}
	}

	private void getExtras() {
		// getArguments() is dereferenced directly, so the fragment must be created with a bundle;
		// a missing "front" key reads as false, which selects the back side.
		front = getArguments().getBoolean("front");
		card = (PersonalCard) getArguments().getSerializable("perso_card");
		cardDesign = (CardDesign) getArguments().getSerializable("card_design");
	}

	private void initView() {
		// On the back side the add-text option is hidden, so text editing can only be started from
		// the front menu.
		if (front)
			btnValidate.setText(getString(R.string.design_card_validate_front));
		else {
			btnValidate.setText(getString(R.string.design_card_validate_back));
			tvAddText.setVisibility(View.GONE);
		}
	}

	private void initWidgets() {
		tvAddText = (TextView) view.findViewById(R.id.tvCardDesginMenuAddText);
		tvAddPic = (TextView) view.findViewById(R.id.tvCardDesginMenuAddPic);
		tvAddBackground = (TextView) view
				.findViewById(R.id.tvCardDesginMenuAddBackground);
		tvChangeBackground = (TextView) view
				.findViewById(R.id.tvCardDesginMenuChangeBackground);
		tvAddQRCode = (TextView) view
				.findViewById(R.id.tvCardDesginMenuAddQRCode);
		btnValidate = (Button) view
				.findViewById(R.id.btnCardDesignValidateFront);
	}

	private void initButtons() {
		// The text editor receives the personal card and the design but no side flag.
		tvAddText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CardDesignTextFragment frag = new CardDesignTextFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("perso_card", card);
				bundle.putSerializable("card_design", cardDesign);
				frag.setArguments(bundle);
				launchFragment(frag);
			}
		});

		// The picture, background-image and QR code editors each receive the side flag and the
		// design, so their changes land on the design this menu was given.
		tvAddPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CardDesignPicFragment frag = new CardDesignPicFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("front", front);
				bundle.putSerializable("card_design", cardDesign);
				frag.setArguments(bundle);
				launchFragment(frag);
			}
		});

		tvAddBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The background editor is started with no arguments.
				CardDesignBackgroundFragment frag = new CardDesignBackgroundFragment();
				launchFragment(frag);
			}
		});

		tvChangeBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CardDesignBackgroundImageFragment frag = new CardDesignBackgroundImageFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("front", front);
				bundle.putSerializable("card_design", cardDesign);
				frag.setArguments(bundle);
				launchFragment(frag);
			}
		});

		tvAddQRCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CardDesignQRCodeFragment frag = new CardDesignQRCodeFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("front", front);
				bundle.putSerializable("card_design", cardDesign);
				frag.setArguments(bundle);
				launchFragment(frag);
			}
		});

		// Validation is left to the host activity; this fragment changes no state of its own here.
		btnValidate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onValidate();
			}
		});
	}

	private void launchFragment(Fragment frag) {
		// The four animations are, in order, for the editor entering, the menu leaving, and the
		// reverse pair played when back pops the transaction.
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.setCustomAnimations(R.anim.right_to_left,
				R.anim.right_to_left_going_out, R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
		// Replaces the content of flCardDesginFront, so the menu goes away while an editor is
		// open.
		trans.replace(R.id.flCardDesginFront, frag);
		// Adding to the back stack with no name lets back undo the replacement and bring the menu
		// back.
		trans.addToBackStack(null);
		trans.commit();
	}

	private void initFont() {
		// The font is loaded from the assets on each view creation and applied to every menu entry
		// and the validate button.
		Typeface fontRobotoLight = Typeface.createFromAsset(
				getSherlockActivity().getAssets(), "Roboto-Light.ttf");
		tvAddText.setTypeface(fontRobotoLight);
		tvAddPic.setTypeface(fontRobotoLight);
		tvAddBackground.setTypeface(fontRobotoLight);
		tvChangeBackground.setTypeface(fontRobotoLight);
		tvAddQRCode.setTypeface(fontRobotoLight);
		btnValidate.setTypeface(fontRobotoLight);
	}
}
