package solveto.utils;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View helpers: dp to pixels, and ids for the views made in code.
 */
public class ViewUtils {
	/**
	 * Ids given out from 1 up, below the 0x7F000000 range of the ids in R.
	 */
	private static final AtomicInteger nextViewId = new AtomicInteger(1);

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int generateViewId() {
		return nextViewId.getAndIncrement();
	}
}
