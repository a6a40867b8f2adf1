/*
 * Runs the editor for the front face of a card design and is the first step of the design flow.
 * onCreate reads the design and card, adds the menu fragment, fills empty areas when editing, and
 * removes leftover temporary images. The editor itself is built on first window focus, once its
 * width is known. Validation copies the editor state into the design and opens
 * CardDesignBackActivity with request code 42. A RESULT_CANCELED reply with data puts the back of
 * the back editor's copy into cardDesign, and a RESULT_OK reply is forwarded to this screen's
 * caller before it finishes.
 */
package solveto.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import me.solveto.app.R;

import solveto.db.Area;
import solveto.db.CardDesign;
import solveto.db.PersonalCard;
import solveto.editor.CardDesignHelper;
import solveto.editor.FrameLayoutEditor;
import solveto.editor.QRCodeAreaView;
import solveto.editor.TextAreaView;
import solveto.fragments.CardDesignMenuFragment;
import solveto.fragments.OnDesignChangeListener;
import solveto.utils.BitmapUtils;
import solveto.utils.TypefaceSpan;
import solveto.utils.ViewUtils;

public class CardDesignFrontActivity extends CardDesignActivity implements
		OnDesignChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_design_front);
		initialized = false;
		getExtras();
		initWidgets();
		initActionBar();
		initMenuFragment();
		initData();
		// Temporary images are deleted here, before the editor is built on focus. Both editors'
		// initBackground prefer a tmp_*_background.png over saved images, so files left from an
		// earlier session would otherwise win.
		deleteFile("tmp_front_pic.png");
		deleteFile("tmp_back_pic.png");
		deleteFile("tmp_front_background.png");
		deleteFile("tmp_back_background.png");
	}

	/**
	 * When editing an existing card design, fills the empty areas with the
	 * card's data.
	 */
	private void initData() {
		// Runs only when editing an existing design (create false). An area is filled only if its
		// data is null or empty, so stored text is kept, and fields not listed here are left
		// alone. Fullname uses getFullnameFN, while the back editor uses initials.
		if (!create && cardDesign != null && cardDesign.getAreas() != null) {
			for (Area area : cardDesign.getAreas()) {
				if (area.getData() == null || area.getData().isEmpty()) {
					if (area.getField().equals("first_name")) {
						area.setData(card.getFirstName());
					} else if (area.getField().equals("last_name")) {
						area.setData(card.getLastName());
					} else if (area.getField().equals("job_title")) {
						area.setData(card.getTitle());
					} else if (area.getField().equals("fullname")) {
						area.setData(card.getFullnameFN());
					} else if (area.getField().equals("company_name")) {
						area.setData(card.getCompany());
					} else if (area.getField().equals("mobile_phone")) {
						area.setData(card.getMobilePhone());
					} else if (area.getField().equals("second_phone")) {
						area.setData(card.getSecondPhone());
					} else if (area.getField().equals("website")) {
						area.setData(card.getWebsite());
					} else if (area.getField().equals("email")) {
						area.setData(card.getEmail1());
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 42) {
			// The back editor replies this way when the user goes back, so its edits of the back
			// are kept in cardDesign and sent again on the next validation. The front parts stay
			// the objects that this editor and its menu go on editing.
			if (resultCode == RESULT_CANCELED && data != null) {
				CardDesign back = (CardDesign) data.getExtras().get("card_design");
				ArrayList<Area> areas = cardDesign.getAreasFront();
				areas.addAll(back.getAreasBack());
				cardDesign.setAreas(areas);
				cardDesign.setPicBack(back.getPicBack());
				cardDesign.setQRCodeBack(back.getQRCodeBack());
				cardDesign.setBackgroundColorBack(back.getBackgroundColorBack());
			}
			// RESULT_OK arrives from the preview through the back editor; passing it on closes the
			// whole chain.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// No result is set, so the caller receives the default RESULT_CANCELED with no data.
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected
	 * (com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home pops the fragment back stack when it is not empty, otherwise it closes with the
			// transition animation.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();
			else
				finishWithTransition();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!initialized) {
			initEditor();
			initialized = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * solveto.fragments.OnDesignChangeListener#onBackgroundColorChange(String
	 * )
	 */
	@Override
	public void onBackgroundColorChange(String color) {
		cardDesign.setBackgroundColorFront(color);
	}

	private void getExtras() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle b = getIntent().getExtras();
			if (b.containsKey("card_design"))
				cardDesign = (CardDesign) b.get("card_design");
			if (b.containsKey("perso_card"))
				card = (PersonalCard) b.get("perso_card");
			// getBoolean yields false when the key is absent, which is treated as editing.
			create = b.getBoolean("create");
		}

		if (card == null)
			card = new PersonalCard();

		if (cardDesign == null)
			cardDesign = new CardDesign();
	}

	private void initMenuFragment() {
		CardDesignMenuFragment frag = new CardDesignMenuFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("perso_card", card);
		bundle.putSerializable("card_design", cardDesign);
		// front=true tells the shared menu fragment that it edits the front face.
		bundle.putBoolean("front", true);
		frag.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.flCardDesginFront, frag).commit();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see solveto.activities.CardDesignActivity#initWidgets()
	 */
	@Override
	protected void initWidgets() {
		flEditor = (FrameLayoutEditor) findViewById(R.id.flCardDesignFrontEditor);
	}

	@Override
	protected void initActionBar() {
		SpannableString s = new SpannableString(
				getString(R.string.design_card_front));
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0,
				s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	private void initBackground() {
		Bitmap bg = null;
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this).diskCacheExtraOptions(480, 320, null).build();
			ImageLoader.getInstance().init(config);
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();

		// Sources are tried in order: the temporary front background, then the card's saved front
		// background, then the design's named image. Each later check runs only while bg is still
		// null.
		if (getFileStreamPath("tmp_front_background.png").exists()) {
			bg = ImageLoader.getInstance().loadImageSync(
					Uri.fromFile(getFileStreamPath("tmp_front_background.png"))
							.toString(), options);
		}
		if (bg == null
				&& getFileStreamPath(card.getUID() + "_front_bg.jpg").exists()) {
			bg = ImageLoader.getInstance().loadImageSync(
					Uri.fromFile(
							getFileStreamPath(card.getUID() + "_front_bg.jpg"))
							.toString(), options);
		}
		if (bg == null
				&& cardDesign.getBackgroundFrontImage() != null
				&& getFileStreamPath(cardDesign.getBackgroundFrontImage())
						.exists()) {
			bg = ImageLoader.getInstance().loadImageSync(
					Uri.fromFile(
							getFileStreamPath(cardDesign
									.getBackgroundFrontImage())).toString(),
					options);
		}

		if (bg != null) {
			// The corner radius is one fiftieth of the bitmap height, truncated, so a 506 px image
			// gets 10.
			bg = BitmapUtils.getRoundedCornerBitmap(bg, bg.getHeight() / 50);
			flEditor.setBackgroundDrawable(BitmapUtils.bitmapToDrawable(this, bg));
		}
	}

	private void initEditor() {
		// The height is set from the measured width before the ratios are computed, so both ratios
		// use the final size. For example, width 800 gives h 506, ratioX 1.27 and ratioY ≈ 1.271.
		int h = (int) (flEditor.getWidth() * CARD_RATIO);
		ViewGroup.LayoutParams lp = flEditor.getLayoutParams();
		lp.height = h;
		flEditor.setLayoutParams(lp);

		ratioX = CARD_WIDTH / flEditor.getWidth();
		ratioY = CARD_HEIGHT / h;
		flEditor.setRatioX(ratioX);
		flEditor.setRatioY(ratioY);
		offsetX = (int) ViewHelper.getX(flEditor);
		offsetY = (int) ViewHelper.getY(flEditor);

		// Here the picture is placed before the background and the QR code after the text areas,
		// in a different order from the back editor.
		initPicture(card.getUID() + "_front_picture.jpg",
				cardDesign.getPicFront(), "tmp_front_pic.png");
		initBackground();
		initEditorTextViews();
		initQRCode();
		setRadiusBackground(cardDesign.getBackgroundColorFront());
	}

	private void initQRCode() {
		if (cardDesign.getQRCodeFront() != null) {
			QRCodeAreaView qrView = new QRCodeAreaView(flEditor, this,
					cardDesign.getQRCodeFront(), (int) ViewHelper.getX(flEditor),
					(int) ViewHelper.getY(flEditor), flEditor.getWidth(),
					flEditor.getLayoutParams().height, 250);

			qrView.setImageResource(R.drawable.qrcode);
			// The size is square, taken from the stored width, and the position is applied as top
			// and left margins. For example, a stored x of 127 with ratioX 1.27 gives a 100 px
			// margin.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int)(cardDesign.getQRCodeFront().getWidth() / ratioX),
					(int)(cardDesign.getQRCodeFront().getWidth() / ratioX));

			params.setMargins(
					(int)(cardDesign.getQRCodeFront().getX() / ratioX),
					(int)(cardDesign.getQRCodeFront().getY() / ratioY), 0, 0);
			qrView.setLayoutParams(params);
			flEditor.setQrcodeAreaView(qrView);
		}
	}

	private void initEditorTextViews() {
		if (cardDesign.getAreasFront() != null) {
			for (Area area : cardDesign.getAreasFront()) {
				TextAreaView tav = new TextAreaView(flEditor, this, area,
						offsetX, offsetY, flEditor.getWidth(), flEditor
								.getLayoutParams().height);
				tav.setId(ViewUtils.generateViewId());
				// Every area receives the same first-name label whatever its field; setHints then
				// assigns hints per field.
				CardDesignHelper.initTextViewFromArea(this, tav, area,
						area.getData(),
						getString(R.string.edit_card_data_first_name), ratioX,
						ratioY, flEditor.getWidth());
				flEditor.addTextAreaView(tav);
			}
		}
		setHints();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see solveto.fragments.OnDesignChangeListener#onValidate()
	 */
	@Override
	public void onValidate() {
		cleanHints();
		// The picture is validated before the preview is rendered, the reverse of the back
		// editor's order.
		validatePicture("tmp_front_pic.png");
		generatePreview("preview_front.png");
		// Editor data is saved after the preview. setHints then restores the hints, because this
		// editor stays below the back editor and is shown again on return.
		saveEditorDataToCard();
		setHints();

		Intent i = new Intent(this, CardDesignBackActivity.class);
		i.putExtra("card_design", cardDesign);
		i.putExtra("perso_card", card);
		i.putExtra("create", create);
		// Request code 42 is matched in onActivityResult, where results from the back editor are
		// handled.
		startActivityForResult(i, 42);
		overridePendingTransition(R.anim.right_to_left,
				R.anim.right_to_left_going_out);
	}

	/**
	 * Gives each text area a hint by its field. Fullname joins the first-name and last-name labels
	 * with a space, both phone fields share one label, and unknown fields get no hint. Null views
	 * or models are skipped.
	 */
	private void setHints() {
		if (flEditor != null && flEditor.getTextAreaViews() != null) {
			for (TextAreaView area : flEditor.getTextAreaViews()) {
				if (area != null && area.getArea() != null) {
					Area model = area.getArea();
					if (model.getField().equals("first_name"))
						area.setHint(getString(R.string.edit_card_data_first_name));
					else if (model.getField().equals("last_name"))
						area.setHint(getString(R.string.edit_card_data_last_name));
					else if (model.getField().equals("job_title"))
						area.setHint(getString(R.string.edit_card_data_job_title));
					else if (model.getField().equals("fullname"))
						area.setHint(getString(R.string.edit_card_data_first_name)
								+ " "
								+ getString(R.string.edit_card_data_last_name));
					else if (model.getField().equals("company_name"))
						area.setHint(getString(R.string.edit_card_data_company));
					else if (model.getField().equals("mobile_phone"))
						area.setHint(getString(R.string.edit_card_data_phone));
					else if (model.getField().equals("second_phone"))
						area.setHint(getString(R.string.edit_card_data_phone));
					else if (model.getField().equals("website"))
						area.setHint(getString(R.string.edit_card_data_website));
					else if (model.getField().equals("email"))
						area.setHint(getString(R.string.edit_card_data_email));
				}
			}
		}
	}
}
