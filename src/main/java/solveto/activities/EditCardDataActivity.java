/*
 * Edits the fields of a personal card and saves them either to the server or, when that is not
 * possible, to the local database only. The card, its design template and a create flag come from
 * the launching intent; the form is filled from the card, and fields that the design places on the
 * template are locked. Saving copies the form back into the same card object. Online saves run on
 * a worker thread that uploads the card with any staged images, stores the server's reply and its
 * design locally, and returns that card as the result. Offline saves mark the card as updated with
 * a UTC timestamp. Three sub-screens (social networks, picture, document) receive the card and can
 * hand back an updated one through onActivityResult.
 */
package solveto.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import me.solveto.app.R;

import solveto.db.Area;
import solveto.db.CardDesign;
import solveto.db.DAOCardDesign;
import solveto.db.DAOPersonalCard;
import solveto.db.JSONParser;
import solveto.db.PersonalCard;
import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.thread.ResourceDownloaderThread;
import solveto.utils.FileUtils;
import solveto.utils.TypefaceSpan;
import solveto.utils.Utils;
import solveto.webservice.CardAPI;
import solveto.webservice.ResponseParser;

public class EditCardDataActivity extends SherlockActivity
{
	/**
	 * Parallel to cbEts: the custom value field at index i pairs with the checkbox at index i,
	 * because addCustomValueLayout appends one to each and cardFromEditText reads them by the same
	 * index.
	 */
	private ArrayList<EditText> cfEts;
	private ArrayList<CheckBox> cbEts;
	/**
	 * Phone and email fields in display order; cardFromEditText maps index 0 to the first value
	 * and index 1 to the second, and reads no further.
	 */
	private ArrayList<EditText> phonesEts;
	private ArrayList<EditText> emailsEts;
	/**
	 * The card being edited: loaded from the extras, replaced by sub-screen results, filled in
	 * place by cardFromEditText, and replaced by the stored row after an offline create.
	 */
	private PersonalCard card;
	private Button btnSave;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etJobTitle;
	private EditText etCompany;
	private EditText etWebsite;
	private EditText etAddress;
	private TextView tvSocialNetworks;
	private TextView tvPic;
	private TextView tvDoc;
	private LinearLayout llPhones;
	private LinearLayout llEmails;
	private LinearLayout llCustomValues;
	/**
	 * True when the screen creates a card and false when it edits one; it also picks the progress
	 * message, the DAO call and the success toast.
	 */
	private Boolean create;
	/**
	 * Created by createDialogProgressBar before the worker thread starts, and cancelled on the UI
	 * thread in that thread's finally block.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Template whose areas decide which fields are locked; after a successful online save it is
	 * replaced by the design from the server reply.
	 */
	private CardDesign cardDesign;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_card_data);
		// The row lists must exist before initView, which appends a widget to them for every
		// phone, email and custom value row.
		phonesEts = new ArrayList<EditText>();
		emailsEts = new ArrayList<EditText>();
		cfEts = new ArrayList<EditText>();
		cbEts = new ArrayList<CheckBox>();
		// Extras are read first because initView and hideTemplateTextViews use card and
		// cardDesign, and widgets are looked up before anything sets fonts, listeners or text on
		// them.
		getExtra();
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initView();
		// Runs after initView, so a locked field still shows its loaded text, only greyed and not
		// editable.
		hideTemplateTextViews();
	}

	/**
	 * Greys the background as well as disabling the field, so the user can see that it cannot be
	 * typed into.
	 */
	private void disableField(EditText et)
	{
		et.setEnabled(false);
		et.setBackgroundColor(getResources().getColor(R.color.pop_white_dark));
	}

	/**
	 * For each design area, locks the text field that matches its field key; "fullname" locks both
	 * name fields. Any other key leaves the fields editable here, and phone and email rows are
	 * locked in addPhoneLayout and addEmailLayout instead. Without a design or areas, nothing is
	 * locked.
	 */
	private void hideTemplateTextViews()
	{
		if (cardDesign != null && cardDesign.getAreas() != null)
		{
			for (Area area : cardDesign.getAreas())
			{
				if (area.getField().equals("first_name"))
					disableField(etFirstName);
				else if (area.getField().equals("last_name"))
					disableField(etLastName);
				else if (area.getField().equals("job_title"))
					disableField(etJobTitle);
				else if (area.getField().equals("fullname"))
				{
					disableField(etFirstName);
					disableField(etLastName);
				}
				else if (area.getField().equals("company_name"))
					disableField(etCompany);
				else if (area.getField().equals("website"))
					disableField(etWebsite);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		finishWithTransition();
	}

	/**
	 * Finish the activity with the transition to left to right
	 */
	private void finishWithTransition()
	{
		finish();
		// Android applies a custom exit animation only if it is set right after finish, so this
		// call has to follow it.
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);

	}

	/**
	 * Looks the file up by name in the app's private storage and returns null if it is absent or
	 * cannot be decoded. Otherwise it returns the decoded bitmap re-encoded as PNG bytes. The
	 * image loader is set up on first use, and loadImageSync blocks the calling thread until
	 * decoding ends.
	 */
	public byte[] getPhoto(Context c, String fileName)
	{
		File profilePicFile = c.getFileStreamPath(fileName);
		byte[] photo = null;

		if (profilePicFile.exists())
		{
			if (!ImageLoader.getInstance().isInited())
			{
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCacheExtraOptions(480, 320, null)
						.build();
				ImageLoader.getInstance().init(config);
			}
			// EXACTLY scaling, no memory cache and RGB_565 pixels keep the decoded bitmap small;
			// the 90 quality hint below has no effect, since PNG is lossless.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY)
					.cacheInMemory(false)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			Bitmap bm = ImageLoader.getInstance().loadImageSync(Uri.fromFile(profilePicFile).toString(), options);
			if (bm != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
				photo = baos.toByteArray();
			}
		}
		return photo;
	}

	/**
	 * Deletes both the staged "tmp_" copy and the stored profile picture; File.delete simply
	 * returns false when a file does not exist.
	 */
	private void removeTmpPhoto()
	{
		File tmpPhotoFile = getFileStreamPath("tmp_" + card.getProfilePictureFileName());
		File photoFile = getFileStreamPath(card.getProfilePictureFileName());
		photoFile.delete();
		tmpPhotoFile.delete();
	}

	/**
	 * Chooses between the threaded upload and an immediate local save, and finishes the screen on
	 * success in either case.
	 */
	private void saveOrCreateCard()
	{
		// A card not yet synced (no uid) is unknown to the server: its edit is kept as offline.
		if (Utils.isInternetConnected(this) && (create || !card.getUID().isEmpty()))
		{
			if (create)
			{
				createDialogProgressBar(getString(R.string.card_preview_creating));
			}
			else
			{
				createDialogProgressBar(getString(R.string.edit_card_data_updating));
			}
			// The upload runs off the main thread, since Android forbids network access there; the
			// progress dialog blocks the screen until it ends.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Each staged image is sent only if its file exists; a missing one is
						// passed to the API as null.
						File profilePicFile = getFileStreamPath("tmp_" + card.getProfilePictureFileName());
						File pictureFrontFile = getFileStreamPath("tmp_front_pic.png");
						File pictureBackFile = getFileStreamPath("tmp_back_pic.png");
						File bgFrontFile = getFileStreamPath("tmp_front_background.png");
						File bgBackFile = getFileStreamPath("tmp_back_background.png");
						String profilePic = null;
						if (profilePicFile.exists())
							profilePic = profilePicFile.getPath();

						String picFront = null;
						if (pictureFrontFile.exists())
							picFront = pictureFrontFile.getPath();

						String picBack = null;
						if (pictureBackFile.exists())
							picBack = pictureBackFile.getPath();

						String bgFront = null;
						if (bgFrontFile.exists())
							bgFront = bgFrontFile.getPath();

						String bgBack = null;
						if (bgBackFile.exists())
							bgBack = bgBackFile.getPath();
						// The form is copied into card here, so the request carries the latest
						// typed values.
						card = cardFromEditText();
						String res;
						if (create)
						{
							res = CardAPI.createCard(card, cardDesign, profilePic, picFront, picBack, bgFront, bgBack);
						}
						else
						{
							res = CardAPI.editCard(card, cardDesign, profilePic, picFront, picBack, bgFront, bgBack);
						}
						// Only codes 0, 5 and 7 have a branch; any other code shows nothing beyond
						// closing the spinner and leaves the screen open.
						int code = ResponseParser.parseCode(res);
						switch (code)
						{
						case 0:
							// On success the staged images have been uploaded, so the local copies
							// are removed.
							deleteFile("tmp_front_pic.png");
							deleteFile("tmp_back_pic.png");
							deleteFile("tmp_front_background.png");
							deleteFile("tmp_back_background.png");
							removeTmpPhoto();
							// From here on, the server's version of the card and its design are
							// what get stored and returned, not the locally edited object.
							PersonalCard pCard = JSONParser.parsePersCard(res);
							cardDesign = pCard.getCardDesign();
							DAOPersonalCard dao = DAOPersonalCard.getInstance(EditCardDataActivity.this);
							Integer id = null;
							// When the server design has no front or back picture, the local
							// picture file keyed by the card's uid is deleted; for example, uid
							// "abc" removes "abc_front_picture.jpg".
							if (cardDesign != null && cardDesign.getPicFront() == null)
								deleteFile(card.getUID() + "_front_picture.jpg");
							if (cardDesign != null && cardDesign.getPicBack() == null)
								deleteFile(card.getUID() + "_back_picture.jpg");
							// Locking the shared DAO instance keeps other threads from
							// interleaving open, write and close on it.
							synchronized (dao)
							{
								dao.open();
								if (create)
								{
									dao.create(pCard);
								}
								else
								{
									dao.update(pCard);
								}
								// Reads the row back to get its local id, which the design rows
								// are linked to; if the lookup fails, id stays null and the design
								// is not stored.
								PersonalCard tmpCard = dao.get(pCard);
								if (tmpCard != null)
									id = tmpCard.getIdDB();
								dao.close();
							}
							if (pCard.getCardDesign() != null && id != null)
							{
								DAOCardDesign daocd = DAOCardDesign.getInstance(EditCardDataActivity.this);
								synchronized (daocd)
								{
									daocd.open();
									if (create)
										daocd.create(cardDesign, id, "Card");
									else
										daocd.updateCard(cardDesign, id);
									daocd.close();
								}
							}
							ArrayList<PersonalCard> mc = new ArrayList<PersonalCard>();
							// The empty branch means previews are kept for a new card or one
							// marked as physically existing; for any other edited card they are
							// removed.
							if (create || ((card.getPhysicalExistence() != null && card.getPhysicalExistence())))
							{
							}
							else
							{
								pCard.removePreviews(EditCardDataActivity.this);
							}
							mc.add(pCard);
							// Starts a background download of the stored card's resources, passing
							// only this single card.
							ResourceDownloaderThread th = new ResourceDownloaderThread(null, mc, EditCardDataActivity.this);
							th.start();
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (create)
									{
										Toast.makeText(EditCardDataActivity.this,
												getString(R.string.card_preview_created), Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(EditCardDataActivity.this,
												getString(R.string.edit_card_data_saved), Toast.LENGTH_LONG).show();
									}
								}
							});
							// The caller receives the server's card under "perso_card".
							Intent resIntent = new Intent();
							resIntent.putExtra("perso_card", pCard);
							setResult(RESULT_OK, resIntent);
							finish();
							break;
						// Code 5 asks the user to log in again and code 7 reports an invalid
						// email; the screen stays open with the form intact so it can be
						// corrected.
						case 5:
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(EditCardDataActivity.this,
											getString(R.string.pls_reconnect), Toast.LENGTH_LONG).show();
								}
							});
							break;
						case 7:
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(EditCardDataActivity.this,
											getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					catch (InternalServerErrorException e)
					{
						// Each failure type maps to its own message dialog, and the screen stays
						// open with the typed values.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showMessageDialog(getString(R.string.server_error));
							}
						});
					}
					catch (ServiceUnavailableException e)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showMessageDialog(getString(R.string.http_error_503));
							}
						});
					}
					catch (GatewayTimeOutException e)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showMessageDialog(getString(R.string.http_error_504));
							}
						});
					}
					catch (IOException e)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showMessageDialog(getString(R.string.error_communicate_server));
							}
						});
					}
					catch (UnauthorizedException e)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showMessageDialog(getString(R.string.pls_reconnect));
							}
						});
					}
					finally
					{
						// A finally block runs on every outcome, success included, so the
						// non-cancelable spinner is always dismissed.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.cancel();
							}
						});
					}
				}
			}).start();
		}
		else
		{
			// Offline, or an edit of a card with an empty uid: the card is flagged as updated so
			// that a later sync can send it.
			DAOPersonalCard dao = DAOPersonalCard.getInstance(EditCardDataActivity.this);
			card = cardFromEditText();
			card.setUpdated(true);
			// The timestamp uses US digits and UTC with millisecond precision, so it does not
			// depend on the device's locale or time zone.
			String format = "yyyy-MM-dd HH:mm:ss.SSS";
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			card.setUpdatedAt(sdf.format(new Date()));
			synchronized (dao)
			{
				dao.open();
				// After a create, getLast reloads the newest row so that card has a local id for
				// the file names and design link below.
				if (create)
				{
					dao.create(card);
					card = dao.getLast();
				}
				else
				{
					dao.update(card);
				}
				dao.close();
			}
			// The preview images are renamed to names keyed by the local id; for id 12 they become
			// "12_front.png" and "12_back.png".
			FileUtils.renameFile(this, "preview_front.png", card.getIdDB() + "_front.png");
			FileUtils.renameFile(this, "preview_back.png", card.getIdDB() + "_back.png");
			DAOCardDesign daocd = DAOCardDesign.getInstance(EditCardDataActivity.this);
			synchronized (daocd)
			{
				daocd.open();
				// A new card gets a new design row tagged "Card"; an edited one updates the design
				// row linked to its id.
				if (create)
					daocd.create(cardDesign, card.getIdDB(), "Card");
				else
					daocd.updateCard(cardDesign, card.getIdDB());
				daocd.close();
			}
			// This path already runs on the UI thread, so runOnUiThread executes the toast at
			// once.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(EditCardDataActivity.this, getString(R.string.edit_card_data_saved_need_sync),
							Toast.LENGTH_LONG).show();
				}
			});
			// Unlike the online path, the result carries no card extra.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The action bar's up button leaves the screen with the same animation as the back key.
		case android.R.id.home:
			finishWithTransition();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled sub-screen leaves card unchanged.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// The picture screen's result is ignored here; the social networks and document screens
			// both return an updated card.
			case EditCardSocialNetworksActivity.REQUEST_CODE:
				// The returned card replaces card, but typed text stays in the fields and is
				// copied onto it at save time.
				card = (PersonalCard) data.getExtras().get("perso_card");
				break;
			case EditCardDocumentActivity.REQUEST_CODE:
				card = (PersonalCard) data.getExtras().get("perso_card");
				break;
			}
		}
	}

	/**
	 * Writes the form into card itself rather than into a copy, and returns that same object.
	 */
	private PersonalCard cardFromEditText()
	{
		PersonalCard res = card;
		res.setFirstName(etFirstName.getText().toString());
		res.setLastName(etLastName.getText().toString());
		res.setTitle(etJobTitle.getText().toString());
		res.setCompany(etCompany.getText().toString());
		int i;
		// With a single phone row only the mobile phone is written; the second phone keeps its
		// current value.
		for (i = 0; i < phonesEts.size(); i++)
		{
			if (i == 0)
			{
				res.setMobilePhone(phonesEts.get(i).getText().toString());
			}
			else if (i == 1)
			{
				res.setSecondPhone(phonesEts.get(i).getText().toString());
			}
		}
		// Emails follow the same rule: row 0 sets the first address and row 1 the second.
		for (i = 0; i < emailsEts.size(); i++)
		{
			if (i == 0)
			{
				res.setMail1(emailsEts.get(i).getText().toString());
			}
			else if (i == 1)
			{
				res.setMail2(emailsEts.get(i).getText().toString());
			}
		}
		res.setWebsite(etWebsite.getText().toString());
		res.setAddress(etAddress.getText().toString());
		// Each custom value's name is its field's hint; checked rows go to the visible map and
		// unchecked rows to the private map, and a repeated name keeps the later row's text.
		HashMap<String, String> cvs = new HashMap<String, String>();
		for (i = 0; i < cfEts.size(); i++)
		{
			if (cbEts.get(i).isChecked())
				cvs.put(cfEts.get(i).getHint().toString(), cfEts.get(i).getText().toString());
		}
		res.setCustomValues(cvs);
		HashMap<String, String> privateValues = new HashMap<String, String>();
		for (i = 0; i < cfEts.size(); i++)
		{
			if (cbEts.get(i).isChecked() == false)
				privateValues.put(cfEts.get(i).getHint().toString(), cfEts.get(i).getText().toString());
		}
		res.setPrivateValues(privateValues);
		return res;
	}

	private void initButtons()
	{
		// Each sub-screen receives card as last loaded or returned, without the form first being
		// copied into it.
		tvSocialNetworks.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditCardDataActivity.this, EditCardSocialNetworksActivity.class);
				intent.putExtra("perso_card", card);
				startActivityForResult(intent, EditCardSocialNetworksActivity.REQUEST_CODE);
				overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
		tvPic.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditCardDataActivity.this, EditCardPictureActivity.class);
				intent.putExtra("perso_card", card);
				startActivityForResult(intent, EditCardPictureActivity.REQUEST_CODE);
				overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
		tvDoc.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EditCardDataActivity.this, EditCardDocumentActivity.class);
				intent.putExtra("perso_card", card);
				startActivityForResult(intent, EditCardDocumentActivity.REQUEST_CODE);
				overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
		btnSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveOrCreateCard();
			}
		});
	}

	private void getExtra()
	{
		// Get principal intent
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// Reads the "card_design", "perso_card" and "create" extras; getBoolean yields
				// false when "create" is absent.
				cardDesign = (CardDesign) extras.get("card_design");
				card = (PersonalCard) extras.get("perso_card");
				create = extras.getBoolean("create");
			}
		}
	}

	private void initView()
	{
		// Only non-empty values are written, so empty fields keep showing their hints.
		if (card.getFirstName() != null && !card.getFirstName().isEmpty())
			etFirstName.setText(card.getFirstName());
		if (card.getLastName() != null && !card.getLastName().isEmpty())
			etLastName.setText(card.getLastName());
		if (card.getTitle() != null && !card.getTitle().isEmpty())
			etJobTitle.setText(card.getTitle());
		if (card.getCompany() != null && !card.getCompany().isEmpty())
			etCompany.setText(card.getCompany());
		if (card.getWebsite() != null && !card.getWebsite().isEmpty())
			etWebsite.setText(card.getWebsite());
		if (card.getAddress() != null && !card.getAddress().isEmpty())
			etAddress.setText(card.getAddress());
		// Rows are chosen from the two values. If both are empty, or only the mobile is set, one
		// row with an add button is shown. In any other case there are two rows without a button,
		// for example when the mobile is empty but the second phone is set.
		if ((card.getMobilePhone() == null || card.getMobilePhone().isEmpty())
				&& (card.getSecondPhone() == null || card.getSecondPhone().isEmpty()))
			addPhoneLayout(false, null);
		else if (card.getMobilePhone() != null
				&& card.getMobilePhone().isEmpty() == false
				&& (card.getSecondPhone() == null || card.getSecondPhone().isEmpty()))
		{
			addPhoneLayout(false, card.getMobilePhone());
		}
		else
		{
			addPhoneLayout(true, card.getMobilePhone());
			addPhoneLayout(true, card.getSecondPhone());
		}
		if ((card.getEmail1() == null || card.getEmail1().isEmpty())
				&& (card.getMail2() == null || card.getMail2().isEmpty()))
			addEmailLayout(false, null);
		else if (card.getEmail1() != null
				&& card.getEmail1().isEmpty() == false
				&& (card.getMail2() == null || card.getMail2().isEmpty()))
		{
			addEmailLayout(false, card.getEmail1());
		}
		else
		{
			addEmailLayout(true, card.getEmail1());
			addEmailLayout(true, card.getMail2());
		}
		if (card.getCustomValues() != null)
		{
			String mapKey;
			// The loop's update clause adds a row after its body has read the key; names and
			// values are trimmed, and these rows start out visible.
			for (Iterator<String> iterator = card.getCustomValues().keySet().iterator(); iterator.hasNext(); addCustomValueLayout(
					false,
					mapKey.trim(), card.getCustomValues().get(mapKey).trim()))
				mapKey = iterator.next();
		}
		if (card.getPrivateValues() == null)
			return;
		String mapKey;
		// Private values are added the same way, but with their visibility checkbox unchecked.
		for (Iterator<String> iterator1 = card.getPrivateValues().keySet().iterator(); iterator1.hasNext(); addCustomValueLayout(
				true,
				mapKey.trim(), card.getPrivateValues().get(mapKey).trim()))
			mapKey = iterator1.next();

	}

	private void addCustomValueLayout(boolean privat, String name, String content)
	{
		// The hint holds the name that cardFromEditText later uses as the map key, so it must stay
		// the name.
		EditText et = (EditText) getLayoutInflater().inflate(R.layout.edit_card_text, null);
		LayoutParams paramsEt = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		et.setHint(name);
		et.setText(content);
		et.setTypeface(fontRobotoLight);
		et.setLayoutParams(paramsEt);
		cfEts.add(et);

		CheckBox cb = new CheckBox(this);
		// A checked box means visible, so private rows start unchecked.
		cb.setChecked(!privat);
		cb.setText(getString(R.string.edit_card_data_visible));
		cb.setTypeface(fontRobotoLight);
		cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		cb.setTextColor(getResources().getColor(R.color.pop_grey_dark));
		cbEts.add(cb);

		llCustomValues.addView(et);
		llCustomValues.addView(cb);
	}

	/**
	 * A row created with last false gets an add icon and is locked when the design has a
	 * "mobile_phone" area; a row with last true is locked when it has a "second_phone" area.
	 */
	private void addPhoneLayout(boolean last, String phone)
	{
		RelativeLayout ll = new RelativeLayout(this);
		EditText et = (EditText) getLayoutInflater().inflate(R.layout.edit_card_text, null);
		ImageView ivMore = new ImageView(this);

		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);

		et.setHint(R.string.edit_card_data_phone);
		et.setTypeface(fontRobotoLight);

		if (phone != null)
			et.setText(phone);

		et.setInputType(InputType.TYPE_CLASS_PHONE);

		RelativeLayout.LayoutParams paramsEt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The 50 dp right margin leaves room for the add icon.
		paramsEt.setMargins(0, Utils.dpToPixel(9, this), Utils.dpToPixel(50, this), 0);
		et.setLayoutParams(paramsEt);

		ll.addView(et);
		phonesEts.add(et);

		if (last == false)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			ivMore.setLayoutParams(params);
			ivMore.setBackgroundResource(R.drawable.add_icon);
			ivMore.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping the icon adds one extra row and hides the icon; INVISIBLE keeps its
					// space, so the field does not shift.
					addPhoneLayout(true, null);
					v.setVisibility(View.INVISIBLE);
				}
			});
			ll.addView(ivMore);
			if (cardDesign != null && cardDesign.getAreaByField("mobile_phone") != null)
				et.setEnabled(false);
		}
		else if (cardDesign != null && cardDesign.getAreaByField("second_phone") != null)
			et.setEnabled(false);
		llPhones.addView(ll);
	}

	/**
	 * Same layout as addPhoneLayout, but only the row with an add icon can be locked, and that
	 * happens when the design has an "email" area.
	 */
	private void addEmailLayout(boolean last, String email)
	{
		RelativeLayout ll = new RelativeLayout(this);
		EditText et = (EditText) getLayoutInflater().inflate(R.layout.edit_card_text, null);
		ImageView ivMore = new ImageView(this);

		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);

		et.setHint(R.string.edit_card_data_email);
		et.setTypeface(fontRobotoLight);

		if (email != null)
			et.setText(email);

		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		RelativeLayout.LayoutParams paramsEt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		paramsEt.setMargins(0, Utils.dpToPixel(9, this), Utils.dpToPixel(50, this), 0);
		et.setLayoutParams(paramsEt);

		ll.addView(et);
		emailsEts.add(et);

		if (last == false)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			ivMore.setLayoutParams(params);
			ivMore.setBackgroundResource(R.drawable.add_icon);
			ivMore.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					addEmailLayout(true, null);
					v.setVisibility(View.INVISIBLE);

				}
			});
			ll.addView(ivMore);
			if (cardDesign != null && cardDesign.getAreaByField("email") != null)
				et.setEnabled(false);
		}
		llEmails.addView(ll);
	}

	private void initWidgets()
	{
		tvSocialNetworks = (TextView) findViewById(R.id.tvEditCardSocialNetworks);
		tvPic = (TextView) findViewById(R.id.tvEditCardPic);
		tvDoc = (TextView) findViewById(R.id.tvEditCardDoc);
		etFirstName = (EditText) findViewById(R.id.etEditCardFirstName);
		etLastName = (EditText) findViewById(R.id.etEditCardLastName);
		etJobTitle = (EditText) findViewById(R.id.etEditCardJobTitle);
		etCompany = (EditText) findViewById(R.id.etEditCardCompany);
		etWebsite = (EditText) findViewById(R.id.etEditCardWebSite);
		etAddress = (EditText) findViewById(R.id.etEditCardAddress);
		llPhones = (LinearLayout) findViewById(R.id.llEditCardPhones);
		llEmails = (LinearLayout) findViewById(R.id.llEditCardEmail);
		llCustomValues = (LinearLayout) findViewById(R.id.llEditCardCustomValues);
		btnSave = (Button) findViewById(R.id.btnEditCardValidate);
	}

	/**
	 * Init the sherlock view with my custom TypeFace
	 */
	private void initSherlock()
	{
		SpannableString s = new SpannableString(getString(R.string.edit_card_data_title));
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Turning on home-as-up makes the logo send android.R.id.home, which onOptionsItemSelected
		// handles like back.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);

	}

	/**
	 * Init the font of all TextView not sherlock
	 */
	private void initFont()
	{
		// Rows added at run time set this typeface themselves, so only the static widgets are set
		// here.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		tvSocialNetworks.setTypeface(fontRobotoLight);
		tvPic.setTypeface(fontRobotoLight);
		tvDoc.setTypeface(fontRobotoLight);
		etFirstName.setTypeface(fontRobotoLight);
		etLastName.setTypeface(fontRobotoLight);
		etCompany.setTypeface(fontRobotoLight);
		etJobTitle.setTypeface(fontRobotoLight);
		etWebsite.setTypeface(fontRobotoLight);
		etAddress.setTypeface(fontRobotoLight);
		btnSave.setTypeface(fontRobotoLight);
	}

	/**
	 * Start a dialog progress bar with a spinner
	 * 
	 * @param mess : The message to display on the progress bar
	 */
	private void createDialogProgressBar(String mess)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mess);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while a request runs; only the worker's
		// finally block closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void showMessageDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// The null listener means OK only dismisses the dialog.
		builder.setPositiveButton(getString(R.string.ok), null);
		builder.show();
	}
}
