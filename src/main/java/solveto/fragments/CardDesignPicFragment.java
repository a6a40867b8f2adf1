/*
 * Adds one picture to the current card side from the gallery, the camera or a Facebook picture
 * list, and lets the user rotate or delete it. Each source is started with startActivityForResult;
 * onActivityResult turns the result into a URI, a bitmap or a FacebookPicture, and addPicture
 * shows it in the editor's single image area, creating that area and its Picture record on the
 * card design when none exists. The editor frame, the rotate bar and the delete button live in the
 * host activity's layout, not in this fragment's view, so they outlive it: the fragment shows the
 * rotate bar while a picture area exists and hides it again in onDestroy.
 */
package solveto.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import me.solveto.app.R;

import solveto.activities.FacebookPicturesActivity;
import solveto.db.CardDesign;
import solveto.db.Picture;
import solveto.editor.FrameLayoutEditor;
import solveto.editor.ImageAreaView;
import solveto.facebook.FacebookPicture;
import solveto.utils.BitmapUtils;

public class CardDesignPicFragment extends SherlockFragment {

	/**
	 * Request codes sent with startActivityForResult; onActivityResult uses them to tell which
	 * source answered, and any other code is ignored.
	 */
	private static final int RESULT_LOAD_IMAGE = 1, RESULT_IMAGE_CAPTURE = 2,
			RESULT_FACEBOOK_PHOTOS = 3;
	private View view;
	private TextView tvGallery, tvTake, tvSocialNetworks;
	private RelativeLayout llRotate;
	private ImageView ivRotateRight, ivRotateLeft;
	private Button btnDeletePicture;
	private FrameLayoutEditor flEditor;
	/**
	 * Taken from the arguments; it chooses which side of the design gets the picture and which
	 * temporary file is deleted.
	 */
	private Boolean front;
	private CardDesign cardDesign;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.card_design_pic, container, false);
		getExtras();
		initWidgets();
		initImage();
		initButtons();
		initFont();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The rotate bar and the image area belong to the activity, so they would stay visible
		// after this editor closes; the selection background set in createImageAreaView is
		// replaced with transparent.
		llRotate.setVisibility(View.GONE);
		if (flEditor.getImageAreaView() != null)
			flEditor.getImageAreaView().setBackgroundColor(
					Color.TRANSPARENT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without an intent are dropped; otherwise exactly one of
		// the three values below is set, and addPicture handles them in that precedence.
		if (resultCode == Activity.RESULT_OK && data != null) {
			Bitmap bm = null;
			FacebookPicture fbPic = null;
			Uri targetUri = null;
			switch (requestCode) {
			case RESULT_LOAD_IMAGE:
				targetUri = data.getData();
				break;
			case RESULT_IMAGE_CAPTURE:
				Bundle extras = data.getExtras();
				// Without an output URI, the camera app returns its bitmap in the "data" extra,
				// which is usually a small thumbnail.
				bm = (Bitmap) extras.get("data");
				break;
			case RESULT_FACEBOOK_PHOTOS:
				fbPic = (FacebookPicture) data.getExtras().get("picture");
				break;
			default:
				return;
			}
			addPicture(targetUri, bm, fbPic);
		}
	}

	private void getExtras() {
		// getBoolean yields false when the key is absent, so a missing flag means the back side.
		front = getArguments().getBoolean("front");
		cardDesign = (CardDesign) getArguments().get("card_design");
	}

	private void initImage() {
		// When an image area already exists from an earlier visit, the rotate bar is shown at
		// once.
		if (flEditor != null && flEditor.getImageAreaView() != null)
			llRotate.setVisibility(View.VISIBLE);
	}

	private void createImageAreaView() {
		// Only one image area exists per editor; a second call while one exists does nothing.
		if (flEditor != null && flEditor.getImageAreaView() == null) {
			// The new Picture starts at the editor's origin and is stored on the design for this
			// side before the view is built, so the view and the design share the same record.
			Picture picture = new Picture();
			picture.setX(0);
			picture.setY(0);
			picture.setFront(front);
			if (picture.isFront())
				cardDesign.setPicFront(picture);
			else
				cardDesign.setPicBack(picture);
			// The area view gets the editor's position, its width and its layout height,
			// presumably as bounds for the picture.
			ImageAreaView iv = new ImageAreaView(flEditor, getSherlockActivity(),
					picture, (int) ViewHelper.getX(flEditor),
					(int) ViewHelper.getY(flEditor), flEditor.getWidth(), flEditor
							.getLayoutParams().height, 50);
			iv.setBackgroundResource(R.drawable.test_select);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(lp);
			flEditor.addImageAreaView(iv);
		}
	}

	/**
	 * Called with exactly one non-null source; the area is created on demand, so the first picture
	 * also registers a Picture on the design.
	 */
	private void addPicture(Uri uriImg, Bitmap bm, FacebookPicture fbPic) {
		if (flEditor != null) {
			if (flEditor.getImageAreaView() == null)
				createImageAreaView();
			// Example of the loop below: a 2048 x 1536 camera bitmap becomes 1024 x 768, which is
			// still wider than 1016, then 512 x 384, which fits.
			if (bm != null) {
				// halve the bitmap until it fits within 1016x643
				while (bm.getHeight() > 643 || bm.getWidth() > 1016)
					bm = BitmapUtils.resize(bm, bm.getWidth() / 2,
							bm.getHeight() / 2);
			}
			// The shared ImageLoader is set up lazily on the first picture, with default settings,
			// and reused afterward.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						getActivity()).build();
				ImageLoader.getInstance().init(config);
			}
			// Images are scaled exactly to the target, cached on disk only, and decoded as
			// RGB_565, which uses two bytes per pixel and has no alpha.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false)
					.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
					.build();
			// A URI is preferred over a bitmap, and a bitmap over a Facebook URL; URI and URL are
			// loaded asynchronously into the area view.
			if (uriImg != null)
				ImageLoader.getInstance().displayImage(uriImg.toString(),
						flEditor.getImageAreaView(), options);
			else if (bm != null)
				flEditor.getImageAreaView().setImageBitmap(bm);
			else if (fbPic != null)
				ImageLoader.getInstance().displayImage(fbPic.getUrl(),
						flEditor.getImageAreaView(), options);
			llRotate.setVisibility(View.VISIBLE);
		}
	}

	private void deletePicture() {
		// The view is removed and the rotate bar hidden only when an area exists.
		if (flEditor != null && flEditor.getImageAreaView() != null) {
			flEditor.removeImageAreaView();
			llRotate.setVisibility(View.GONE);
		}
		// The design's picture for this side is cleared even when no view existed, and so is the
		// file that a former validation kept of it for the card's upload.
		if (front)
			cardDesign.setPicFront(null);
		else
			cardDesign.setPicBack(null);
		getActivity().deleteFile(front ? "tmp_front_pic.png" : "tmp_back_pic.png");
	}

	private void initWidgets() {
		// These three options come from this fragment's layout; everything after them is found in
		// the activity, so the activity layout must hold those ids.
		tvGallery = (TextView) view.findViewById(R.id.tvCardDesignPicGallery);
		tvTake = (TextView) view.findViewById(R.id.tvCardDesignPicTake);
		tvSocialNetworks = (TextView) view
				.findViewById(R.id.tvCardDesignPicSocialNetworks);
		llRotate = (RelativeLayout) getActivity().findViewById(
				R.id.llCardDesignPictureRotate);
		btnDeletePicture = (Button) getActivity().findViewById(
				R.id.btnCardDesignDeletePic);
		ivRotateRight = (ImageView) getActivity().findViewById(
				R.id.ivCardDesignRotateRight);
		ivRotateLeft = (ImageView) getActivity().findViewById(
				R.id.ivCardDesignRotateLeft);
		// The editor frame uses the same id as the card frame the color fragment finds, here cast
		// to the editor type that manages the image area.
		flEditor = (FrameLayoutEditor) getSherlockActivity().findViewById(
				R.id.flCardDesignFrontEditor);
	}

	private void initButtons() {
		tvGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The gallery picker answers with a content URI that later goes to the image
				// loader.
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});

		tvTake.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// When no app can handle the camera intent, the click does nothing instead of
				// raising an exception.
				if (takePictureIntent.resolveActivity(getSherlockActivity()
						.getPackageManager()) != null) {
					startActivityForResult(takePictureIntent,
							RESULT_IMAGE_CAPTURE);
				}
			}
		});

		tvSocialNetworks.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Facebook picture activity must return a FacebookPicture under the "picture"
				// extra.
				Intent intent = new Intent(getActivity(),
						FacebookPicturesActivity.class);
				startActivityForResult(intent, RESULT_FACEBOOK_PHOTOS);
			}
		});

		ivRotateLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The drawable is cast to a BitmapDrawable, rotated by -90 degrees and set back,
				// so each press turns the picture a quarter turn counterclockwise.
				ImageAreaView iv = flEditor.getImageAreaView();
				// The picture may not have loaded yet, or failed to load: there is nothing to turn.
				if (iv != null && iv.getDrawable() != null)
					iv.setImageBitmap(BitmapUtils.rotateBitmap(
							((BitmapDrawable) iv.getDrawable()).getBitmap(),
							-90f));
			}
		});

		ivRotateRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as the left button with +90 degrees; four presses bring the picture back to
				// its starting orientation.
				ImageAreaView iv = flEditor.getImageAreaView();
				if (iv != null && iv.getDrawable() != null)
					iv.setImageBitmap(BitmapUtils.rotateBitmap(
							((BitmapDrawable) iv.getDrawable()).getBitmap(),
							90f));
			}
		});

		// The delete button also clears the design's picture for this side and the temporary file,
		// even when no area is shown.
		btnDeletePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deletePicture();
			}
		});
	}

	private void initFont() {
		// Only this fragment's own three options get the font; the activity-level controls keep
		// theirs.
		Typeface fontRobotoLight = Typeface.createFromAsset(
				getSherlockActivity().getAssets(), "Roboto-Light.ttf");
		tvGallery.setTypeface(fontRobotoLight);
		tvTake.setTypeface(fontRobotoLight);
		tvSocialNetworks.setTypeface(fontRobotoLight);
	}
}
