/*
 * Lets the user attach one PDF to the PersonalCard received as the perso_card extra. The browse
 * button opens the system picker; onActivityResult reads the chosen document's name and size,
 * rejects files over MAX_FILE_SIZE, copies the rest into the app's private files directory and
 * stores that path and name as the card's Medium. The updated card is set as the OK result, so the
 * caller gets a changed card only after a document is accepted. initDoc shows the name of any
 * document the card already had when the screen opened.
 */
package solveto.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.solveto.app.R;

import solveto.db.Medium;
import solveto.db.PersonalCard;
import solveto.utils.SAFUtils;
import solveto.utils.TypefaceSpan;
import solveto.utils.Utils;

/**
 * Link a PDF document to this popcard.
 */
public class EditCardDocumentActivity extends SherlockActivity {
	private TextView		tvDoc, tvDocHint;
	private Button			btnBrowse;
	private PersonalCard	card;
	private File			pdf;
	/**
	 * Limit in bytes: a file of 1,000,001 bytes is refused, while one of exactly 1,000,000 is
	 * accepted.
	 */
	private static final int	MAX_FILE_SIZE		= 1000000;	// 1M
	/**
	 * Request code for the picker launched by the browse button, matched in onActivityResult.
	 */
	private static final int	PICKFILE_RESULT_CODE	= 1;
	public static final int		REQUEST_CODE			= 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_card_document);

		// getExtra must run first, because initDoc and the result path both use card.
		getExtra();
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initDoc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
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
		switch (requestCode) {
			case PICKFILE_RESULT_CODE:
				if (resultCode == RESULT_OK) {
					Uri uriFile = data.getData();
					String fileName;
					long fileLength;
					// new document picker API for >= KitKat
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						fileName = SAFUtils.getFileName(uriFile, this);
						fileLength = SAFUtils.getFileLength(uriFile, this);
					} else {
						File file = new File(uriFile.getPath());
						// A content Uri's path is no file: its provider tells the size.
						fileLength = ContentResolver.SCHEME_CONTENT.equals(uriFile.getScheme())
								? SAFUtils.getFileLength(uriFile, this) : file.length();
						fileName = file.getName();
					}
					// > 1M
					if (fileLength > MAX_FILE_SIZE) {
						Toast.makeText(this,
								getString(R.string.edit_card_data_doc_too_big),
								Toast.LENGTH_LONG).show();
					} else if (saveDocFromContentUri(uriFile, fileName)) {
						tvDoc.setText(fileName);
						tvDoc.setVisibility(View.VISIBLE);
						// The card goes back in the result intent and carries the Medium that
						// saveDocFromContentUri set on it.
						Intent resultIntent = new Intent();
						resultIntent
								.putExtra("perso_card",
										card);
						setResult(RESULT_OK, resultIntent);
					} else {
						Toast.makeText(this,
								getString(R.string.edit_card_data_doc_not_saved),
								Toast.LENGTH_LONG).show();
					}
				}
				break;
		}

	}

	/**
	 * finish activity with another animation.
	 */
	private void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	/**
	 * Show previously downloaded docuement
	 */
	private void initDoc() {
		// A card with no medium, a null URL or an empty URL shows nothing. A valid URL shows its
		// last segment via Utils.getUrlLastString, anything else is read as a local path and shows
		// its file name, and a non-empty stored medium name then replaces either.
		if (card.getMedium() != null && card.getMedium().getUrl() != null
				&& !card.getMedium().getUrl().isEmpty()) {
			if (URLUtil.isValidUrl(card.getMedium().getUrl())) {
				tvDoc.setText(Utils.getUrlLastString(card.getMedium().getUrl()));
			} else {
				pdf = new File(card.getMedium().getUrl());
				tvDoc.setText(pdf.getName());
			}
			if (card.getMedium().getName() != null
					&& !card.getMedium().getName().isEmpty())
				tvDoc.setText(card.getMedium().getName());

			tvDoc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Save Pdf document from {@link Uri} to filesystem
	 * @param uri
	 * @param file
	 * @return true if success
	 */
	private boolean saveDocFromContentUri(Uri uri, String file) {
		boolean result = false;
		try {
			File baseDir = getFilesDir();
			File dst = new File(baseDir, file);
			// Rejects names whose canonical path falls outside the files directory, such as
			// ../x.pdf; the trailing separator also stops a sibling folder such as files2 from
			// matching the files prefix.
			if (!dst.getCanonicalPath().startsWith(
					baseDir.getCanonicalPath() + File.separator)) {
				return result;
			}
			InputStream is = getContentResolver().openInputStream(uri);
			copy(is, dst);
			Medium medium = new Medium();
			// The local path is stored as the URL, which initDoc later treats as a non-URL path
			// and shows by file name.
			medium.setUrl(dst.getPath());
			medium.setName(file);
			card.setMedium(medium);
			result = true;
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * @param in
	 * @param dst
	 * @throws IOException
	 * Copy file at In adress to dst file.
	 */
	private void copy(InputStream in, File dst) throws IOException {
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, which ends the loop; copying 2,500 bytes takes writes
		// of 1024, 1024 and 452.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	private void initButtons() {
		btnBrowse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// ACTION_OPEN_DOCUMENT from KitKat on matches the SAFUtils branch in
				// onActivityResult; setType limits the picker to PDFs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// New API
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				intent.setType("application/pdf");
				// If no app can handle the intent, a toast is shown instead of the activity
				// failing.
				try {
					startActivityForResult(intent, PICKFILE_RESULT_CODE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							EditCardDocumentActivity.this,
							getString(R.string.edit_card_data_doc_no_browser),
							Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	/**
	 * Get intent extra.
	 */
	private void getExtra() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The caller must supply perso_card; every later step that touches the card relies
				// on this field.
				card = (PersonalCard) extras
						.get("perso_card");
			}
		}
	}

	/**
	 * Init different widgets.
	 */
	private void initWidgets() {
		btnBrowse = (Button) findViewById(R.id.btnEditCardDocBrowse);
		tvDocHint = (TextView) findViewById(R.id.tvEditCardDocHint);
		tvDoc = (TextView) findViewById(R.id.tvEditCardDocName);
	}

	/**
	 * Init Appcompat Sherlock.
	 */
	private void initSherlock() {
		SpannableString spanStr = new SpannableString(
				getString(R.string.edit_card_data_doc));
		spanStr.setSpan(
				new TypefaceSpan(this,
						"RobotoCondensed-Regular.ttf"), 0,
				spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(spanStr);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	/**
	 * Set fonts to text views.
	 */
	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		// Only the hint and the button get the light font; tvDoc keeps the font from its layout.
		tvDocHint.setTypeface(fontRobotoLight);
		btnBrowse.setTypeface(fontRobotoLight);
	}
}
