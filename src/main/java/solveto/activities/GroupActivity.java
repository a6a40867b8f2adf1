/*
 * Shows one group, with its name and contact count in the action bar and its contacts in a list.
 * The Group arrives as the "group" intent extra. Tapping a contact opens ContactCardActivity,
 * tvAddNote opens a note dialog, and the add button opens a dialog to add contacts. reload reads
 * the group and its contacts back from the database and rebuilds the title and list. It runs when
 * the add dialog is dismissed and when the activity restarts, and it finishes the screen if the
 * group no longer exists.
 */
package solveto.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import me.solveto.app.R;

import solveto.adapter.POPBookAdapter;
import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.DAOGroup;
import solveto.db.Group;
import solveto.dialog.GroupContactAddDialog;
import solveto.dialog.GroupNoteDialog;
import solveto.utils.TypefaceSpan;

public class GroupActivity extends SherlockActivity {
	public static final String EXTRA_GROUP = "group";
	/**
	 * Replaced on each reload by the copy read from the database; the previous copy's id selects
	 * it.
	 */
	private Group grp;
	private TextView tvAddNote;
	private Button btnAddContact;
	private ListView lv;
	private POPBookAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);
		// Must run first because every later init reads grp. The intent must carry a Group under
		// EXTRA_GROUP.
		getExtra();
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initList();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
		case (android.R.id.home):
			finish();
			overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	private void initList() {
		// A new adapter is built on each call, so a reload shows the freshly read contacts.
		listAdapter = new POPBookAdapter(this);
		listAdapter.setList(grp.getContacts());
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(GroupActivity.this, ContactCardActivity.class);
				// Passes the tapped ContactCard under "contact". Coming back triggers onRestart
				// and a reload.
				i.putExtra("contact", (ContactCard)listAdapter.getItem(position));
				startActivity(i);
				overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
	}

	private void initButtons() {
		tvAddNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupNoteDialog dialog = new GroupNoteDialog(GroupActivity.this, grp);
				dialog.show();
			}
		});
		btnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupContactAddDialog dialog = new GroupContactAddDialog(GroupActivity.this, grp);
				// Refreshes the list and count after the dialog closes, whether or not a contact
				// was added.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						reload();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Coming back from a contact, which may have been deleted or taken out of the group.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		reload();
	}

	private void reload() {
		DAOGroup dao = DAOGroup.getInstance(GroupActivity.this);
		// Open, query and close run while holding the DAO object's lock, so other code locking the
		// same instance can't close it mid-query.
		synchronized(dao) {
			dao.open();
			// Looked up by the id of the group shown so far; a null result is handled just below.
			grp = dao.getGroupWithId(grp.getId());
			dao.close();
		}
		// The group may have been deleted meanwhile, from the group dialog of a contact.
		if (grp == null) {
			finish();
			return;
		}
		DAOContactCard daoC = DAOContactCard.getInstance(GroupActivity.this);
		synchronized(daoC) {
			daoC.open();
			// Gives back the group with its contacts, which initSherlock and initList read next.
			grp = daoC.getContactsFromGroup(grp);
			daoC.close();
		}
		initSherlock();
		initList();
	}

	private void getExtra() {
		grp = (Group)getIntent().getExtras().get(EXTRA_GROUP);
	}

	private void initWidgets() {
		lv = (ListView)findViewById(R.id.lvGroupContacts);
		tvAddNote = (TextView)findViewById(R.id.tvGroupAddNote);
		btnAddContact = (Button)findViewById(R.id.btnGroupAddContact);
	}

	private void initSherlock() {
		SpannableString s;
		// A group with no contact list shows (0). For example, "Friends" with 3 contacts is titled
		// "Friends (3)".
		if(grp.getContacts()==null)
			s = new SpannableString(grp.getName()+" (0)");
		else
			s = new SpannableString(grp.getName()+" ("+grp.getContacts().size()+")");
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	private void initFont() {
		// Only the add-note text gets the light font.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
		tvAddNote.setTypeface(fontRobotoLight);
	}
}
