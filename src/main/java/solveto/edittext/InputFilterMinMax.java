package solveto.edittext;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting number is outside [min, max]; an empty field is allowed.
 */
public class InputFilterMinMax implements InputFilter {
	private int min, max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String res = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (res.isEmpty())
			return null;
		try {
			int value = Integer.parseInt(res);
			if (value >= min && value <= max)
				return null;
		} catch (NumberFormatException e) {
		}
		return "";
	}
}
