/*
 * Shows a card picture that can be dragged and pinch-resized inside the editor and keeps the
 * Picture's position and size in card coordinates. Touch events feed both a ScaleGestureDetector
 * and a drag state machine. While dragging, the view is clamped to the editor bounds and the other
 * editor children are disabled through the parent FrameLayoutEditor. Size changes, whether from
 * layout or from pinching, are written back to the Picture through onSizeChanged.
 */
package solveto.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.solveto.app.R;

import solveto.db.Picture;

public class ImageAreaView extends ImageView {
    private ScaleGestureDetector mScaleDetector;
    /**
     * This is the total scale since the first pinch and is kept between 0.1 and 10.
     */
    private float mScaleFactor = 1.f;
    private Mode mode;
    /**
     * width and heightEditor are the bounds used for clamping. offsetX and offsetY are replaced on
     * each touch down by the editor's position on screen.
     */
    private int width, heightEditor, offsetX, offsetY;
    /**
     * These stay null until the first pinch and then hold the size that every later scale is
     * measured from.
     */
    private Integer baseHeight, baseWidth;
    private Integer minWidth;
    private Picture picture;
    private Boolean enabled;
    private float ratioX;
    private float ratioY;
    private FrameLayoutEditor flEditor;

    public ImageAreaView(FrameLayoutEditor fl, Context c, Picture p, int offsetX, int offsetY, int width, int heightEditor, int minWidth) {
        super(c);

        this.picture = p;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.heightEditor = heightEditor;
        this.width = width;
        this.minWidth = minWidth;
        this.ratioX = fl.getRatioX();
        this.ratioY = fl.getRatioY();
        mScaleDetector = new ScaleGestureDetector(c, new ScaleListener());
        enabled = true;
        this.flEditor = fl;

        this.setBackgroundResource(R.drawable.test_select);
        this.setBackgroundResource(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ignore touches when disabled
        if (enabled) {
            // The scale detector sees every event, so a pinch can resize the view in the same
            // gesture that began as a drag.
            mScaleDetector.onTouchEvent(ev);

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Once a second finger is down, moves no longer reposition the view.
                    mode = Mode.ZOOM;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // disable other views
                    flEditor.disableOtherViews(this);
                    // Raw touch coordinates are on the screen, so the offsets are the editor's place there.
                    int[] onScreen = new int[2];
                    flEditor.getLocationOnScreen(onScreen);
                    offsetX = onScreen[0];
                    offsetY = onScreen[1];
                    mode = Mode.DRAG;
                    // Highlight
                    setBackgroundResource(R.drawable.test_select);
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (mode == Mode.DRAG) {
                        // The raw screen position is turned into editor coordinates and centred
                        // under the finger. For example, rawX 300, editor at screen x 50 and view
                        // width 100 give x = 300 - 50 - 50 = 200.
                        int x = (int) ev.getRawX() - offsetX - (this.getWidth() / 2);
                        int y = (int) ev.getRawY() - offsetY - (this.getHeight() / 2);

                        // Avoid going out of the layout
                        if (x < 0)
                            x = 0;
                        // For example, with width 240 the view would end at 300, so x becomes 240
                        // - 100 = 140.
                        if (this.getWidth() + x > width)
                            x = width - this.getWidth();
                        if (y < 0)
                            y = 0;
                        if (this.getHeight() + y > heightEditor)
                            y = heightEditor - this.getHeight();

                        // Now that we have the conditions for x,y, set
                        setPosition(this, x,
                                y);

                        // Editor pixels are scaled back to card units, so x 140 with ratioX 2
                        // stores 280.
                        picture.setX((int) (x * ratioX));
                        picture.setY((int) (y * ratioY));
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // enable all views
                    flEditor.enableAllViews();
                    // clean
                    this.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
        }
        // Events are always consumed, even when disabled, so the rest of each gesture keeps
        // arriving here.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Picture size follows the view on every size change, including changes caused by
        // pinching, converted with the same ratios as the position.
        this.picture.setWidth((int) (w * ratioX));
        this.picture.setHeight((int) (h * ratioY));
    }

    private void setPosition(View view, int left, int top) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
                .getLayoutParams();
        layoutParams.gravity = Gravity.NO_GRAVITY;
        layoutParams.setMargins(left, top, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void disableOnTouch() {
        this.enabled = false;
    }

    public void enableOnTouch() {
        this.enabled = true;
    }

    private enum Mode {
        DRAG, ZOOM
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Limit max/min ratio
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));

            if (baseHeight == null)
                baseHeight = getHeight();
            if (baseWidth == null)
                baseWidth = getWidth();

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            if (minWidth != null) {
                // A resize that would go below minWidth is skipped, but mScaleFactor keeps the new
                // value. For example, baseWidth 200 at factor 0.4 gives 80, which with minWidth
                // 100 leaves the size unchanged.
                if ((int) (baseWidth * mScaleFactor) >= minWidth) {
                    lp.width = (int) (baseWidth * mScaleFactor);
                    lp.height = (int) (baseHeight * mScaleFactor);
                    setLayoutParams(lp);
                    invalidate();
                }
            } else {
                lp.width = (int) (baseWidth * mScaleFactor);
                lp.height = (int) (baseHeight * mScaleFactor);
                setLayoutParams(lp);
                invalidate();
            }
            return true;
        }
    }

}
