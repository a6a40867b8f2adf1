/*
 * Delegates decoding to BitmapImageFactory.get, so it may return null.
 */
package solveto.imagedecoder;

public final class ImageDecoder {

    public static BitmapImage decodeImage(byte[] rawImageData) {
        return BitmapImageFactory.get(rawImageData);
    }
}
