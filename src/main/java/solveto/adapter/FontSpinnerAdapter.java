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

import solveto.db.Font;
import solveto.utils.ViewUtils;

/**
 * Lists a fixed set of bundled fonts; each entry names the asset files for its regular, italic and
 * bold faces.
 */
public class FontSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;

    //Data set
    ArrayList<Font> fonts;

    public FontSpinnerAdapter(Context context) {
        this.context = context;
        //Init and add the available fonts
        fonts = new ArrayList<>();
        addNewFont("Open Sans", "OpenSans-Regular.ttf", "OpenSans-Italic.ttf", "OpenSans-Bold.ttf");
        addNewFont("Roboto Light", "Roboto-Light.ttf", "Roboto-LightItalic.ttf", "Roboto-Regular.ttf");
        addNewFont("Cabin", "Cabin-Regular.otf", "Cabin-Italic.otf", "Cabin-Bold.otf");
        addNewFont("Dustimo Roman", "Dustismo_Roman.ttf", "Dustismo_Roman_Italic.ttf", "Dustismo_Roman_Bold.ttf");
        addNewFont("Aller", "Aller_Rg.ttf", "Aller_It.ttf", "Aller_Bd.ttf");
        addNewFont("Tall Film", "Tall Film.ttf", "Tall Film Oblique.ttf", "Tall Films Expanded.ttf");
    }

    private void addNewFont(String name, String fileName, String italicName, String boldName) {
        Font font = new Font();
        font.setName(name);
        font.setFileName(fileName);
        font.setItalicFontName(italicName);
        font.setBoldFontName(boldName);
        fonts.add(font);
    }

    /**
     * Used to get the font position in the fonts list if this font already exists,
     * otherwise the first position
     *
     * @param item
     * @return
     */
    public int getItemPosition(Font item) {
        for (int i = 0; i < fonts.size(); i++) {
            // Fonts are matched by display name only, so a Font whose file names differ but whose
            // name matches still maps to that row.
            if (fonts.get(i).getName().equals(item.getName())) {
                return i;
            }
        }
        //If we can't find the font in the list, fall back to the first one
        return 0;
    }


    @Override
    public int getCount() {
        return fonts.size();
    }

    @Override
    public Object getItem(int index) {
        return fonts.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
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
        // The result is discarded; this call has no effect on the row that is returned.
        super.getDropDownView(position, convertView, parent);
        if (convertView == null) {
            convertView = new TextView(context);
        }
        // The typeface is read from assets again for every row bound, so each row shows its name
        // in its own font.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fonts.get(position).getFileName());
        convertView.setPadding(ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10));
        ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        ((TextView) convertView).setTypeface(tf);
        ((TextView) convertView).setText(fonts.get(position).getName());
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
        // The closed spinner shows the selected font's name rendered in that same font.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fonts.get(position).getFileName());
        convertView.setPadding(ViewUtils.dpToPx(context, 10), 0, 0, ViewUtils.dpToPx(context, 10));
        ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        ((TextView) convertView).setTypeface(tf);
        ((TextView) convertView).setText(fonts.get(position).getName());
        return convertView;
    }
}
