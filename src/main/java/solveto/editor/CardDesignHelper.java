package solveto.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import solveto.db.Area;

/**
 * Converts Area coordinates, which are in card units, into editor pixels by dividing by the
 * ratios. For example, with ratioX 2, x 300 becomes a 150 px margin.
 */
public class CardDesignHelper {

    /***
     * Helper to set parameters to a TextView from an Area to use in the Editor
     *
     * @param c            Context
     * @param tv           TextView
     * @param area         The Area which define the TextAreaView
     * @param data         The String that will appear inside the TextAreaView
     * @param hint         The hint that will appear in case of no data inside the
     *                     TextAreaView
     * @param ratioX       Ratio between the area's coordinates and the editor's (wide)
     * @param ratioY       Ratio between the area's coordinates and the editor's (height)
     * @param flEditorWidth The width of the editor (unused)
     */
    public static final void initTextViewFromArea(Context c, TextAreaView tv, Area area, String data,
                                                  String hint, float ratioX, float ratioY, int flEditorWidth) {
        Typeface tf = Typeface.createFromAsset(c.getAssets(), area.getSubFont());
        tv.setTypeface(tf);
        // The size is given in raw pixels so that it scales by ratioY the same way the positions
        // do. Any density scaling would throw that off.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, area.getSize()/ratioY);
        tv.setTextColor(Color.parseColor(area.getColor()));
        tv.setHint(hint);
        tv.setSingleLine();
        if (data != null && !data.isEmpty()) {
            tv.setText(data);
        }
        // A null align is treated as left-aligned.
        if (area.getAlign() != null && area.getAlign() == Area.Align.CENTER) {
            setPosition(tv, ((int) (area.getX() / ratioX)), (int) (area.getY() / ratioY), true);
        } else
            setPosition(tv, ((int) (area.getX() / ratioX)), (int) (area.getY() / ratioY), false);
    }

    /***
     * Helper to set a view's position inside a layout
     *
     * @param view   View to set
     * @param left   Top left x coordinate
     * @param top    Top left y coordinate
     * @param center The view should be at left or center
     */
    public static final void setPosition(View view, int left, int top, Boolean center) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // When centred, gravity positions the view horizontally, so the x value is dropped and
        // only the top margin counts.
        if (center) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            left = 0;
        } else {
            layoutParams.gravity = Gravity.NO_GRAVITY;
        }
        layoutParams.setMargins(left, top, 0, 0);
        view.setLayoutParams(layoutParams);
    }
}
