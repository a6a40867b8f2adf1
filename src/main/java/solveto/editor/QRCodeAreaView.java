/*
 * An image view that the user drags inside the editor frame with one finger and resizes with a
 * pinch, writing its position and width back to the QRCode model. Each touch goes first to the
 * scale detector, then through a switch on the action. A first finger disables the other editor
 * views, sets drag mode and shows the selection background. A second finger switches to zoom mode.
 * Lifting or cancelling re-enables the other views. All touch handling is skipped while the view
 * has been turned off through disableOnTouch.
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

import com.nineoldandroids.view.ViewHelper;

import me.solveto.app.R;

import solveto.db.QRCode;
import solveto.utils.ViewUtils;

/**
 * 
 * Custom view used for the QRCode in the editor. It allows to scale and to move
 * it.
 * 
 */
public class QRCodeAreaView extends ImageView {

	private QRCode qrCode;
	private FrameLayoutEditor flEditor;

	private Mode mode;

	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.f;

	/**
	 * Captured on the first pinch only, so every later scale factor applies to that starting size
	 * instead of compounding on the current one.
	 */
	private Integer baseWidth, baseHeight;
	/**
	 * Smallest layout width, in view pixels, that a pinch may shrink the view to.
	 */
	private Integer minWidth;

	private Boolean enabled;

	/**
	 * width and heightEditor bound the drag area; the offsets passed in are replaced on every
	 * ACTION_DOWN.
	 */
	private int offsetX, offsetY, heightEditor, width;

	/**
	 * Read once at construction; they turn view pixels into the coordinates stored in the QRCode.
	 */
	private float ratioX, ratioY;

	public QRCodeAreaView(FrameLayoutEditor fl, Context context, QRCode q, int x, int y, int w, int h, int min) {
		super(context);
		setId(ViewUtils.generateViewId());
		qrCode = q;
		offsetX = x;
		offsetY = y;
		heightEditor = h;
		width = w;
		minWidth = min;
		ratioX = fl.getRatioX();
		ratioY = fl.getRatioY();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		enabled = true;
		flEditor = fl;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (enabled) {
			// The detector sees every event, even in drag mode, so it can track a pinch that
			// starts mid-gesture.
			mScaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
		        flEditor.disableOtherViews(this);
				// Raw touch coordinates are on the screen, so the offsets are the editor's place there.
				int[] onScreen = new int[2];
				flEditor.getLocationOnScreen(onScreen);
				offsetX = onScreen[0];
				offsetY = onScreen[1];
				mode = Mode.DRAG;
				this.setBackgroundResource(R.drawable.test_select);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Move events stop repositioning the view from here until the next ACTION_DOWN
				// resets the mode to DRAG.
				mode = Mode.ZOOM;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				flEditor.enableAllViews();
				this.setBackgroundColor(Color.TRANSPARENT);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == Mode.DRAG) {
					// Centres the view under the finger, e.g. rawX 500, offsetX 100 and width 200
					// give x = 300.
					int x = (int) event.getRawX() - offsetX - getWidth() / 2;
					int y = (int) event.getRawY() - offsetY - getLayoutParams().height / 2;
					// An axis that would leave the editor keeps its current position, so the view
					// slides along the edge instead of leaving it.
					if ((x + getWidth()) > width || x < 0)
						x = (int) ViewHelper.getX(this);
					if (y + getHeight() > heightEditor || y < 0)
						y = (int) ViewHelper.getY(this);
					setPosition(this, x, y);
					// Stored coordinates are scaled, e.g. x 300 with ratioX 2.0 is saved as 600.
					qrCode.setX((int) (x * ratioX));
					qrCode.setY((int) (y * ratioY));
				}
				break;
			}
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private enum Mode {
		DRAG, ZOOM
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			// Clamps the running factor to the range 0.1 to 10.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
			if (baseHeight == null)
				baseHeight = getHeight();
			if (baseWidth == null)
				baseWidth = getWidth();

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			// E.g. base 200 and factor 0.4 give 80; with a minimum of 100 the resize is skipped,
			// though mScaleFactor keeps 0.4, so growing resumes from there.
			if (minWidth == null || (int) (baseWidth * mScaleFactor) >= minWidth) {
				lp.width = (int) (baseWidth * mScaleFactor);
				lp.height = (int) (baseHeight * mScaleFactor);
				// Only the width is stored; the height follows the fixed base aspect ratio.
				qrCode.setWidth((int) (lp.width * ratioX));
				setLayoutParams(lp);
				invalidate();
			}
			return true;
		}
	}

	/**
	 * Reuses the current layout params, so the size set by a pinch is kept.
	 */
	private void setPosition(View view, int x, int y) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		// No gravity makes the margins act as an absolute top-left offset within the FrameLayout.
		layoutParams.gravity = Gravity.NO_GRAVITY;
		layoutParams.setMargins(x, y, 0, 0);
		view.setLayoutParams(layoutParams);
	}

	public void disableOnTouch() {
		enabled = false;
	}

	public void enableOnTouch() {
		enabled = true;
	}
}
