package solveto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

import solveto.utils.Utils;

/**
 * Lists the colours a group can take; each item is an ARGB colour as an Integer, shown as a swatch.
 */
public class GroupColorSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;

    //Data set
    ArrayList<Integer> colors;

    public GroupColorSpinnerAdapter(Context context) {
        this.context = context;
        colors = new ArrayList<>();
        colors.add(Color.rgb(0x33, 0xB5, 0xE5));
        colors.add(Color.rgb(0x99, 0xCC, 0x00));
        colors.add(Color.rgb(0xFF, 0xBB, 0x33));
        colors.add(Color.rgb(0xFF, 0x44, 0x44));
        colors.add(Color.rgb(0xAA, 0x66, 0xCC));
        colors.add(Color.rgb(0x00, 0x99, 0x88));
        colors.add(Color.rgb(0x79, 0x55, 0x48));
        colors.add(Color.rgb(0x60, 0x7D, 0x8B));
    }

    /**
     * Used to get the position of a colour in the list, otherwise the first position
     *
     * @param color
     * @return
     */
    public int getPosition(int color) {
        int i = colors.indexOf(color);
        return i < 0 ? 0 : i;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int index) {
        return colors.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * This is the raw view when you tap a spinner and the list drops down
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * This is the normal view you see when the spinner is not tapped: a swatch of the colour
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new View(context);
            convertView.setMinimumHeight(Utils.dpToPixel(40, context));
        }
        convertView.setBackgroundColor(colors.get(position));
        return convertView;
    }
}
