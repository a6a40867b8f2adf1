/*
 * Offers the user a choice of when the create-account prompt may come back, records that choice in
 * the default shared preferences and then closes. Each of the three choice buttons sets
 * SHOW_CREATE_ACCOUNT to false. The two timed buttons also store a future moment under
 * SHOW_CREATE_ACCOUNT_DATE, while the never button deletes that key. The close button dismisses
 * without writing anything. Widgets must be looked up before listeners or fonts are attached, so
 * the constructor calls the init steps in that order.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

import me.solveto.app.R;

public class CloseCreateAccountDialog extends Dialog {

	private Button btnClose, btnDays, btnWeeks, btnNever;
	private Context context;

	public CloseCreateAccountDialog(Context context) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_close_create_account);
		this.context = context;
		initWidgets();
		initButtons();
		initFont();
	}

	private void initButtons() {
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnDays.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calendar.add carries over into month and year, so adding three days to day 30 of
				// a 31-day month gives day 2 of the next month. The value saved is that moment in
				// epoch milliseconds.
				Calendar cal = Calendar.getInstance();
				cal.setTime( new Date(System.currentTimeMillis()) );
				cal.add(Calendar.DAY_OF_MONTH, 3);
				Date futureDate = cal.getTime();
				saveShowDate(futureDate);
				setShowCreate();
				dismiss();
			}
		});
		btnWeeks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime( new Date(System.currentTimeMillis()) );
				cal.add(Calendar.DAY_OF_MONTH, 7);
				Date futureDate = cal.getTime();
				saveShowDate(futureDate);
				setShowCreate();
				dismiss();				
			}
		});
		btnNever.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removing the date key leaves only the false flag, whereas the timed buttons
				// leave both keys set.
				setShowCreate();	
				removeShowDate();
				dismiss();
			}
		});
	}

	private void initWidgets() {
		btnClose = (Button)findViewById(R.id.btnDialogCloseAccountClose);
		btnDays = (Button)findViewById(R.id.btnDialogCloseAccountDays);
		btnWeeks = (Button)findViewById(R.id.btnDialogCloseAccountWeeks);
		btnNever = (Button)findViewById(R.id.btnDialogCloseAccountNever);
	}

	private void setShowCreate() {
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sh.edit();
		editor.putBoolean("SHOW_CREATE_ACCOUNT", false);
		// commit writes synchronously before the listener goes on to dismiss, and its boolean
		// result is not checked.
		editor.commit();
	}
	
	private void saveShowDate(Date date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("SHOW_CREATE_ACCOUNT_DATE", date.getTime());
		editor.commit();
	}	
	
	private void removeShowDate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("SHOW_CREATE_ACCOUNT_DATE");
		editor.commit();
	}	
	
	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		btnDays.setTypeface(fontRobotoLight);
		btnWeeks.setTypeface(fontRobotoLight);
		btnNever.setTypeface(fontRobotoLight);
	}

}
