/*
 * Shows a group's name and note and lets the user edit and save the note. Two view switchers carry
 * the editing state: vs is advanced to start editing and stepped back after a save. vsSave holds
 * the save area, which is revealed when editing starts, advanced after a save and stepped back on
 * the next edit. Saving writes the note through the group DAO, hides the keyboard and shows the
 * new text. The name label's background takes the group's colour.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import me.solveto.app.R;

import solveto.db.DAOGroup;
import solveto.db.Group;

public class GroupNoteDialog extends Dialog{

	private EditText etText;
	private TextView tvName, tvText, tvSaved;
	private Button btnClose, btnSave;
	private ViewSwitcher vs;
	private ViewSwitcher vsSave;
	private Context context;
	private Group group;
	
	public GroupNoteDialog(Context context, Group g) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.group_note);
		this.context = context;
		this.group = g;
		initWidgets();
		initButtons();
		initFont();
		initView();
	}

	private void initView() {
		tvName.setText(group.getName());
		tvText.setText(group.getNote());
		etText.setText(group.getNote());	
		// A null or empty note opens straight into editing, with the save area made visible.
		if( group.getNote() == null || group.getNote().isEmpty() ) {
			vs.showNext();
			vsSave.setVisibility(View.VISIBLE);
		}
		createRadiusColor(tvName, group.getColor());
	}

	private void initButtons() {
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newNote = etText.getText().toString();
				DAOGroup dao = DAOGroup.getInstance(context);
				// The note is set on the Group object passed in before the DAO call, so whoever
				// holds that object sees the new text too.
				group.setNote(newNote);
				synchronized(dao) {
					dao.open();
					dao.updateNote(group);
					dao.close();
				}
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
				
				vsSave.showNext();
				
				tvText.setText(newNote);
				vs.showPrevious();
				
			}
		});
		tvText.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			vs.showNext();
			// vsSave is GONE only if nothing has shown it yet. Otherwise a save left it advanced,
			// and showPrevious brings back its earlier child.
			if( vsSave.getVisibility() == View.GONE)
				vsSave.setVisibility(View.VISIBLE);
			else
				vsSave.showPrevious();
			}
		});
	}

	private void initWidgets() {
		btnClose = (Button)findViewById(R.id.btnNoteDialogClose);
		btnSave = (Button)findViewById(R.id.btnNoteDialogSave);
		tvName = (TextView)findViewById(R.id.tvNoteDialogName);
		tvText = (TextView)findViewById(R.id.tvNoteDialogText);
		tvSaved = (TextView)findViewById(R.id.tvNoteDialogSaved);
		etText = (EditText)findViewById(R.id.etNoteDialogText);
		vs = (ViewSwitcher)findViewById(R.id.vsNote);
		vsSave = (ViewSwitcher)findViewById(R.id.vsNoteSave);
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		Typeface fontRobotoRegular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		tvName.setTypeface(fontRobotoLight);
		tvText.setTypeface(fontRobotoLight);
		tvSaved.setTypeface(fontRobotoLight);
		etText.setTypeface(fontRobotoLight);
		btnSave.setTypeface(fontRobotoRegular);
	}
	
	private void createRadiusColor(View view, int color) {
		// mutate gives this view its own drawable state, so the new colour does not spread to
		// other views sharing that background. The cast requires the background to be a
		// GradientDrawable.
		GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
		drawable.setColor(color);
	}
}
