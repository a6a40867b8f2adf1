/*
 * Asks whether to take one contact out of one group. On yes, it removes that membership through
 * the group DAO, can save a preference so the question is skipped later, shows a toast and closes.
 * It reuses the group-delete layout and its view ids, and fills the question with the contact and
 * group names. Close and no both dismiss without touching the database.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import me.solveto.app.R;

import solveto.db.ContactCard;
import solveto.db.DAOGroup;
import solveto.db.Group;

public class ContactDeleteGroupDialog extends Dialog{

	private TextView tvQuestion;
	private Button btnYes, btnNo, btnClose;
	private CheckBox cbRemember;
	private Context context;
	private Group group;
	private ContactCard contact;
	
	public ContactDeleteGroupDialog(Context context, Group group, ContactCard contact) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_group_delete);
		this.group = group;
		this.context = context;
		this.contact = contact;
		initWidgets();
		initButtons();
		initFont();
		initView();
	}
	
	private void initView() {
		// The format resource receives the contact name as its first argument and the group name
		// as its second, so its placeholders must follow that order.
		tvQuestion.setText( String.format(context.getString(R.string.contact_delete_group), contact.getName(), group.getName()) );
	}

	private void initButtons() {
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DAOGroup dao = DAOGroup.getInstance(context);
				// Locking on the shared DAO instance keeps open, delete and close from
				// interleaving with any other code that locks the same object.
				synchronized(dao) {
					dao.open();
					dao.deleteContactGroup(group, contact);
					dao.close();					
				}
				// The flag is only ever written as true here; leaving the box unchecked does not
				// clear an earlier true value.
				if(cbRemember.isChecked()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("REMEMBER_DELETE_CONTACT_GROUP", true);
					editor.commit();		
				}				
				Toast.makeText(context, context.getString(R.string.contact_deleted_group), Toast.LENGTH_LONG).show();
				dismiss();
			}
		});
	}

	private void initWidgets() {
		btnClose = (Button)findViewById(R.id.btnGroupDeleteDialogClose);
		tvQuestion = (TextView)findViewById(R.id.tvGroupDeleteDialogQuestion);
		btnYes = (Button)findViewById(R.id.btnGroupDeleteDialogYes);
		btnNo = (Button)findViewById(R.id.btnGroupDeleteDialogNo);
		cbRemember = (CheckBox)findViewById(R.id.cbGroupDeleteDialogRemember);
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		tvQuestion.setTypeface(fontRobotoLight);
		btnYes.setTypeface(fontRobotoLight);
		btnNo.setTypeface(fontRobotoLight);
		cbRemember.setTypeface(fontRobotoLight);
	}
	
}
