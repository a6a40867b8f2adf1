/*
 * Asks whether to delete one group. On yes, it deletes the group through the group DAO, can record
 * that the question need not be asked again, shows a toast and closes. Close and no dismiss with
 * no change. The layout and view ids are the same ones the contact-group removal dialog uses.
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

import solveto.db.DAOGroup;
import solveto.db.Group;

public class GroupDeleteDialog extends Dialog{

	private TextView tvQuestion;
	private Button btnYes, btnNo, btnClose;
	private CheckBox cbRemember;
	private Context context;
	private Group group;
	
	public GroupDeleteDialog(Context context, Group group) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_group_delete);
		this.group = group;
		this.context = context;
		initWidgets();
		initButtons();
		initFont();
		initView();
	}
	
	private void initView() {
		// The question is built by concatenation rather than formatting. For a group named Work it
		// reads: the question resource text, a space, Work, a space and a question mark.
		tvQuestion.setText( context.getString(R.string.group_delete_question) + " "  + group.getName() + " ?" );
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
				// The DAO is a shared instance, and holding its lock across open, delete and close
				// stops other code that locks it from running between those steps.
				synchronized(dao) {
					dao.open();
					dao.delete(group);
					dao.close();					
				}
				// Only a checked box writes the REMEMBER_DELETE_GROUP preference, and it only ever
				// writes true.
				if(cbRemember.isChecked()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("REMEMBER_DELETE_GROUP", true);
					editor.commit();		
				}				
				Toast.makeText(context, context.getString(R.string.group_deleted), Toast.LENGTH_LONG).show();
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
