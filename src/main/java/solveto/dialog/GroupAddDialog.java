/*
 * Lets the user put one contact into a group picked from a list, or open the activity that creates
 * a new group. Tapping a row adds the membership through the group DAO unless it already exists,
 * shows a toast and closes. The contact is passed to the constructor and is only read when a row
 * is tapped.
 */
package solveto.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import me.solveto.app.R;

import solveto.activities.GroupAddActivity;
import solveto.adapter.GroupAdapter;
import solveto.db.ContactCard;
import solveto.db.DAOGroup;
import solveto.db.Group;

public class GroupAddDialog extends Dialog{
	
	private Button btnClose, btnCreate;
	private ListView lv;
	private TextView tvTitle;
	private Context context;
	private ContactCard contact;

	public GroupAddDialog(Context context, ContactCard contact) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_add_to_group);
		this.context = context;
		initWidgets();
		initButtons();
		initFont();
		initList();
		// Setting the contact after initList works because the row listener reads this field when
		// a row is clicked, not when the listener is attached.
		this.contact = contact;
	}

	public void initList() {
		lv.setDividerHeight(0);
		// Rows come from GroupAdapter, and each getItemAtPosition result is cast to Group, so the
		// adapter's items must be Group objects.
		lv.setAdapter( new GroupAdapter(context) );
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				DAOGroup dao = DAOGroup.getInstance(context);
				synchronized(dao) {
					dao.open();
					// Checking membership first keeps a repeated pick from adding the same pair
					// twice. The toast below appears whether or not anything was added.
					if(!dao.isContactInGroup(contact, (Group)lv.getItemAtPosition(position) ))
						dao.addContactToGroup(contact, (Group)lv.getItemAtPosition(position));
					dao.close();
				}
				Toast.makeText(context, context.getString(R.string.contact_added_to_group)	,Toast.LENGTH_LONG).show();
				dismiss();
			}
		});
	}

	private void initButtons() {
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The context must be an Activity or the cast fails; GroupAddActivity.REQUEST_CODE is
				// what the activity sees in onActivityResult. The dialog stays open.
				Intent intent = new Intent(context, GroupAddActivity.class);
				((Activity) context).startActivityForResult(intent, GroupAddActivity.REQUEST_CODE);
				((Activity) context).overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
	}

	private void initWidgets() {
		// btnClose and lv share their ids with the contact-list dialogs, but here they are looked
		// up in the dialog_add_to_group layout.
		btnClose = (Button)findViewById(R.id.btnGroupAddDialogClose);
		btnCreate = (Button)findViewById(R.id.btnDialogAddGroupAdd);
		tvTitle = (TextView)findViewById(R.id.tvGroupAddDialogTitle);
		lv = (ListView)findViewById(R.id.lvGroupAddDialog);
	}
	

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		tvTitle.setTypeface(fontRobotoLight);
		btnCreate.setTypeface(fontRobotoLight);
	}
}
