package solveto.imagedecoder;

import android.graphics.Bitmap;

/**
 * A decoded picture and the decoder that gave it (5: JPEG 2000 by JJ2000, 0: BitmapFactory).
 */
public class BitmapImage {
	protected int imageType;
	protected Bitmap image;

	public BitmapImage(int imageType, Bitmap image) {
		this.imageType = imageType;
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}
}
