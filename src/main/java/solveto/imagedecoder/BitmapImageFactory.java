/*
 * Decodes raw image bytes into a bitmap wrapper, trying the JJ2000 decoder first (type 5) and
 * falling back to Android's BitmapFactory (type 0); get returns null for null input or when both
 * decoders fail.
 */
package solveto.imagedecoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jj2000.JJ2000Frontend;

public final class BitmapImageFactory extends BitmapImage{
	public static BitmapImageFactory get(byte[] rawImageData) {
		BitmapImageFactory factory = null;

		if (rawImageData != null) {
			Bitmap decodedImage = JJ2000Frontend.decode(rawImageData);

			if (decodedImage != null) {
				factory = new BitmapImageFactory(5, decodedImage);
			} else {
				decodedImage = BitmapFactory.decodeByteArray(rawImageData, 0,
						rawImageData.length);
				if (decodedImage != null)
					factory = new BitmapImageFactory(0,
							decodedImage);
			}

		}

		return factory;
	}

	private BitmapImageFactory(int imageType, Bitmap decodedImage) {
		super(imageType, decodedImage);
	}
}
