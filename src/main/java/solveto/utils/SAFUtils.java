package solveto.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Name and size of a document picked through the Storage Access Framework.
 */
public class SAFUtils {

	public static String getFileName(Uri uri, Context context) {
		String name = query(uri, context, OpenableColumns.DISPLAY_NAME);
		return name != null ? name : uri.getLastPathSegment();
	}

	/**
	 * The size in bytes, or 0 when the provider doesn't tell it.
	 */
	public static long getFileLength(Uri uri, Context context) {
		String size = query(uri, context, OpenableColumns.SIZE);
		return size != null ? Long.parseLong(size) : 0;
	}

	private static String query(Uri uri, Context context, String column) {
		String res = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0))
				res = cursor.getString(0);
			cursor.close();
		}
		return res;
	}
}
