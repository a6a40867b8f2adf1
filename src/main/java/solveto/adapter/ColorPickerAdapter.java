package solveto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import solveto.utils.ViewUtils;

/**
 * The palette of the colour picker: an item is its ARGB colour, shown as a swatch.
 */
public class ColorPickerAdapter extends BaseAdapter {
	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE,
			0xFFB71C1C, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF8BC34A, 0xFF2E7D32, 0xFF009688, 0xFF03A9F4,
			0xFF1E4FA3, 0xFF0D1B4C, 0xFF673AB7, 0xFFE91E63, 0xFF795548, 0xFFF2D16B, 0xFFA9C4EB };

	private Context context;

	public ColorPickerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return COLORS.length;
	}

	@Override
	public Object getItem(int position) {
		return COLORS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View swatch = convertView;
		if (swatch == null) {
			swatch = new View(context);
			int size = ViewUtils.dpToPx(context, 40);
			swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
		}
		swatch.setBackgroundColor(COLORS[position]);
		return swatch;
	}
}
