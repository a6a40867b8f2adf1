/*
 * Edits an existing Group passed in the intent extra EXTRA_GROUP, reusing the add-group layout
 * with the button relabelled as apply. onCreate reads the extra before any widget setup because
 * initView fills the name field and spinner from that group. initSpinner must create the adapter
 * before initView asks it for the position of the group's color. A save writes the new name and
 * color into the same Group object, stores it with DAOGroup.update, then closes without setting a
 * result.
 */
package solveto.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import me.solveto.app.R;

import solveto.adapter.GroupColorSpinnerAdapter;
import solveto.db.DAOGroup;
import solveto.db.Group;
import solveto.utils.TypefaceSpan;

public class GroupEditActivity extends SherlockActivity 
{
	public static final String EXTRA_GROUP = "group";
	private EditText etName;
	private Spinner spinnerColors;
	private Button btnCreate;
	/**
	 * Group received from the intent; the click handler changes it in place and hands that same
	 * object to the DAO update.
	 */
	private Group group;
	/**
	 * Kept as a field so that initView can map the stored color value back to a spinner position.
	 */
	private GroupColorSpinnerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_add);

		getExtra();
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initSpinner();
		initView();
	}

	private void initView()
	{
		etName.setText(group.getName());
		// Preselects the spinner entry whose color matches the group's stored color, using the
		// adapter to find that value's index.
		spinnerColors.setSelection(adapter.getPosition(group.getColor()));
		
		// Reuses the add button with a different label, because the layout is shared with the add
		// screen.
		btnCreate.setText(getString(R.string.group_edit_apply));
	}

	private void getExtra() 
	{
		// The extra holds a Group object; it is read with the generic Bundle.get and cast back to
		// Group.
		group = (Group) getIntent().getExtras().get(EXTRA_GROUP);
	}

	private void initButtons()
	{
		btnCreate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Get the name of the group
				String grpName = etName.getText().toString().trim();

				// Name can't be empty
				if (grpName.isEmpty())
				{
					// Unlike the add screen, the field is not cleared, so a whitespace-only entry
					// stays where it was.
					Toast.makeText(GroupEditActivity.this, getString(R.string.group_add_need_name), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Edit group
					group.setName(grpName);
					// Same Integer cast as on the add screen, since the adapter's items are color
					// values.
					group.setColor((Integer) spinnerColors.getSelectedItem());
	    			
	    			DAOGroup dao = DAOGroup.getInstance(GroupEditActivity.this);
	    			// Synchronizing on the DAO singleton keeps open, update and close together
	    			// against other code that holds the same lock.
	    			synchronized (dao)
	    			{
	    				dao.open();
	    				dao.update(group);
	    				dao.close();
	    			}
	 
	    			Toast.makeText(GroupEditActivity.this, getString(R.string.group_edited), Toast.LENGTH_LONG).show();
	    			
	    			// No setResult call is made, so a caller waiting for a result gets the default
	    			// cancelled code.
	    			GroupEditActivity.this.finish();
	    			GroupEditActivity.this.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				GroupEditActivity.this.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
				ret = true;
				break;
			}
			default:
			{
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}

		return ret;
	}

	/**
	 * Action performed when the back button is pressed.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}

	private void initWidgets() 
	{
		etName = (EditText) findViewById(R.id.etGroupAddName);
		spinnerColors = (Spinner) findViewById(R.id.spinnerGroupAddColor);
		btnCreate = (Button) findViewById(R.id.btnGroupAdd);
	}

	private void initSherlock() 
	{
		SpannableString s = new SpannableString(getString(R.string.group_edit_title));
        s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	private void initFont()
	{
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"); 
		etName.setTypeface(fontRobotoLight);
		btnCreate.setTypeface(fontRobotoLight);
	}

	private void initSpinner()
	{
		adapter = new GroupColorSpinnerAdapter(this);
		spinnerColors.setAdapter(adapter);
	}
}
