package solveto.utils;

import android.content.Context;

/**
 * Helpers for the files of the app's private files directory.
 */
public class FileUtils {

	/**
	 * Renames a file of the files directory; false when there is none of that name.
	 */
	public static boolean renameFile(Context context, String from, String to) {
		return context.getFileStreamPath(from).renameTo(context.getFileStreamPath(to));
	}
}
