/*
 * Fragment offering three sources for a card background: a gallery pick, a camera capture and a
 * picture chosen in the Facebook pictures activity. Each is started for a result with its own
 * request code, and onActivityResult routes it to addPicture. That method shrinks the bitmap,
 * rounds its corners and shows it on the editor frame. It also saves the bitmap to a temporary
 * file for the front or back side and clears that side's background colour. The arguments front
 * and card_design must be set before the view is created.
 */
package solveto.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import me.solveto.app.R;

import solveto.activities.FacebookPicturesActivity;
import solveto.db.CardDesign;
import solveto.facebook.FacebookPicture;
import solveto.utils.BitmapUtils;
import solveto.utils.Utils;

/**
 * Fragment containing all the options related to background pictures in the
 * card design creation.
 * 
 */
public class CardDesignBackgroundImageFragment extends SherlockFragment {
	/**
	 * Request codes that tell onActivityResult which source a result came from.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int RESULT_IMAGE_CAPTURE = 2;
	private static final int RESULT_FACEBOOK_PHOTOS = 3;
	private View view;

	private CardDesign cardDesign;
	private TextView tvGallery, tvTake, tvSocialNetworks;

	private Boolean front;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.card_design_pic, container, false);

		// Order matters: the arguments are needed by addPicture, and the text views must exist
		// before buttons and fonts are set on them.
		getExtras();
		initWidgets();
		initButtons();
		initFont();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case RESULT_LOAD_IMAGE:
				addPicture(data.getData(), null);
				break;

			case RESULT_IMAGE_CAPTURE:
				// Without an output URI the camera app returns its picture as a Bitmap in the data
				// extra.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				addPicture(null, bm);
				break;

			case RESULT_FACEBOOK_PHOTOS:
				final FacebookPicture fbPic = (FacebookPicture) data.getExtras().get("picture");
				// loadImageSync blocks, so it runs off the UI thread and hands the bitmap back to
				// the UI thread, where addPicture touches views.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The shared loader is set up lazily, with the same check addPicture
						// makes.
						if (!ImageLoader.getInstance().isInited()) {
							ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
							ImageLoader.getInstance().init(config);
						}
						final Bitmap bm = ImageLoader.getInstance().loadImageSync(fbPic.getUrl());
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								addPicture(null, bm);
							}
						});
					}
				}).start();
				break;
			}
		}
	}

	/**
	 * Getting the arguments : front and card_design.
	 */
	private void getExtras() {
		// getBoolean gives false when the argument is missing, which selects the back side.
		front = this.getArguments().getBoolean("front");
		cardDesign = (CardDesign) this.getArguments().get("card_design");
	}

	/**
	 * Displays the card with the background picture in the preview.
	 * 
	 * @param uriImg
	 *            URI of the picture taken from the gallery
	 * @param bm
	 *            Picture taken from the camera or loaded from Facebook
	 */
	@SuppressLint("NewApi")
	private void addPicture(Uri uriImg, Bitmap bm) {
		Bitmap finalBitmap = null;
		// The same editor frame is used for both sides.
		FrameLayout fl = (FrameLayout) getSherlockActivity().findViewById(R.id.flCardDesignFrontEditor);

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
			ImageLoader.getInstance().init(config);
		}
		// A URI wins over a bitmap; when both are null nothing changes.
		if (uriImg != null)
			finalBitmap = ImageLoader.getInstance().loadImageSync(uriImg.toString());
		else if (bm != null)
			finalBitmap = bm;
		if (finalBitmap != null) {
			// Halves both sides until the bitmap fits 1016 by 643, e.g. 4000x3000 becomes
			// 2000x1500, then 1000x750, then 500x375.
			while (finalBitmap.getHeight() > 643 || finalBitmap.getWidth() > 1016)
				finalBitmap = BitmapUtils.resize(finalBitmap, finalBitmap.getWidth() / 2, finalBitmap.getHeight() / 2);
			finalBitmap = BitmapUtils.getRoundedCornerBitmap(finalBitmap, 5);
			fl.setBackgroundDrawable(BitmapUtils.bitmapToDrawable(getActivity(), finalBitmap));
			if (front) {
				// The file lives in the app's private files directory; clearing the colour leaves
				// this image as that side's background.
				BitmapUtils.saveBitmapInFile(finalBitmap, getActivity().getFileStreamPath("tmp_front_background.png"));
				cardDesign.setBackgroundColorFront(null);
			} else {
				BitmapUtils.saveBitmapInFile(finalBitmap, getActivity().getFileStreamPath("tmp_back_background.png"));
				cardDesign.setBackgroundColorBack(null);
			}
		}
	}

	/**
	 * Initialization of the widgets.
	 */
	private void initWidgets() {
		tvGallery = (TextView) view.findViewById(R.id.tvCardDesignPicGallery);
		tvTake = (TextView) view.findViewById(R.id.tvCardDesignPicTake);
		tvSocialNetworks = (TextView) view.findViewById(R.id.tvCardDesignPicSocialNetworks);
	}

	/**
	 * Initialization of the buttons of the screen.
	 */
	private void initButtons() {
		tvSocialNetworks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Facebook picker is opened only with a connection; otherwise a toast explains
				// why nothing happens.
				if (Utils.isInternetConnected(getActivity())) {
					Intent intent = new Intent(getActivity(), FacebookPicturesActivity.class);
					// Started from the fragment so the result comes back to this fragment's
					// onActivityResult.
					CardDesignBackgroundImageFragment.this.startActivityForResult(intent, RESULT_FACEBOOK_PHOTOS);
				} else {
					Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				}
			}
		});

		tvGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				CardDesignBackgroundImageFragment.this.startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});

		tvTake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// create Intent to take a picture and return control to the
				// calling application
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera starts only if some app can handle the intent; otherwise the click
				// does nothing.
				if (takePictureIntent.resolveActivity(getSherlockActivity().getPackageManager()) != null) {
					startActivityForResult(takePictureIntent, RESULT_IMAGE_CAPTURE);

				}
			}
		});
	}

	/**
	 * Initialization of the fonts of the screen.
	 */
	private void initFont() {
		// The font is loaded from the assets each time the view is created.
		Typeface fontRobotoLight = Typeface.createFromAsset(getSherlockActivity().getAssets(), "Roboto-Light.ttf");
		tvGallery.setTypeface(fontRobotoLight);
		tvTake.setTypeface(fontRobotoLight);
		tvSocialNetworks.setTypeface(fontRobotoLight);
	}
}
