/*
 * Abstract base for fragment activities, giving empty initWidgets and initActionBar hooks to
 * override and finishWithTransition, which closes with the left-to-right slide.
 */
package solveto.activities;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import me.solveto.app.R;

public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

	protected void initWidgets() {}

	/**
     * Initialize the actionBar
     */
	protected void initActionBar() {}

	protected void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}
}
