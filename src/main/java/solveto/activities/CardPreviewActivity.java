/*
 * Shows the saved front and back preview PNGs of a card being built, and lets the user go back to
 * edit, continue to EditCardDataActivity, or publish the front image to Facebook. onCreate reads
 * the card and design extras, finds the views, then sets the title, buttons, previews and fonts.
 * The Facebook UiLifecycleHelper is created last in onCreate, and every lifecycle override
 * forwards to it, so it must exist before onResume runs. Request code 42 links the continue button
 * to onActivityResult, which passes an OK result and its data back to the caller and closes this
 * screen. Sharing sends one Graph batch that uploads the image and then posts an action that
 * refers to the upload's result.
 */
package solveto.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import me.solveto.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import solveto.db.CardDesign;
import solveto.db.PersonalCard;
import solveto.utils.TypefaceSpan;

/**
 * Show user draw before validated his Popcard creation
 * Share on Facebook too
 */
public class CardPreviewActivity extends SherlockFragmentActivity {
	/**
	 * Created in initFacebookShare and given every lifecycle event and activity result; all
	 * overrides below dereference it, so initFacebookShare must have run in onCreate.
	 */
	private UiLifecycleHelper		uiHelper;
	private ImageView				ivFront, ivBack;
	/**
	 * Filled from intent extras or set to empty instances by getExtras, then passed unchanged to
	 * EditCardDataActivity.
	 */
	private PersonalCard			card;
	private CardDesign				cardDesign;
	private Button					btnValidate, btnChange, btnShare;
	/**
	 * Shown when the share batch starts; cancelled by the stage callback on upload error, or by
	 * the action callback once the post has finished.
	 */
	private ProgressDialog			progressDialog;
	/**
	 * Set only when the intent carries extras, and forwarded under the same "create" key to
	 * EditCardDataActivity.
	 */
	private Boolean					create;
	// additional permissions for publishing
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_preview);

		// getExtras runs first so card and cardDesign are never null afterwards; initWidgets must
		// come before every step that touches a view.
		getExtras();
		initWidgets();
		initSherlock();
		initButtons();
		initPreviews();
		initFont();
		// Last in onCreate but still before onResume, which calls uiHelper.onResume.
		initFacebookShare(savedInstanceState);
	}

	/**
	 * Get Extra and initialize them if
	 * there is not set.
	 */
	private void getExtras() {
		// Get extra if there is
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras.containsKey("card_design"))
				cardDesign = (CardDesign) extras
						.get("card_design");
			if (extras.containsKey("perso_card"))
				card = (PersonalCard) extras
						.get("perso_card");
			// getBoolean returns false when the key is absent, so whenever extras exist create
			// holds true or false.
			create = extras.getBoolean("create");
		}

		// Falling back to empty instances means the later putExtra calls always send card objects.
		if (card == null)
			card = new PersonalCard();
		if (cardDesign == null)
			cardDesign = new CardDesign();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the same left-to-right slide that finishWithTransition uses, so Back and the
		// home arrow look alike.
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow is enabled in initSherlock; it closes the screen with the same
				// slide as Back.
				finishWithTransition();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 42 is the request code the continue button uses; an OK from EditCardDataActivity is
		// relayed with its data to the activity that started this one, so the whole flow unwinds
		// in one step.
		if (requestCode == 42
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		// Needed for facebook share
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {

					// Both dialog callbacks are empty, so dialog outcomes are ignored; the result
					// is still forwarded to uiHelper so the Facebook session can finish its login
					// or permission flow.
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					}

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					}
				});
	}

	/**
	 * Initialize Facebook sharing capabilities
	 * @param savedInstanceState
	 */
	private void initFacebookShare(Bundle savedInstanceState) {
		// No status callback is given here, so session changes are handled only by the callback
		// passed to openActiveSession in the share button.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	}

	/**
	 * finish activity with another anim
	 */
	private void finishWithTransition() {
		// finish is called before overridePendingTransition so that the given animations apply to
		// this closing transition.
		finish();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	/**
	 * Getting photo from system file.
	 * @param context
	 * @param fileName
	 * @return photo in byte format
	 */
	public byte[] getPhoto(Context context, String fileName) {
		// get the photo bytes
		File file = context.getFileStreamPath(fileName);
		// Returns null when no file of that name exists in the app's private files directory;
		// otherwise the file is decoded and re-encoded as PNG, where the quality 100 has no effect
		// because PNG is lossless.
		byte[] photoData = null;
		if (file.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(file.getPath());
			// get the bytes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			photoData = baos.toByteArray();
		}
		return photoData;
	}

	/**
	 * Initialisation of the buttons
	 */
	private void initButtons() {
		btnChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// back in edit card activity
				setResult(42);
				finishWithTransition();

			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With allowLoginUI true this may show the login screen; the status callback can
				// fire several times as the session changes, and only an opened session goes on to
				// share.
				Session.openActiveSession(CardPreviewActivity.this, true, new Session.StatusCallback() {

					// Share to facebook with the appropriate permissions
					@Override
					public void call(Session session, SessionState state, Exception exception) {

						if (session != null && session.isOpened()) {
							List<String> permissions = session.getPermissions();
							// If publish_actions is missing, the permission is requested and this
							// pass returns; the session's status callback runs again after the
							// permission flow, and only then does it reach the upload, so one tap
							// can take two passes.
							if (!isSubsetOf(PERMISSIONS, permissions)) {
								Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(CardPreviewActivity.this,
										PERMISSIONS);
								session.requestNewPublishPermissions(newPermissionsRequest);
								return;
							}

							// The indeterminate dialog is shown before the batch is built so it
							// covers both the upload and the post.
							progressDialog = ProgressDialog.show(CardPreviewActivity.this, "",
									getString(R.string.card_preview_share_facebook), true);
							try {
								RequestBatch requestBatch = new RequestBatch();
								/* Create & execute staging upload request for image */
								Bundle imageParams = new Bundle();
								// Uses the same preview_front.png that initPreviews displays, read
								// from the app's private files directory.
								Bitmap contentImage = BitmapFactory.decodeFile(getFileStreamPath("preview_front.png").getPath());
								imageParams.putParcelable("file", contentImage);

								// Callback to manage errors
								Request.Callback stageCallback = new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										// Log any response error
										FacebookRequestError error = response
												.getError();
										if (error != null) {
											progressDialog.cancel();
											Log.i("SolveTo",
													error.getErrorMessage());
										}
									}
								};

								// The staging upload is named imageUpload so that the later
								// request in the same batch can refer to its output.
								Request stageRequest = new Request(
										Session.getActiveSession(),
										"me/staging_resources", imageParams,
										HttpMethod.POST, stageCallback);
								stageRequest.setBatchEntryName("imageUpload");

								requestBatch.add(stageRequest);

								/* Create & execute action request for card */
								JSONObject popcard = new JSONObject();
								// {result=imageUpload:$.uri} is a Graph API batch reference: the
								// server replaces it with the uri field of the imageUpload
								// response, so the action uses the uploaded image without a second
								// round trip.
								popcard.put(
										"image",
										"{result=imageUpload:$.uri}");
								popcard.put(
										"title",
										"SolveTo");
								popcard.put(
										"url",
										"https://www.cardshare.example");
								popcard.put(
										"description",
										getString(R.string.about_description_text));

								// The object is sent as a JSON string under the popcard key, and
								// fb:explicitly_shared marks the action as one the user chose to
								// share.
								Bundle actionParams = new Bundle();
								// Adding popcard to params
								actionParams.putString("popcard",
										popcard.toString());
								// Adding active param
								actionParams.putString(
										"fb:explicitly_shared",
										"true");

								// Callback to manage errors
								Request.Callback actionCallback = new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										// Cancelled on both outcomes; on error the server message
										// is toasted, otherwise the localized confirmation is
										// shown.
										progressDialog.cancel();
										FacebookRequestError error = response
												.getError();
										if (error != null) {
											Toast.makeText(
													CardPreviewActivity.this,
													error.getErrorMessage(),
													Toast.LENGTH_LONG).show();
										}
										else {
											Toast.makeText(
													CardPreviewActivity.this,
													getString(R.string.card_preview_share_ok),
													Toast.LENGTH_LONG).show();
										}
									}
								};
								Request actionRequest = new Request(
										Session.getActiveSession(),
										"me/solveto:create", actionParams,
										HttpMethod.POST, actionCallback);
								requestBatch.add(actionRequest);

								// Both requests go out in one asynchronous batch, so their
								// callbacks run later, after this click handler has returned.
								requestBatch.executeAsync();

							} catch (JSONException e) {
								// Only JSONObject.put throws JSONException here, and it does so
								// before any request is sent, so nothing is executed in that case.
								Log.i("SolveTo", "JSON error " + e.getMessage());
							}
						}
					}
				});
			}
		});

		btnValidate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends card, design and create under the same keys getExtras reads, with request
				// code 42 so that onActivityResult can relay the OK result.
				Intent i = new Intent(CardPreviewActivity.this, EditCardDataActivity.class);
				i.putExtra("card_design",
						cardDesign);
				i.putExtra("perso_card",
						card);
				i.putExtra(
						"create",
						create);
				startActivityForResult(
						i,
						42);
				overridePendingTransition(R.anim.right_to_left,
						R.anim.right_to_left_going_out);

			}
		});
	}

	/**
	 * 
	 * @param subset
	 * @param superset
	 * @return True if subset is included in superset.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		// Returns true for an empty subset; each element is looked up with contains, so duplicates
		// in the subset only repeat a check.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Initialize the previews of the cards
	 */
	private void initPreviews() {
		// ImageLoader is a process-wide singleton, so it is initialised only when nothing has
		// initialised it yet; diskCacheExtraOptions caps the images written to the disk cache at
		// 480 by 320, with no processor.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					CardPreviewActivity.this).diskCacheExtraOptions(480, 320, null).build();
			ImageLoader.getInstance().init(config);
		}
		
		// Display image from filestream
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				// Save memory
				.bitmapConfig(Bitmap.Config.RGB_565)

				// Do not cache in memory
				.cacheInMemory(false).build();
		
		// Memory caching is off, so reopening the screen decodes the files again instead of
		// reusing an earlier bitmap for the same file URI; the back preview below uses the same
		// options.
		ImageLoader
				.getInstance()
				.displayImage(
						Uri.fromFile(
								getFileStreamPath("preview_front.png"))
								.toString(), ivFront, options);
		
		ImageLoader
		.getInstance()
		.displayImage(
				Uri.fromFile(
						getFileStreamPath("preview_back.png"))
						.toString(), ivBack, options);
	}

	/**
	 * Initialize widgets (id)
	 */
	private void initWidgets() {
		ivFront = (ImageView) findViewById(R.id.ivCardPreviewFront);
		ivBack = (ImageView) findViewById(R.id.ivCardPreviewBack);
		btnValidate = (Button) findViewById(R.id.btnCardPreviewValidate);
		btnChange = (Button) findViewById(R.id.btnCardPreviewEdit);
		btnShare = (Button) findViewById(R.id.btnCardPreviewShare);
	}

	/**
	 * Initialize Sherlock UI element
	 */
	private void initSherlock() {
		SpannableString s = new SpannableString(
				getString(R.string.card_preview));
		// The span covers the whole title, from 0 to its length, so the entire action bar title
		// uses the condensed asset font.
		s.setSpan(
				new TypefaceSpan(this,
						"RobotoCondensed-Regular.ttf"), 0,
				s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}
	/**
	 * Set specific font to widgets
	 */
	private void initFont() {
		// createFromAsset loads the font from the app's assets; the one Typeface is shared by all
		// three buttons.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		btnValidate.setTypeface(fontRobotoLight);
		btnChange.setTypeface(fontRobotoLight);
		btnShare.setTypeface(fontRobotoLight);
	}

}
