/*
 * A text view that the user drags inside the editor frame, writing its position back to its Area
 * scaled by the editor's current ratios. A first finger disables the other editor views, clears
 * the area's alignment and shows the selection background. A second finger sets zoom mode, which
 * only stops the dragging. Lifting or cancelling re-enables the other views.
 */
package solveto.editor;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import me.solveto.app.R;

import solveto.db.Area;

/**
 * 
 * Custom view used for the areas in the editor. It allows to move it.
 * 
 */
public class TextAreaView extends TextView {

	private Area area;
	private FrameLayoutEditor flEditor;

	/**
	 * width and height bound the drag area; the offsets are replaced on every ACTION_DOWN.
	 */
	private int offsetX, offsetY, height, width;

	private Mode mode;
	private Boolean enabled;

	public TextAreaView(FrameLayoutEditor fl, Context context, Area a, int x, int y, int w, int h) {
		super(context);
		area = a;
		offsetX = x;
		offsetY = y;
		height = h;
		width = w;
		enabled = true;
		flEditor = fl;
		this.setBackgroundResource(R.drawable.test_select);
		// The background ends up cleared, so the view only shows the selection while touched.
		this.setBackgroundResource(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (enabled) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				Log.i("SolveTo", "DOWN");
		        flEditor.disableOtherViews(this);
				// Raw touch coordinates are on the screen, so the offsets are the editor's place there.
				int[] onScreen = new int[2];
				flEditor.getLocationOnScreen(onScreen);
				offsetX = onScreen[0];
				offsetY = onScreen[1];
				// Dropping the alignment lets the explicit coordinates set below decide the
				// placement.
				area.setAlign(Area.Align.NONE);
				mode = Mode.DRAG;
				this.setBackgroundResource(R.drawable.test_select);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = Mode.ZOOM;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				flEditor.enableAllViews();
				this.setBackgroundColor(Color.TRANSPARENT);
				break;
			case MotionEvent.ACTION_MOVE:
				Log.i("SolveTo", "MOVE");
				if (mode == Mode.DRAG) {
					int x = (int) event.getRawX() - offsetX - getWidth() / 2;
					int y = (int) (event.getRawY() - offsetY - getHeight() / 2);
					Log.i("SolveTo", x + "," + y);
					// An axis that would leave the editor keeps its current position.
					if ((x + getWidth()) > width || x < 0)
						x = (int) ViewHelper.getX(this);
					if (y + getHeight() > height || y < 0)
						y = (int) ViewHelper.getY(this);
					setPosition(this, x, y);
					// The ratios are read on each move, unlike the QR code view, so a change in
					// the editor's ratios takes effect at once.
					area.setX((int) (x * flEditor.getRatioX()));
					area.setY((int) (y * flEditor.getRatioY()));
				}
				break;
			}
		}
		return true;
	}

	private enum Mode {
		DRAG, ZOOM
	}

	private void setPosition(View view, int x, int y) {
		// Fresh WRAP_CONTENT params replace any earlier size on every move.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParams.gravity = Gravity.NO_GRAVITY;
		layoutParams.setMargins(x, y, 0, 0);
		view.setLayoutParams(layoutParams);
	}

	public Area getArea() {
		return area;
	}
	
	/**
	 * Reports the current touch flag that the enable and disable methods set.
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	public void disableOnTouch() {
		enabled = false;
	}

	public void enableOnTouch() {
		enabled = true;
	}
}
