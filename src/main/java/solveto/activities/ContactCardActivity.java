/*
 * Shows one saved contact card, taken from the launching intent, and lets the user act on it.
 * onCreate binds the views and builds every section that does not depend on wait mode. onResume
 * then fills the fields, unless wait mode is on, in which case only a progress bar shows. While
 * the screen is visible, a broadcast receiver keyed to the contact's UID reloads the contact from
 * DAOContactCard and rebuilds the screen. Group, note, favourite and delete actions all write
 * through DAO singletons, each guarded by open/close under a lock on that instance. After a write,
 * the affected section is rebuilt.
 */
package solveto.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import me.solveto.app.R;

import solveto.contact.ContactManager;
import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.DAOGroup;
import solveto.db.DAOPersonalCard;
import solveto.db.Group;
import solveto.dialog.ContactDeleteGroupDialog;
import solveto.dialog.GroupAddDialog;
import solveto.dialog.NoteDialog;
import solveto.thread.DeleteContactThread;
import solveto.utils.BitmapUtils;
import solveto.utils.Utils;

public class ContactCardActivity extends SherlockActivity {
	/**
	 * Intent extra key holding the ContactCard to display; getExtra reads it as a
	 * Serializable/Parcelable value.
	 */
	public static final String EXTRA_CONTACT = "contact";
	/**
	 * Only the presence of this key matters: any value switches the screen into wait mode.
	 */
	public static final String EXTRA_WAIT = "wait";
	public static final int REQUEST_CONTACT = 1;

	private TextView tvName, tvDate, tvPlace, tvMet, tvMetAt, tvTitleCompany,
			tvEmail1, tvEmail2, tvPhone1, tvPhone2, tvNoteTitle, tvNoteText,
			tvAddressTitle, tvAddressText, tvCity, tvCountry, tvDocTitle,
			tvDocText, tvCfTitle, tvCfText, tvGroups;
	private LinearLayout llDateAndPlace, llSocialNetwork, llAddress,
			llAddressContent, llDoc, llCustomValues, llGroupsName, llContent;
	private ImageView ivPicture, ivPreview, ivCall1, ivCall2, ivEmail1,
			ivEmail2, ivWebsite, ivLinkedin, ivFacebook, ivSms1, ivSms2,
			ivTwitter, ivSkype, ivAddToGroup;
	private Button btnAddToPhone, btnDelete;
	private RelativeLayout rlPhone1, rlPhone2, rlEmail1, rlEmail2;
	private Typeface fontRobotoMedium;
	private ArrayList<Group> groups;
	private NoteDialog noteDialog;
	private GroupAddDialog grpDialog;
	private Animation animDown, animUp;
	private ProgressBar pb;
	/**
	 * Stays null unless EXTRA_WAIT was supplied, so every check treats null the same as false.
	 */
	private Boolean wait;

	/**
	 * Replaced by a fresh database copy whenever the note dialog closes or a refresh broadcast
	 * arrives, so handlers must read it at click time rather than caching fields.
	 */
	private ContactCard contact;

	/**
	 * Fires for broadcasts whose action is "solveto.contact." followed by this contact's UID, so
	 * updates for other contacts are ignored.
	 */
	private BroadcastReceiver broadcastReceiverRefresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);

		// Must run first because every later init step dereferences contact.
		getExtra();
		initSherlock();
		// Views must be bound before fonts, listeners and pictures use them. initFont must also
		// precede initGroups, because group labels use fontRobotoMedium.
		initWidgets();
		initFont();
		initButtons();
		initPicture();
		initCardPreview();
		initAnimations();
		initGroups();
		initWait();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// register the broadcast receiver refresh
		registerReceiver(broadcastReceiverRefresh, new IntentFilter("solveto.contact."+contact.getUID()));
		// In wait mode the fields stay unfilled; refreshView fills them once the matching
		// broadcast arrives.
		if (wait == null || !wait)
			initView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// unregister the broadcast receiver refresh
		unregisterReceiver(broadcastReceiverRefresh);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (contact != null) {
			// A null favourite flag is treated as not favourite, so the item offers "add".
			if (contact.getFavorite() != null && contact.getFavorite()) {
				menu.add(0, R.id.ACTION_FAVORITE, 0,
						getString(R.string.contact_rm_favorite)).setIcon(
						R.drawable.action_fav).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else {
				menu.add(0, R.id.ACTION_FAVORITE, 0,
						getString(R.string.contact_add_favorite)).setIcon(
						R.drawable.action_favorite).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean res = true;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.left_to_right_enter,
					R.anim.left_to_right_going_out);
			break;

		case R.id.ACTION_FAVORITE:
			// Toggles the flag in memory first, then persists only the favourite column.
			if (contact.getFavorite() != null && contact.getFavorite()) {
				contact.setFavorite(false);
			} else {
				contact.setFavorite(true);
			}

			DAOContactCard dao = DAOContactCard.getInstance(this);
			synchronized (dao) {
				dao.open();
				dao.updateFavorite(contact);
				dao.close();
			}
			// Forces onCreateOptionsMenu to run again so the icon and title match the new state.
			supportInvalidateOptionsMenu();

			break;

		default:
			res = super.onOptionsItemSelected(menuItem);
			break;
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for GroupAddActivity.REQUEST_CODE reloads the open group dialog's list;
		// grpDialog is null until the add-to-group icon has been tapped once.
		if (requestCode == GroupAddActivity.REQUEST_CODE && grpDialog != null) {
			grpDialog.initList();
		}

	}

	private void initWait() {

		// Hides the content and shows the progress bar until refreshView ends wait mode.
		if (wait != null && wait) {
			pb.setVisibility(View.VISIBLE);
			llContent.setVisibility(View.GONE);
		}

	}

	private void initCardPreview() {
		// Card image files are named after the contact UID plus "_front.jpg" in the app's private
		// files directory; deleteCardResources uses the same name.
		File filePath = getFileStreamPath(contact.getUID() + "_front.jpg");
		if (filePath.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution, with no down-scaling.
			opts.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath.toString(), opts);
			// Rounds the corners with a radius of 10 before display.
			bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 10);
			ivPreview.setImageDrawable(new BitmapDrawable(getResources(),
					bitmap));
		} else {
			ivPreview.setImageResource(R.drawable.card_generic);
		}
	}

	private void initAnimations() {
		animDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		animUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
	}

	/**
	 * Shows or hides each section based on which contact fields are filled. Sections are only ever
	 * hidden here, never shown again, and the method runs again after note edits and refreshes.
	 */
	private void initView() {

		// Name
		tvName.setText(contact.getName());

		// Title and company
		String text = "";
		String title = "";
		String company = "";
		if (contact.getCompany() != null) {
			company = contact.getCompany();
		}
		if (contact.getTitle() != null) {
			title = contact.getTitle();
		}
		// With title "Manager" and company "Foo", text becomes "Manager", the contact_at string,
		// then "Foo" in the highlight colour. With no company, only the title remains and the font
		// tag is empty.
		if (contact.getCompany() != null && !contact.getCompany().isEmpty())
			text = title + " " + getString(R.string.contact_at) + " ";
		else
			text = title;

		// The 0xFFFFFF mask drops the alpha byte so the HTML colour is six hex digits. For
		// example, 0xFF33B5E5 becomes "#33B5E5".
		text = text
				+ "<font color="
				+ String.format("#%06X",
						(0xFFFFFF & getResources().getColor(R.color.pop_blue_light)))
				+ ">" + company + "</font>";
		tvTitleCompany.setText(Html.fromHtml(text));

		// phone 1
		if (contact.getMobilePhone() != null
				&& !contact.getMobilePhone().isEmpty()
				&& !contact.getMobilePhone().equals("null")) {
			tvPhone1.setText(contact.getMobilePhone());
			rlPhone1.setVisibility(View.VISIBLE);
		} else {
			rlPhone1.setVisibility(View.GONE);
		}

		// phone 2
		if (contact.getSecondPhone() != null
				&& !contact.getSecondPhone().isEmpty()
				&& !contact.getSecondPhone().equals("null")) {
			tvPhone2.setText(contact.getSecondPhone());
			rlPhone2.setVisibility(View.VISIBLE);
		} else {
			rlPhone2.setVisibility(View.GONE);
		}

		// email 1
		if (contact.getEmail1() != null && !contact.getEmail1().isEmpty()) {
			tvEmail1.setText(contact.getEmail1());
			rlEmail1.setVisibility(View.VISIBLE);
		} else {
			rlEmail1.setVisibility(View.GONE);
		}

		// email 2
		if (contact.getMail2() != null && !contact.getMail2().isEmpty()) {
			tvEmail2.setText(contact.getMail2());
			rlEmail2.setVisibility(View.VISIBLE);
		} else {
			rlEmail2.setVisibility(View.GONE);
		}

		// Date
		if ((contact.getDate() == null || contact.getDate().isEmpty())
				&& (contact.getPlace() == null || contact.getPlace().isEmpty())) {
			llDateAndPlace.setVisibility(View.GONE);
		} else {
			tvDate.setText(contact.getDate() == null ? "" : " " + contact.getDate() + " ");
			// The "met at" label is shown only when a place exists; otherwise just the date is
			// written.
			if (contact.getPlace() != null && !contact.getPlace().isEmpty()) {
				tvMetAt.setVisibility(View.VISIBLE);
				tvPlace.setText(" " + contact.getPlace());
			}
		}

		// Social : website
		if (contact.getWebsite() == null || contact.getWebsite().equals(""))
			ivWebsite.setVisibility(View.GONE);

		// Social : twitter
		if (contact.getTwitter() == null || contact.getTwitter().equals(""))
			ivTwitter.setVisibility(View.GONE);

		// Social : linkedin
		if (!contact.isLinkedin() || contact.getLinkedinProfileUrl() == null
				|| contact.getLinkedinProfileUrl().isEmpty())
			ivLinkedin.setVisibility(View.GONE);

		// Social : facebook
		if (!contact.isFacebook() || contact.getFacebookUid() == null
				|| contact.getFacebookUid().isEmpty())
			ivFacebook.setVisibility(View.GONE);

		// Social : skype
		if (contact.getSkype() == null || contact.getSkype().equals(""))
			ivSkype.setVisibility(View.GONE);

		// Social if all fields are not initialised
		if ((contact.getWebsite() == null || contact.getWebsite().equals(""))
				&& (contact.getTwitter() == null || contact.getTwitter()
						.equals("")) && !contact.isLinkedin()
				&& !contact.isFacebook()
				&& (contact.getSkype() == null || contact.getSkype().equals(""))) {

			llSocialNetwork.setVisibility(View.GONE);
		}

		// Document
		if (contact.getMedium() == null || contact.getMedium().getUrl() == null
				|| contact.getMedium().getUrl().isEmpty()) {
			llDoc.setVisibility(View.GONE);
		} else {
			// Only the last segment of the document URL is shown; the same name becomes the
			// download file name.
			tvDocText.setText(Utils.getUrlLastString(contact.getMedium()
					.getUrl()));
		}

		// Address
		if ((contact.getAddress() == null || contact.getAddress().isEmpty())
				&& (contact.getPostalCode() == null || contact.getPostalCode()
						.isEmpty())
				&& (contact.getCity() == null || contact.getCity().isEmpty())
				&& (contact.getCountry() == null || contact.getCountry()
						.isEmpty())) {
			llAddress.setVisibility(View.GONE);
		} else {
			// Each address part is set only when non-null. A null postal code with city "Lyon"
			// yields "Lyon", while postal code "69001" alone yields "69001 ".
			if (contact.getAddress() != null) {
				tvAddressText.setText(contact.getAddress());
			}
			String city = "";
			if (contact.getPostalCode() != null) {
				city += contact.getPostalCode() + " ";
			}
			if (contact.getCity() != null) {
				city += contact.getCity();
			}
			tvCity.setText(city);
			if (contact.getCountry() != null) {
				tvCountry.setText(contact.getCountry());
			}
		}

		// Custom fields
		if (contact.getCustomValues() == null
				|| contact.getCustomValues().isEmpty()) {
			llCustomValues.setVisibility(View.GONE);
		} else {
			String cf = "";
			// Builds "key : value" lines separated by blank lines, in the map's key iteration
			// order; keys and values are trimmed.
			for (String mapKey : contact.getCustomValues().keySet()) {
				cf += mapKey.trim() + " : "
						+ contact.getCustomValues().get(mapKey).trim() + "\n\n";
			}
			tvCfText.setText(cf);
		}

		// Initialise note
		initNote();

		// If contact exists in local phone address book, don't provide option
		// to add it to phone
		if (ContactManager.contactExists(ContactCardActivity.this, contact)) {
			btnAddToPhone.setVisibility(View.GONE);
		}

	}

	/**
	 * Reloads the contact's groups and rebuilds the chip list from scratch. removeAllViews keeps
	 * repeated calls, after dialogs close or deletes, from stacking duplicates.
	 */
	private void initGroups() {
		DAOGroup dao = DAOGroup.getInstance(this);
		synchronized (dao) {
			dao.open();
			groups = dao.getGroupsFromContact(contact);
			dao.close();
		}
		llGroupsName.removeAllViews();
		for (int i = 0; i < groups.size(); i++) {
			LinearLayout llContactGroup = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.ll_contact_group, null);
			TextView tvGroupName = (TextView) llContactGroup
					.findViewById(R.id.tvContactGroupName);
			ImageView ivGroupDelete = (ImageView) llContactGroup
					.findViewById(R.id.ivContactGroupDelete);
			tvGroupName.setText(groups.get(i).getName());
			tvGroupName.setTypeface(fontRobotoMedium);
			// The inflated row's background must be a GradientDrawable, or the cast in
			// createRadiusColor throws.
			createRadiusColor(llContactGroup, groups.get(i).getColor());
			llGroupsName.addView(llContactGroup);
			// The Group travels on the view's tag so the shared click handler knows which relation
			// to remove.
			ivGroupDelete.setTag(groups.get(i));
			ivGroupDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// If dialog remember boolean is true
					if (PreferenceManager.getDefaultSharedPreferences(
							ContactCardActivity.this).getBoolean(
							"REMEMBER_DELETE_CONTACT_GROUP", false)) {

						// Delete relation contact-group
						DAOGroup dao = DAOGroup
								.getInstance(ContactCardActivity.this);
						synchronized (dao) {
							dao.open();
							dao.deleteContactGroup((Group) v.getTag(), contact);
							dao.close();
						}

						// update GUI groups
						initGroups();

						// Toast
						Toast.makeText(
								ContactCardActivity.this,
								getString(R.string.contact_deleted_group),
								Toast.LENGTH_LONG).show();
						// if dialog remember boolean is false
					} else {

						ContactDeleteGroupDialog dialog = new ContactDeleteGroupDialog(
								ContactCardActivity.this, (Group) v.getTag(),
								contact);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface arg0) {
								// update GUI groups
								initGroups();
							}
						});
						dialog.show();
					}

				}
			});
		}

	}

	private void initNote() {
		// An empty or null note hides the text but leaves the note title clickable for editing.
		if (contact.getNote() == null || contact.getNote().equals("")) {
			tvNoteText.setVisibility(View.GONE);
		} else {
			tvNoteText.setText(contact.getNote());
			tvNoteText.setVisibility(View.VISIBLE);
		}
	}

	private void getExtra() {
		Bundle extra = getIntent().getExtras();

		// Assumes the launching intent carries extras; a missing bundle would throw here.
		contact = (ContactCard) extra.get(EXTRA_CONTACT);

		// Sets wait to true without reading the extra's value.
		if (extra.containsKey(EXTRA_WAIT))
			wait = true;

	}

	private void initButtons() {
		// setOnClickListener replaces any earlier listener, so calling this again from refreshView
		// does not stack handlers.
		ivCall1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call(contact.getMobilePhone());
			}
		});

		ivCall2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call(contact.getSecondPhone());
			}
		});

		ivSms1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchSMS(contact.getMobilePhone());
			}
		});

		ivSms2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchSMS(contact.getSecondPhone());
			}
		});

		ivEmail1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail(contact.getEmail1());
			}
		});

		ivEmail2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail(contact.getMail2());
			}
		});

		// Social listeners are attached only when the data exists, matching the icons initView
		// leaves visible.
		if (contact.isFacebook() && contact.getFacebookUid() != null
				&& !contact.getFacebookUid().isEmpty()) {
			ivFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isFacebookAppInstalled(getApplicationContext())) {
						String facebookScheme = "fb://profile/"
								+ contact.getFacebookUid();
						Intent facebookIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(facebookScheme));
						startActivity(facebookIntent);
					} else {
						Intent fbIntent = new Intent(ContactCardActivity.this,
								FacebookActivity.class);
						fbIntent.putExtra("uid",
								contact.getFacebookUid());
						startActivity(fbIntent);
					}
				}
			});
		}

		if (contact.getTwitter() != null
				&& !contact.getTwitter().isEmpty()) {
			ivTwitter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uriUrl = Uri.parse("http://twitter.com/" + contact.getTwitter());
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);
				}
			});
		}

		if (contact.getSkype() != null && !contact.getSkype().isEmpty()) {
			ivSkype.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					// Targets the Skype main activity directly when installed; otherwise opens the
					// store page. NEW_TASK is set because the intent starts from the application
					// context.
					if (Utils.isSkypeClientInstalled(getApplicationContext())) {
						Uri skypeUri = Uri.parse("skype:" + contact.getSkype()
								+ "?call");
						intent = new Intent(Intent.ACTION_VIEW, skypeUri);
						intent.setComponent(new ComponentName("com.skype.raider",
								"com.skype.raider.Main"));
					} else {
						Uri skypeUri = Uri
								.parse("market://details?id=com.skype.raider");
						intent = new Intent(Intent.ACTION_VIEW, skypeUri);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);

				}

			});
		}

		if (contact.getLinkedinProfileUrl() != null
				&& !contact.getLinkedinProfileUrl().isEmpty()) {
			ivLinkedin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchBrowser(contact.getLinkedinProfileUrl());
				}
			});
		}

		if (contact.getWebsite() != null && !contact.getWebsite().isEmpty()) {
			ivWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchBrowser(contact.getWebsite());
				}
			});
		}

		tvNoteTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is created on each tap. On dismiss the contact is reloaded by UID
				// so edits made inside the dialog reach the screen.
				noteDialog = new NoteDialog(ContactCardActivity.this, contact);
				noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						// reload contact
						DAOContactCard dao = DAOContactCard
								.getInstance(ContactCardActivity.this);
						synchronized (dao) {
							dao.open();
							contact = dao.getContactWithUid(contact.getUID());
							dao.close();
						}
						// update GUI
						initView();

					}
				});
				noteDialog.show();
			}
		});

		tvAddressTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsing plays animUp and then sets GONE. Expanding sets VISIBLE first so
				// animDown has a visible view to animate; the two tap handlers below follow the
				// same order.
				if (llAddressContent.getVisibility() == View.VISIBLE) {
					llAddressContent.startAnimation(animUp);
					llAddressContent.setVisibility(View.GONE);
				} else {
					llAddressContent.setVisibility(View.VISIBLE);
					llAddressContent.startAnimation(animDown);
				}
			}
		});

		tvCfTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvCfText.getVisibility() == View.VISIBLE) {
					tvCfText.startAnimation(animUp);
					tvCfText.setVisibility(View.GONE);
				} else {
					tvCfText.setVisibility(View.VISIBLE);
					tvCfText.startAnimation(animDown);
				}
			}
		});

		tvDocTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvDocText.getVisibility() == View.VISIBLE) {
					tvDocText.startAnimation(animUp);
					tvDocText.setVisibility(View.GONE);
				} else {
					tvDocText.setVisibility(View.VISIBLE);
					tvDocText.startAnimation(animDown);
				}
			}
		});

		tvDocText.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Hands the download to the system DownloadManager, saving into the public
				// Downloads folder under the URL's last segment, always labelled as PDF.
				Uri uriUrl = Uri.parse(contact.getMedium().getUrl());
				DownloadManager.Request r = new DownloadManager.Request(uriUrl);
				String nameDoc = Utils.getUrlLastString(contact.getMedium()
						.getUrl());

				r.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, nameDoc);
				r.setMimeType("application/pdf");

				// Completion notifications are only configured on API 11 and above, where this
				// setting exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(r);
			}

		});

		btnAddToPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToPhoneBook();
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDialog(getString(R.string.ask_delete));
			}
		});

		ivAddToGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in a field so onActivityResult can refresh its list while it is open.
				grpDialog = new GroupAddDialog(ContactCardActivity.this,
						contact);
				grpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						initGroups();
					}
				});
				grpDialog.show();

			}
		});
	}

	/**
	 * Runs on the refresh broadcast. It reloads the contact by UID, then redraws the preview,
	 * picture, fields and listeners. On the first refresh in wait mode, it also swaps the progress
	 * bar for the content.
	 */
	private void refreshView() {
		DAOContactCard dao = DAOContactCard.getInstance(this);
		synchronized (dao) {
			dao.open();
			contact = dao.getContactWithUid(contact.getUID());
			dao.close();
		}
		initCardPreview();
		initPicture();
		initView();
		initButtons();
		
		// Clearing wait here means later onResume calls fill the view directly.
		if (wait != null && wait) {
			wait = false;
			pb.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);
		}
	}

	private void initWidgets() {
		tvName = (TextView) findViewById(R.id.tvContactName);
		tvTitleCompany = (TextView) findViewById(R.id.tvContactTitleCompany);
		ivPreview = (ImageView) findViewById(R.id.ivContactCardPreview);

		rlPhone1 = (RelativeLayout) findViewById(R.id.rlContactPhone1);
		rlPhone2 = (RelativeLayout) findViewById(R.id.rlContactPhone2);
		tvPhone1 = (TextView) findViewById(R.id.tvContactPhone1);
		tvPhone2 = (TextView) findViewById(R.id.tvContactPhone2);
		ivCall1 = (ImageView) findViewById(R.id.ivContactCall1);
		ivCall2 = (ImageView) findViewById(R.id.ivContactCall2);
		ivSms1 = (ImageView) findViewById(R.id.ivContactSMS1);
		ivSms2 = (ImageView) findViewById(R.id.ivContactSMS2);

		rlEmail1 = (RelativeLayout) findViewById(R.id.rlContactEmail1);
		rlEmail2 = (RelativeLayout) findViewById(R.id.rlContactEmail2);
		tvEmail1 = (TextView) findViewById(R.id.tvContactEmail1);
		tvEmail2 = (TextView) findViewById(R.id.tvContactEmail2);
		ivEmail1 = (ImageView) findViewById(R.id.ivContactEmail1);
		ivEmail2 = (ImageView) findViewById(R.id.ivContactEmail2);

		ivWebsite = (ImageView) findViewById(R.id.ivContactWebsite);
		ivTwitter = (ImageView) findViewById(R.id.ivContactTwitter);
		ivLinkedin = (ImageView) findViewById(R.id.ivContactLinkedin);
		ivFacebook = (ImageView) findViewById(R.id.ivContactFacebook);
		ivSkype = (ImageView) findViewById(R.id.ivContactSkype);
		llSocialNetwork = (LinearLayout) findViewById(R.id.llContactSocialNetwork);

		llDateAndPlace = (LinearLayout) findViewById(R.id.llContactDateAndPlace);
		tvMet = (TextView) findViewById(R.id.tvContactMet);
		tvMetAt = (TextView) findViewById(R.id.tvContactMetAt);
		tvDate = (TextView) findViewById(R.id.tvContactDate);
		tvPlace = (TextView) findViewById(R.id.tvContactPlace);

		llDoc = (LinearLayout) findViewById(R.id.llContactDoc);
		tvDocTitle = (TextView) findViewById(R.id.tvContactDocTitle);
		tvDocText = (TextView) findViewById(R.id.tvContactDocText);

		llAddress = (LinearLayout) findViewById(R.id.llContactAddress);
		llAddressContent = (LinearLayout) findViewById(R.id.llContactAddressContent);
		tvAddressTitle = (TextView) findViewById(R.id.tvContactAddressTitle);
		tvAddressText = (TextView) findViewById(R.id.tvContactAddressText);
		tvCity = (TextView) findViewById(R.id.tvContactCity);
		tvCountry = (TextView) findViewById(R.id.tvContactAddressCountry);

		llCustomValues = (LinearLayout) findViewById(R.id.llContactCustomFields);
		tvCfTitle = (TextView) findViewById(R.id.tvContactCFTitle);
		tvCfText = (TextView) findViewById(R.id.tvContactCFText);

		tvNoteTitle = (TextView) findViewById(R.id.tvContactNoteTitle);
		tvNoteText = (TextView) findViewById(R.id.tvContactNoteText);

		tvGroups = (TextView) findViewById(R.id.tvContactGroups);
		ivAddToGroup = (ImageView) findViewById(R.id.ivContactAddToGroup);
		llGroupsName = (LinearLayout) findViewById(R.id.llContactGroupsName);

		ivPicture = (ImageView) findViewById(R.id.ivContactPicture);

		btnAddToPhone = (Button) findViewById(R.id.btnContactAddToPhone);

		btnDelete = (Button) findViewById(R.id.btnContactDelete);
		
		pb = (ProgressBar) findViewById(R.id.pbContactCard);
		llContent = (LinearLayout) findViewById(R.id.llContactCardContent);
	}

	private void initPicture() {
		// The profile picture lives in private storage under the contact's own file name.
		File filePath = getFileStreamPath(contact.getProfilePictureFileName());
		if (filePath.exists()) {
			Drawable imgProfile = Drawable.createFromPath(filePath.toString());
			if (imgProfile != null) {
				ivPicture.setImageDrawable(imgProfile);
			} else {
				// An undecodable file is deleted, so the next call finds no file and shows the
				// default picture.
				filePath.delete();
			}
		} else {
			ivPicture.setImageResource(R.drawable.default_picture);
		}
	}

	private void initSherlock() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setLogo(R.drawable.white_logo);

	}

	private void initFont() {
		// Fonts are loaded from assets each time the screen is created; only the medium weight is
		// kept in a field, for the group labels.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		Typeface fontRobotoLightItalic = Typeface.createFromAsset(getAssets(),
				"Roboto-LightItalic.ttf");
		Typeface fontRobotoRegular = Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf");
		fontRobotoMedium = Typeface.createFromAsset(getAssets(),
				"Roboto-Medium.ttf");
		tvName.setTypeface(fontRobotoRegular);
		tvPhone1.setTypeface(fontRobotoLight);
		tvPhone2.setTypeface(fontRobotoLight);
		tvEmail1.setTypeface(fontRobotoLight);
		tvEmail2.setTypeface(fontRobotoLight);
		tvTitleCompany.setTypeface(fontRobotoLight);
		tvMet.setTypeface(fontRobotoLight);
		tvMetAt.setTypeface(fontRobotoLight);
		tvNoteTitle.setTypeface(fontRobotoLight);
		tvNoteText.setTypeface(fontRobotoLight);
		tvAddressTitle.setTypeface(fontRobotoLight);
		tvAddressText.setTypeface(fontRobotoLight);
		tvCity.setTypeface(fontRobotoLight);
		tvCountry.setTypeface(fontRobotoLight);
		btnAddToPhone.setTypeface(fontRobotoRegular);
		tvDate.setTypeface(fontRobotoMedium);
		tvPlace.setTypeface(fontRobotoMedium);
		tvDocTitle.setTypeface(fontRobotoLight);
		tvCfTitle.setTypeface(fontRobotoLight);
		tvGroups.setTypeface(fontRobotoLightItalic);
	}

	private void call(String number) {
		// ACTION_CALL dials immediately instead of opening the dialer, and it needs the call-phone
		// permission.
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));
		startActivity(callIntent);
	}

	private void sendEmail(String address) {
		// The message/rfc822 type narrows the chooser to email apps; the address goes in as a
		// one-element array.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, getString(R.string.ask_email)));
	}

	private void launchBrowser(String url) {
		if (url != null) {
			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				url = "http://" + url;
			}
			if (URLUtil.isValidUrl(url)) {
				Uri uriUrl = Uri.parse(url);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}
		}
	}

	private void launchSMS(String phoneNumber) {
		// The smsto: scheme opens an SMS composer addressed to the number.
		Uri uri = Uri.parse("smsto:" + phoneNumber);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(it);
	}

	/**
	 * The user wants to add the contact to his phone.
	 */
	public void addToPhoneBook() {
		// If contact isn't in phone, add contact
		if (!ContactManager.contactExists(ContactCardActivity.this, contact)) {
			Toast.makeText(ContactCardActivity.this,
					getString(R.string.contact_added), Toast.LENGTH_LONG)
					.show();

			Bitmap bmimg;
			// Stays empty when no picture file exists for the UID, so addContact then receives a
			// zero-length byte array.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			File filePath = getFileStreamPath(contact.getUID());
			if (filePath.exists()) {
				Drawable imgProfile = Drawable.createFromPath(filePath
						.toString());
				bmimg = ((BitmapDrawable) imgProfile).getBitmap();
				bmimg.compress(Bitmap.CompressFormat.PNG, 0, bos);
			}

			ContactManager.addContact(ContactCardActivity.this, contact,
					bos.toByteArray());

			// Hidden right away, matching the check initView makes when the contact exists.
			btnAddToPhone.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the card and profile image files, unless a personal card with the same UID still
	 * exists and may share them. File.delete results are ignored, so missing files cause no error.
	 */
	private void deleteCardResources() {

		boolean persCardExist;

		DAOPersonalCard dao = DAOPersonalCard.getInstance(this);
		synchronized (dao) {
			dao.open();
			persCardExist = dao.exists(contact.getUID());
			dao.close();
		}

		// delete images only if personal card isn't present
		if (!persCardExist) {

			File imgFront = getFileStreamPath(contact.getUID() + "_front.jpg");
			File imgProfile = getFileStreamPath(contact
					.getProfilePictureFileName());

			imgFront.delete();
			imgProfile.delete();
		}
	}

	/**
	 * Removes the row from the local database, clears the images, and, when online, starts
	 * DeleteContactThread with a one-element list holding the UID.
	 */
	private void directDelete() {
		DAOContactCard daoC = DAOContactCard.getInstance(this);
		synchronized (daoC) {
			daoC.open();
			daoC.deleteContact(contact);
			daoC.close();
		}

		deleteCardResources();

		if (Utils.isInternetConnected(this)) {
			ArrayList<String> listDel = new ArrayList<String>();
			listDel.add(contact.getUID());
			DeleteContactThread th = new DeleteContactThread(listDel,
					getApplicationContext());
			th.start();
		}

	}

	// Used when there's no connection: the contact is only flagged as deleted
	// in the local db
	private void postDelete() {
		// Mark the contact as deleted in db
		DAOContactCard daoC = DAOContactCard.getInstance(this);
		// The flag is set on the in-memory contact before updateContact writes the whole record.
		contact.setDeleted(true);
		synchronized (daoC) {
			daoC.open();
			daoC.updateContact(contact);
			daoC.close();
		}

		deleteCardResources();
	}

	/**
	 * On "yes", picks the immediate or flag-only delete based on current connectivity, then closes
	 * the screen with the back transition; "no" just dismisses.
	 */
	private void createDialog(String text) {

		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Utils.isInternetConnected(ContactCardActivity.this)) {
							directDelete();
						} else {
							postDelete();
						}
						Toast.makeText(ContactCardActivity.this,
								getString(R.string.contact_deleted),
								Toast.LENGTH_LONG).show();
						finish();
						overridePendingTransition(
								R.anim.left_to_right_enter,
								R.anim.left_to_right_going_out);
					}
				});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// We do nothing when cancel is pressed
					}
				});

		ad.setTitle(text);
		ad.show();
	}

	/**
	 * Recolours the existing background in place rather than replacing it, so it keeps the shape
	 * defined in the row layout.
	 */
	private void createRadiusColor(View view, int color) {
		GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
		drawable.setColor(color);
	}
}
