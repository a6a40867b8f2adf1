/*
 * Lists contacts and marks the one the user taps as a favorite, saving it through the contact-card
 * DAO and closing after a single pick. It shares its layout and view ids with the dialog that adds
 * contacts to a group. The close button dismisses with no change.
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

import me.solveto.app.R;

import solveto.adapter.POPBookAdapter;
import solveto.db.ContactCard;
import solveto.db.DAOContactCard;

public class FavoriteAddDialog extends Dialog {

	private TextView tvTitle;
	private Button btnClose;
	private ListView lv;
	private Context context;

	public FavoriteAddDialog(Context context) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_group_add_contact);
		this.context = context;
		initWidgets();
		initButtons();
		initFont();
		initList();
	}

	/**
	 * This method is public and is called from the constructor. Calling it again installs a fresh
	 * adapter and replaces the click listener.
	 */
	public void initList() {
		lv.setDividerHeight(0);
		lv.setAdapter( new POPBookAdapter(context) );
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContactCard contact = (ContactCard)lv.getItemAtPosition(position);
				// The flag is set on the list's own item object, and that same object is then
				// passed to updateFavorite. A contact that is already a favorite is written again.
				contact.setFavorite(true);
				DAOContactCard daoC = DAOContactCard.getInstance(context);
				synchronized(daoC) {
					daoC.open();
					daoC.updateFavorite(contact);
					daoC.close();
				}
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
