package solveto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Bitmap helpers: scaling, rounded corners, rotation and saving as PNG.
 */
public class BitmapUtils {

	public static Bitmap resize(Bitmap bm, int width, int height) {
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}

	/**
	 * Writes the bitmap as a PNG; false when the file can't be written.
	 */
	public static boolean saveBitmapInFile(Bitmap bm, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean res = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return res;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A copy of the bitmap whose corners, of the given radius in pixels, are transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Drawable bitmapToDrawable(Context context, Bitmap bm) {
		return new BitmapDrawable(context.getResources(), bm);
	}

	/**
	 * A positive angle turns clockwise.
	 */
	public static Bitmap rotateBitmap(Bitmap src, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
}
