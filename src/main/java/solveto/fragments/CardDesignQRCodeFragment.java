/*
 * Shows a checkbox that adds or removes a QR code on one side of a card design, the front when the
 * "front" argument is true and the back otherwise. onCreateView reads the arguments, finds the
 * widgets and the editor layout, sets the checkbox from whether that side already has a QR code,
 * and only then attaches the listener. Checking creates a new QRCode, stores it on the design and
 * places a square QRCodeAreaView in the editor. Unchecking removes that view if one is present and
 * clears the design's QR code for the side.
 */
package solveto.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.view.ViewHelper;

import me.solveto.app.R;

import solveto.db.CardDesign;
import solveto.db.QRCode;
import solveto.editor.FrameLayoutEditor;
import solveto.editor.QRCodeAreaView;

/**
 * Personal Card design, QR code step.
 */
public class CardDesignQRCodeFragment extends SherlockFragment {
	private View		view;
	private CheckBox	cbQRCode;
	private TextView	tvHint;

	private boolean				front;
	private CardDesign			cardDesign;
	private FrameLayoutEditor	fl;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.card_design_qrcode, container, false);
		this.getExtras();
		this.initWidgets();
		this.initFont();
		// Must run before initCheckbox: the listener is not attached yet, so this setChecked
		// creates and places no second QR code when a design that already has one is reopened.
		this.initView();
		this.initCheckbox();
		return this.view;
	}

	private void initCheckbox() {
		this.cbQRCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean checked) {
				if (checked) {
					final QRCode qrCode = new QRCode();
					if (CardDesignQRCodeFragment.this.front) {
						CardDesignQRCodeFragment.this.cardDesign.setQRCodeFront(qrCode);
					} else {
						CardDesignQRCodeFragment.this.cardDesign.setQRCodeBack(qrCode);
					}

					// The area view is built from the editor's current position, width and
					// layout-params height, so it takes whatever size the editor has when the box
					// is checked.
					final QRCodeAreaView ivQRCode = new QRCodeAreaView(CardDesignQRCodeFragment.this.fl,
							CardDesignQRCodeFragment.this.getSherlockActivity(), qrCode,
							(int) ViewHelper.getX(CardDesignQRCodeFragment.this.fl), (int) ViewHelper
									.getY(CardDesignQRCodeFragment.this.fl), CardDesignQRCodeFragment.this.fl
									.getWidth(),
							CardDesignQRCodeFragment.this.fl.getLayoutParams().height, 250);
					ivQRCode.setImageResource(R.drawable.qrcode);
					// Both dimensions use the QR code's width divided by the editor's X ratio,
					// giving a square view; for example, width 200 with ratio 2.0 gives a 100 by
					// 100 px view.
					final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							(int) (qrCode.getWidth() / CardDesignQRCodeFragment.this.fl.getRatioX()),
							(int) (qrCode.getWidth() / CardDesignQRCodeFragment.this.fl.getRatioX()));
					ivQRCode.setLayoutParams(lp);

					CardDesignQRCodeFragment.this.fl.setQrcodeAreaView(ivQRCode);
					CardDesignQRCodeFragment.this.fl.getQrcodeAreaView().setVisibility(View.VISIBLE);
				} else {
					// Guarded so unchecking still clears the design when the editor holds no QR
					// code view.
					if (CardDesignQRCodeFragment.this.fl.getQrcodeAreaView() != null) {
						CardDesignQRCodeFragment.this.fl.removeQRCodeAreaView();
					}
					if (CardDesignQRCodeFragment.this.front) {
						CardDesignQRCodeFragment.this.cardDesign.setQRCodeFront(null);
					} else {
						CardDesignQRCodeFragment.this.cardDesign.setQRCodeBack(null);
					}
				}
			}
		});
	}

	private void getExtras() {
		// getArguments must be non-null here; a missing "front" key reads as false, so the back
		// side is used.
		this.front = this.getArguments().getBoolean("front");
		this.cardDesign = (CardDesign) this.getArguments().get("card_design");
	}

	private void initView() {
		if (this.front) {
			this.cbQRCode.setChecked(this.cardDesign.getQRCodeFront() == null ? false : true);
		} else {
			this.cbQRCode.setChecked(this.cardDesign.getQRCodeBack() == null ? false : true);
		}
	}

	private void initWidgets() {
		this.cbQRCode = (CheckBox) this.view.findViewById(R.id.cbCardDesignQRCode);
		this.tvHint = (TextView) this.view.findViewById(R.id.tvCardDesignQRCode);

		// Looked up in the hosting activity rather than this fragment's view, so the activity
		// layout must contain this editor whenever the view is created.
		this.fl = (FrameLayoutEditor) this.getActivity().findViewById(R.id.flCardDesignFrontEditor);
	}

	private void initFont() {
		final Typeface fontRobotoLightItalic = Typeface.createFromAsset(this.getSherlockActivity().getAssets(),
				"Roboto-LightItalic.ttf");
		this.tvHint.setTypeface(fontRobotoLightItalic);
	}
}
