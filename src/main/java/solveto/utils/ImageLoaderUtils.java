package solveto.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows images through the shared image loader, which it sets up on first use.
 */
public class ImageLoaderUtils {

	public static void loadUriOnImageView(Context context, Uri uri, ImageView iv) {
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
		ImageLoader.getInstance().displayImage(uri.toString(), iv);
	}
}
