/*
 * Marks a TextView as the selected field while it has focus by drawing the selection background
 * and raising it above its siblings. When focus leaves, the background becomes transparent.
 */
package solveto.editor;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import me.solveto.app.R;

/**
 * Highlights a TextView while it has focus.
 */
public class FocusChandeEditor implements View.OnFocusChangeListener {
    private TextView tv;

    public FocusChandeEditor(TextView tv) {
        this.tv = tv;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Bringing the view to the front keeps the focused field drawn above overlapping views
            // in the same parent.
            tv.bringToFront();
            tv.setBackgroundResource(R.drawable.test_select);
        } else
            tv.setBackgroundColor(Color.TRANSPARENT);
    }
}
