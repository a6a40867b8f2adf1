/*
 * Adds a contact picked from the contact list to one fixed group passed to the constructor, using
 * the group DAO, then shows a toast and closes. It mirrors the add-to-group dialog with the roles
 * swapped: there the contact is fixed and the group is picked.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import me.solveto.app.R;

import solveto.adapter.POPBookAdapter;
import solveto.db.ContactCard;
import solveto.db.DAOGroup;
import solveto.db.Group;

public class GroupContactAddDialog extends Dialog {

	private TextView tvTitle;
	private Button btnClose;
	private ListView lv;
	private Context context;
	private Group group;

	public GroupContactAddDialog(Context context, Group group) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_group_add_contact);
		this.context = context;
		this.group = group;
		initWidgets();
		initButtons();
		initFont();
		initList();
	}

	public void initList() {
		lv.setDividerHeight(0);
		lv.setAdapter( new POPBookAdapter(context) );
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DAOGroup dao = DAOGroup.getInstance(context);
				// The open, check, add and close steps all run while holding the lock of the DAO
				// instance, so other code that locks it cannot interleave.
				synchronized(dao) {
					dao.open();
					// Rows are cast to ContactCard, so the adapter must supply contact objects. An
					// existing membership is left as it is, yet the success toast still shows.
					if(!dao.isContactInGroup((ContactCard)lv.getItemAtPosition(position), group))
						dao.addContactToGroup((ContactCard)lv.getItemAtPosition(position), group);
					dao.close();
				}
				Toast.makeText(context, context.getString(R.string.contact_added_to_group),Toast.LENGTH_LONG).show();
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
	}

	private void initWidgets() {
		btnClose = (Button)findViewById(R.id.btnGroupAddDialogClose);
		tvTitle = (TextView)findViewById(R.id.tvGroupAddDialogTitle);
		lv = (ListView)findViewById(R.id.lvGroupAddDialog);
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		tvTitle.setTypeface(fontRobotoLight);
	}
	
}
