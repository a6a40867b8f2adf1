package solveto.text_watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import solveto.db.Area;

/**
 * Copies what is typed in one field onto the card's text and into its area.
 */
public class EditorTextWatcher implements TextWatcher {

    private TextView tvDst;
    private Area area;

    public EditorTextWatcher(TextView tv, Area area) {
        tvDst = tv;
        this.area = area;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        tvDst.setText(s);
        area.setData(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
