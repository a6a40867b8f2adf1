/*
 * Runs the editor for the back face of a card design. It reads the design and personal card from
 * the launching intent, fills the name areas, adds the menu fragment and, on first window focus,
 * sizes the editor and places the background, QR code, picture and text areas from the stored
 * design. Stored coordinates use a 1016 by 643 space: dividing by ratioX/ratioY gives pixels, and
 * multiplying converts back on validation. Validation opens CardPreviewActivity with request code
 * 42. Leaving returns the edited design as RESULT_CANCELED, while a RESULT_OK from the preview is
 * passed up the chain.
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

public class CardDesignBackActivity extends CardDesignActivity implements
		OnDesignChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_design_front);
		// The editor is built in onWindowFocusChanged because flEditor has no measured width yet
		// during onCreate.
		initialized = false;
		// Must run before initMenuFragment and initName, which read card and cardDesign; the
		// fallbacks below make sure neither is null afterwards.
		getExtras();

		initMenuFragment();
		initWidgets();
		initSherlock();
		initName();
	}

	private void getExtras() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle b = getIntent().getExtras();
			if (b.containsKey("card_design"))
				cardDesign = (CardDesign) b.get("card_design");
			if (b.containsKey("perso_card"))
				card = (PersonalCard) b.get("perso_card");
			create = b.getBoolean("create");
		}

		if (card == null)
			card = new PersonalCard();

		if (cardDesign == null)
			cardDesign = new CardDesign();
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

		// A RESULT_OK from the preview is forwarded and this screen finishes, so the front editor,
		// which launched this one with the same code 42, also receives RESULT_OK and closes. A
		// result code of 42 (Edit in the preview) returns the design to the front editor and
		// closes this screen.
		if (requestCode == 42) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			} else if (resultCode == 42) {
				sendBackCardDesign();
				finish();
			}
		}
	}

	private void initMenuFragment() {
		CardDesignMenuFragment frag = new CardDesignMenuFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("perso_card", card);
		bundle.putSerializable("card_design", cardDesign);
		// front=false tells the shared menu fragment that it edits the back face.
		bundle.putBoolean("front", false);
		frag.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.flCardDesginFront, frag).commit();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the front editor
		// receives the edited design.
		sendBackCardDesign();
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
			// Home first unwinds any fragment back stack and only returns the design and closes
			// when the stack is empty.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();
			else {
				sendBackCardDesign();
				finishWithTransition();
			}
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
	 * @see
	 * android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!initialized) {
			initEditor();
			initialized = true;
		}
	}

	private void sendBackCardDesign() {
		Intent i = new Intent();
		i.putExtra("card_design", cardDesign);
		// RESULT_CANCELED carries a design that was edited but not confirmed;
		// CardDesignFrontActivity reads card_design from data in that case.
		setResult(RESULT_CANCELED, i);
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

	private void initQRCode() {
		if (cardDesign.getQRCodeBack() != null) {
			QRCodeAreaView qrView = new QRCodeAreaView(flEditor, this,
					cardDesign.getQRCodeBack(), (int) ViewHelper.getX(flEditor),
					(int) ViewHelper.getY(flEditor), flEditor.getWidth(),
					flEditor.getLayoutParams().height, 250);

			qrView.setImageResource(R.drawable.qrcode);
			// The view is square, with both sides taken from the stored width. For example, 254
			// design units with ratioX 1.27 give 200 px.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int) (cardDesign.getQRCodeBack().getWidth() / ratioX),
					(int) (cardDesign.getQRCodeBack().getWidth() / ratioX));
			// Position is converted with separate X and Y ratios and applied as margins, which a
			// drag then moves.
			params.setMargins((int) (cardDesign.getQRCodeBack().getX() / ratioX),
					(int) (cardDesign.getQRCodeBack().getY() / ratioY), 0, 0);
			qrView.setLayoutParams(params);
			flEditor.setQrcodeAreaView(qrView);
		}
	}

	private void initBackground() {
		Bitmap bg = null;
		// ImageLoader is a process-wide singleton, so it is configured only if nothing has done so
		// yet.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this).diskCacheExtraOptions(480, 320, null).build();
			ImageLoader.getInstance().init(config);
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();

		// Sources are tried in order: the temporary back background, then the card's saved back
		// background, then the image named by the design. Each later check runs only while bg is
		// still null.
		if (getFileStreamPath("tmp_back_background.png").exists()) {
			bg = ImageLoader.getInstance().loadImageSync(
					Uri.fromFile(getFileStreamPath("tmp_back_background.png"))
							.toString(), options);
		}
		if (bg == null
				&& getFileStreamPath(card.getUID() + "_back_bg.jpg").exists()) {
			bg = ImageLoader.getInstance().loadImageSync(
					Uri.fromFile(
							getFileStreamPath(card.getUID() + "_back_bg.jpg"))
							.toString(), options);
		}
		if (bg == null
				&& cardDesign.getBackgroundBackImage() != null
				&& getFileStreamPath(cardDesign.getBackgroundBackImage())
						.exists()) {
			bg = ImageLoader.getInstance().loadImageSync(
					Uri.fromFile(
							getFileStreamPath(cardDesign
									.getBackgroundBackImage())).toString(),
					options);
		}

		if (bg != null) {
			// The corner radius scales with height, so a 506 px tall bitmap gets a radius of 10.
			bg = BitmapUtils.getRoundedCornerBitmap(bg, bg.getHeight() / 50);
			flEditor.setBackgroundDrawable(BitmapUtils.bitmapToDrawable(this, bg));
		}
	}

	private void initEditor() {
		// Height comes from the measured width and is set before the ratios are computed. For
		// example, width 800 gives (int) 506.24 = 506, ratioX = 1016/800 = 1.27 and ratioY =
		// 643/506 ≈ 1.271.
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

		initBackground();
		initQRCode();
		initPicture(card.getUID() + "_back_picture.jpg", cardDesign.getPicBack(),
				"tmp_back_pic.png");
		initEditorTextViews();
		setRadiusBackground(cardDesign.getBackgroundColorBack());
	}

	private void initSherlock() {
		SpannableString s = new SpannableString(
				getString(R.string.design_card_back));
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0,
				s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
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
		cardDesign.setBackgroundColorBack(color);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see solveto.fragments.OnDesignChangeListener#onValidate()
	 */
	@Override
	public void onValidate() {
		// Hints are cleared before the preview image is rendered.
		cleanHints();
		generatePreview("preview_back.png");
		validatePicture("tmp_back_pic.png");

		if (flEditor != null && flEditor.getTextAreaViews() != null) {
			for (TextAreaView area : flEditor.getTextAreaViews()) {
				Area model = area.getArea();
				// Positions go from editor pixels back to design units, truncated by the cast. For
				// example, x 100 with ratioX 1.27 stores 127.
				model.setX((int) (ViewHelper.getX(area) * ratioX));
				model.setY((int) (ViewHelper.getY(area) * ratioY));
			}
		}
		// The back's texts reach the card data, as the front's do.
		saveEditorDataToCard();

		Intent i = new Intent(this, CardPreviewActivity.class);
		i.putExtra("card_design", cardDesign);
		i.putExtra("perso_card", card);
		i.putExtra("create", create);
		startActivityForResult(i, 42);
		overridePendingTransition(R.anim.right_to_left,
				R.anim.right_to_left_going_out);
	}

	private void initEditorTextViews() {
		if (cardDesign.getAreasBack() != null) {
			for (Area area : cardDesign.getAreasBack()) {
				TextAreaView tav = new TextAreaView(flEditor, this, area,
						offsetX, offsetY, flEditor.getWidth(), flEditor
								.getLayoutParams().height);
				tav.setId(ViewUtils.generateViewId());
				// An empty string is passed where the front editor passes its first-name label.
				CardDesignHelper.initTextViewFromArea(this, tav, area,
						area.getData(), "", ratioX, ratioY,
						flEditor.getWidth());
				flEditor.addTextAreaView(tav);
			}
		}
	}

	/**
	 * Fills the name areas of the back with the card's names
	 */
	private void initName() {
		if (cardDesign.getAreasBack() != null) {
			for (Area area : cardDesign.getAreasBack()) {
				// This overwrites data even when it is already set, unlike the front editor's
				// initData. Fullname areas are filled with initials only when their initial flag
				// is true; otherwise they keep their data.
				if (area.getField().equals("first_name")) {
					area.setData(card.getFirstName());
				} else if (area.getField().equals("last_name")) {
					area.setData(card.getLastName());
				} else if (area.getField().equals("fullname")) {
					if(area.getInitial())
						area.setData(card.getFullNameInitials());
				}
			}
		}
	}
}
