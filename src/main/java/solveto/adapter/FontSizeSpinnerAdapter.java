package solveto.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import solveto.utils.ViewUtils;

/**
 * This class is used to populate the fontsize spinners
 */
public class FontSizeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private Typeface fontRobotoLight;

    //Data set
    ArrayList<Integer> sizes;

    /**
     * Initialize the context and the different sizes of the spinner
     *
     * @param context
     * @param initialSize
     */
    public FontSizeSpinnerAdapter(Context context, int initialSize) {
        this.context = context;
        //Init and add the initial size followed by the default sizes
        sizes = new ArrayList<>();
        // The initial size always sits at position 0, so it can duplicate one of the default sizes
        // listed after it.
        sizes.add(initialSize);
        sizes.add(32);
        sizes.add(36);
        sizes.add(40);
        sizes.add(48);
        sizes.add(60);
        sizes.add(72);
        sizes.add(88);
        sizes.add(165);
        sizes.add(187);

        // Loaded once here and shared by every row, so getView and getDropDownView never read the
        // asset again.
        fontRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
    }

    @Override
    public int getCount() {
        return sizes.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns a boxed Integer; callers must cast it back to a size.
        return sizes.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so no size can be told apart by id.
        return 0;
    }

    /**
     * Used to get the size position in the sizes list if this size already exists
     * or add to the list
     *
     * @param item
     * @return
     */
    public int getItemPosition(int item) {
        for (int i = 0; i < sizes.size(); i++) {
            // Compares unboxed values, since sizes holds Integer objects and item is an int, so
            // any equal size matches, not only the same instance.
            if (sizes.get(i) == item) {
                return i;
            }
        }
        //If we can't find the size in the list, we add it
        sizes.add(item);
        //The added size is the last element
        return sizes.size() - 1;
    }

    /**
     * This is the raw view when you tap a spinner and the list drops down
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new TextView(context);
        }
        // Every property is set on each call, because a recycled convertView still carries the
        // values of the row it last showed.
        convertView.setPadding(ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10));
        ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        ((TextView) convertView).setText("" + String.valueOf(sizes.get(position)));
        ((TextView) convertView).setTypeface(fontRobotoLight);
        return convertView;
    }

    /**
     * This is the normal view you see when the spinner is not tapped and has an actual value
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new TextView(context);
        }
        // The closed spinner uses left and bottom padding only, unlike the dropdown rows, which
        // are padded on all four sides.
        convertView.setPadding(ViewUtils.dpToPx(context, 10), 0, 0, ViewUtils.dpToPx(context, 10));
        ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        ((TextView) convertView).setText("" + String.valueOf(sizes.get(position)));
        ((TextView) convertView).setTypeface(fontRobotoLight);
        return convertView;
    }
}
