/*
 * Shared editing support for card design screens: places a picture area inside a
 * FrameLayoutEditor, maps between editor view coordinates and card coordinates through ratioX and
 * ratioY, and writes edited results back out. A picture comes from a saved file, a temporary user
 * file or a default drawable. The editor is rendered through its drawing cache into a PNG preview,
 * and the image area into a file scaled down to fit the card size. Subclasses must set flEditor,
 * ratioX, ratioY and card before calling these methods, since nothing here assigns them.
 */
package solveto.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.solveto.app.R;

import solveto.db.Area;
import solveto.db.CardDesign;
import solveto.db.PersonalCard;
import solveto.db.Picture;
import solveto.editor.FrameLayoutEditor;
import solveto.editor.ImageAreaView;
import solveto.editor.TextAreaView;
import solveto.utils.BitmapUtils;
import solveto.utils.ViewUtils;

public class CardDesignActivity extends BaseFragmentActivity {
	protected PersonalCard card;
	protected FrameLayoutEditor flEditor;
	// UTILITIES
	protected Boolean create;
	protected Boolean initialized;
	/**
	 * CARD_HEIGHT and CARD_WIDTH bound the saved picture size in savePicToFile.
	 */
	protected final float CARD_HEIGHT = 643;
	protected final float CARD_WIDTH = 1016;
	protected final float CARD_RATIO = 0.6328f;
	// Data
	protected CardDesign cardDesign;

	protected int offsetX;

	protected int offsetY;

	/**
	 * Card units per editor pixel horizontally; card coordinates are divided by it to place views
	 * and view positions are multiplied by it to store them.
	 */
	protected float ratioX;

	protected float ratioY;

	// PICTURE
	protected void initPicture(String imgFilepath, Picture picture,
			String userPicturePath) {

		File img = this.getFileStreamPath(imgFilepath);
		File tmpImg = this.getFileStreamPath(userPicturePath);

		if (picture != null) {
			ImageAreaView iav = new ImageAreaView(flEditor, this, picture,
					(int) ViewHelper.getX(flEditor),
					(int) ViewHelper.getY(flEditor), flEditor.getWidth(),
					flEditor.getLayoutParams().height, 50);
			// Picture size and position are in card units, so they are divided by the ratios; with
			// ratioX 2, a picture 400 wide at x 200 becomes a view 200 wide at margin 100.
			FrameLayout.LayoutParams pic = new FrameLayout.LayoutParams(
					(int) (picture.getWidth() / ratioX),
					(int) (picture.getHeight() / ratioY));
			pic.gravity = Gravity.NO_GRAVITY;
			pic.setMargins((int) (picture.getX() / ratioX),
					(int) (picture.getY() / ratioY), 0, 0);
			iav.setLayoutParams(pic);

			// Source priority: the saved image file first, then the temporary user picture, then
			// the default profile drawable. A file that exists but fails to decode leaves the view
			// without an image.
			if (img.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(img.getPath());
				if (bitmap != null) {
					iav.setImageBitmap(bitmap);
				}
			} else if (tmpImg.exists()) {
				// ImageLoader is a process-wide singleton, so it is configured once, on the first
				// call that needs it.
				if (!ImageLoader.getInstance().isInited()) {
					// Create global configuration and initialize ImageLoader
					// with this configuration
					ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
							this).diskCacheExtraOptions(480, 320, null)
							.build();
					ImageLoader.getInstance().init(config);
				}

				// EXACTLY scaling with RGB_565 and no memory cache keeps this synchronous load
				// from holding extra bitmap memory.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.EXACTLY)
						.cacheInMemory(false)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
						Uri.fromFile(tmpImg).toString(), options);
				if (bitmap != null) {
					iav.setImageBitmap(bitmap);
				}
			} else {

				iav.setImageResource(R.drawable.profil);
			}
			flEditor.addImageAreaView(iav);

		}
	}

	@SuppressLint("NewApi")
	protected void setRadiusBackground(String bgColor) {

		// Null or empty colors leave the background as it is; an unparsable color makes
		// Color.parseColor throw IllegalArgumentException.
		if (bgColor != null && !bgColor.isEmpty()) {
			GradientDrawable background = new GradientDrawable();
			background.setCornerRadius(ViewUtils.dpToPx(this, 6));
			background.setColor(Color.parseColor(bgColor));

			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				flEditor.setBackgroundDrawable(background);
			} else {
				flEditor.setBackground(background);
			}
		}
	}

	protected void generatePreview(String previewPath) {
		Bitmap bm;
		FileOutputStream out;
		File dstPic;
		try {
			// The old preview is deleted first, so a null drawing cache leaves no preview file at
			// all rather than a stale one.
			this.deleteFile(previewPath);
			dstPic = this.getFileStreamPath(previewPath);
			flEditor.setDrawingCacheEnabled(true);
			flEditor.buildDrawingCache();
			bm = flEditor.getDrawingCache();
			if (bm != null) {
				out = new FileOutputStream(dstPic);
				// Quality 100 is ignored by PNG, which is lossless.
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}

			flEditor.setDrawingCacheEnabled(false);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void savePicToFile(ImageAreaView iv, String filepath) {

		// Save the picture
		File dstPic;
		Bitmap bm;
		dstPic = this.getFileStreamPath(filepath);
		iv.setDrawingCacheEnabled(true);
		iv.buildDrawingCache();
		bm = iv.getDrawingCache();
		if (bm != null) {
			// halve the bitmap until it fits within the card size
			while ((bm.getHeight() > CARD_HEIGHT || bm.getWidth() > CARD_WIDTH)) {
				bm = BitmapUtils.resize(bm, bm.getWidth() / 2,
						bm.getHeight() / 2);
			}
			BitmapUtils.saveBitmapInFile(bm, dstPic);

		}
		iv.setDrawingCacheEnabled(false);

	}

	protected void validatePicture(String imgPath) {

		ImageAreaView iv;

		// Nothing is written unless both the editor and its image area exist.
		if (flEditor != null) {
			iv = flEditor.getImageAreaView();
			if (iv != null) {
				iv = flEditor.getImageAreaView();
				this.savePicToFile(iv, imgPath);
			}
		}

	}

	protected void saveEditorDataToCard() {
		if (flEditor != null && flEditor.getTextAreaViews() != null) {
			for (TextAreaView tav : flEditor.getTextAreaViews()) {
				Area area = tav.getArea();
				// Converts view positions back to card units, e.g. view x 100 with ratioX 2 stores
				// x 200.
				area.setX((int) (ViewHelper.getX(tav) * ratioX));
				area.setY((int) (ViewHelper.getY(tav)* ratioY));
				// Known field names copy the area's text onto the matching card property; any
				// other field, and an initials area, whose text is only made from the names, only
				// has its position updated.
				if (area.getField().equals("first_name")) {
					card.setFirstName(area.getData());

				} else if (area.getField().equals("last_name")) {
					card.setLastName(area.getData());
				} else if (area.getField().equals("job_title")) {
					card.setTitle(area.getData());
				} else if (area.getField().equals("fullname") && !area.getInitial()) {
					card.setFromName(area.getData());
				} else if (area.getField().equals("company_name")) {
					card.setCompany(area.getData());
				} else if (area.getField().equals("mobile_phone")) {
					card.setMobilePhone(area.getData());
				} else if (area.getField().equals("second_phone")) {
					card.setSecondPhone(area.getData());
				} else if (area.getField().equals("website")) {
					card.setWebsite(area.getData());
				} else if (area.getField().equals("email")) {
					card.setMail1(area.getData());
				}

			}
		}

	}

	protected void cleanHints() {

		if (flEditor != null && flEditor.getTextAreaViews() != null) {
			for (TextAreaView tav : flEditor.getTextAreaViews()) {
				// Null entries in the list are skipped; every other text area gets an empty hint.
				if (tav != null) {
					tav.setHint("");
				}
			}
		}
	}

	protected Bitmap getBitmapFromFile(String bitmapPath) {

		// Returns null when the file is missing or cannot be decoded, so callers must check the
		// result.
		Bitmap bitmap = null;
		File file = this.getFileStreamPath(bitmapPath);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		return bitmap;

	}

}
