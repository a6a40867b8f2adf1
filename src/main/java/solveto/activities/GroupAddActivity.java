/*
 * Collects a group name and a color picked from a spinner, and saves them as a new Group row
 * through the shared DAOGroup instance. onCreate must look up the widgets before the font, button
 * and spinner setup, because those steps use the fields that initWidgets fills. After a valid save
 * the activity returns RESULT_OK to its caller and closes with a left-to-right slide, the same
 * transition the Up button and the back key use.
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

public class GroupAddActivity extends SherlockActivity 
{
	/**
	 * Request code that callers can use when starting this screen for a result; RESULT_OK is the
	 * only result this class sets.
	 */
	public static final int REQUEST_CODE = 11;
	private EditText etName;
	private Spinner spinnerColors;
	private Button btnCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_add);

		// Runs first because every later init call dereferences etName, spinnerColors or
		// btnCreate.
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initSpinner();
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
	    			// Clears the field so that a name made only of spaces does not stay on screen;
	    			// for example "   " trims to an empty string and the field is reset to "".
	    			etName.setText("");
	    			Toast.makeText(GroupAddActivity.this, getString(R.string.group_add_need_name), Toast.LENGTH_LONG).show();
	    		}
	    		else
	    		{
	    			// Save the Group in the DB
	    			Group newGroup = new Group();
	    			newGroup.setName(grpName);
	    			// The adapter supplies Integer color values as its items, so the selected item
	    			// is cast straight to Integer and stored on the group.
	    			newGroup.setColor((Integer) spinnerColors.getSelectedItem());
	    			
	    			DAOGroup dao = DAOGroup.getInstance(GroupAddActivity.this);
	    			// Locks on the DAO singleton so that open, create and close run as one unit
	    			// against any other code that synchronizes on the same instance.
	    			synchronized (dao)
	    			{
	    				dao.open();
	    				dao.create(newGroup);
	    				dao.close();
	    			}
	 
	    			Toast.makeText(GroupAddActivity.this, getString(R.string.group_created), Toast.LENGTH_LONG).show();
	    			// Lets the starting activity, which may have passed REQUEST_CODE, know that a
	    			// group was added before this screen finishes.
	    			GroupAddActivity.this.setResult(RESULT_OK);
	    			GroupAddActivity.this.finish();
	    			GroupAddActivity.this.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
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
				GroupAddActivity.this.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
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
        SpannableString s = new SpannableString(getString(R.string.group_add_title));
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
		spinnerColors.setAdapter(new GroupColorSpinnerAdapter(this));
	}
}
