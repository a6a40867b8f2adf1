package solveto.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import solveto.facebook.FacebookPicture;
import solveto.utils.ImageLoaderUtils;
import solveto.utils.ViewUtils;

/**
 * Thumbnails of the user's Facebook photos; an item is its FacebookPicture.
 */
public class FacebookPicturesAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FacebookPicture> pictures;

	public FacebookPicturesAdapter(Context context, ArrayList<FacebookPicture> pictures) {
		this.context = context;
		this.pictures = pictures;
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(context);
			int size = ViewUtils.dpToPx(context, 100);
			iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoaderUtils.loadUriOnImageView(context, Uri.parse(pictures.get(position).getThumbnailUrl()), iv);
		return iv;
	}
}
