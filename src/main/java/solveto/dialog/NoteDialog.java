/*
 * Shows a contact's name, picture and note in a themed dialog and lets the user edit and save the
 * note. The constructor loads the layout, looks up the widgets, wires the buttons, sets fonts,
 * loads the picture and fills the text, in that order. The ViewSwitcher vs flips between the
 * read-only note text and the EditText, while vsSave is revealed and switched alongside it. Saving
 * writes the note both to the in-memory ContactCard and to the database through DAOContactCard,
 * then returns to read mode.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;

import me.solveto.app.R;

import solveto.db.ContactCard;
import solveto.db.DAOContactCard;

public class NoteDialog extends Dialog {
    private Context context;
    private Button btnClose;
    private Button btnSave;
    private TextView tvName;
    private TextView tvText;
    private TextView tvSaved;
    private EditText etText;
    private ImageView ivPicture;
    private ViewSwitcher vs;
    private ViewSwitcher vsSave;

    /**
     * The card whose note is shown; the save handler changes it in place, so the caller's object
     * holds the new note after a save.
     */
    private ContactCard contact;

    public NoteDialog(Context context, ContactCard c) {
        super(context, R.style.DialogSyncTheme);
        // The layout must be set before initWidgets, because findViewById finds nothing without
        // it.
        setContentView(R.layout.note);

        this.context = context;
        this.contact = c;

        // The widgets must be found first, because every later init step and listener uses these
        // fields.
        initWidgets();
        initButtons();
        initFont();
        initPicture();
        initView();
    }

    private void initView() {
        tvName.setText(contact.getName());
        tvText.setText(contact.getNote());
        etText.setText(contact.getNote());
        // Both null and "" count as having no note, so the dialog opens straight in edit mode.
        if (contact.getNote() == null || contact.getNote().isEmpty()) {
            // EditText must be display
            vs.showNext();
            // vsSave starts hidden in this case, and the tvText handler uses the GONE state to
            // tell a first toggle from a later one.
            vsSave.setVisibility(View.VISIBLE);
        }
    }

    private void initButtons() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteDialog.this.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken from the EditText, so an empty field saves "" rather than null.
                String newNote = etText.getText().toString();
                contact.setNote(newNote);
                DAOContactCard daoC = DAOContactCard.getInstance(context);
                // The shared DAO instance is locked so that the open, update and close steps are
                // not interleaved with another thread using the same object.
                synchronized (daoC) {
                    daoC.open();
                    daoC.updateContactNote(contact.getUID(), newNote);
                    daoC.close();
                }
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the EditText is switched out.
                imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
                vsSave.showNext();
                // The read-only text is refreshed before switching back, so read mode shows the
                // note that was just saved.
                tvText.setText(newNote);
                vs.showPrevious();

            }
        });

        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toogle
                vs.showNext();
                // The first tap only reveals vsSave. Later taps step it back.
                if (vsSave.getVisibility() == View.GONE)
                    vsSave.setVisibility(View.VISIBLE);
                else
                    vsSave.showPrevious();
            }
        });
    }

    private void initWidgets() {
        btnClose = (Button) findViewById(R.id.btnNoteDialogClose);
        btnSave = (Button) findViewById(R.id.btnNoteDialogSave);
        ivPicture = (ImageView) findViewById(R.id.ivNoteDialogPic);
        tvName = (TextView) findViewById(R.id.tvNoteDialogName);
        tvText = (TextView) findViewById(R.id.tvNoteDialogText);
        tvSaved = (TextView) findViewById(R.id.tvNoteDialogSaved);
        etText = (EditText) findViewById(R.id.etNoteDialogText);
        vs = (ViewSwitcher) findViewById(R.id.vsNote);
        vsSave = (ViewSwitcher) findViewById(R.id.vsNoteSave);
    }

    private void initFont() {
        Typeface fontRobotoLight = Typeface.createFromAsset(
                context.getAssets(), "Roboto-Light.ttf");
        Typeface fontRobotoRegular = Typeface.createFromAsset(
                context.getAssets(), "Roboto-Regular.ttf");

        tvName.setTypeface(fontRobotoLight);
        tvText.setTypeface(fontRobotoLight);
        tvSaved.setTypeface(fontRobotoLight);
        etText.setTypeface(fontRobotoLight);
        btnSave.setTypeface(fontRobotoRegular);
    }

    private void initPicture() {
        // The picture is looked up by file name in the app's private files folder.
        File filePath = context
                .getFileStreamPath(contact.getProfilePictureFileName());
        if (filePath.exists()) {
            Drawable imgProfile = Drawable.createFromPath(filePath.toString());
            // A file that exists but cannot be decoded into a Drawable is deleted, and the
            // ImageView keeps whatever the layout gave it.
            if (imgProfile != null)
                ivPicture.setImageDrawable(imgProfile);
            else
                filePath.delete();
        }
    }
}
