/*
 * Shows an image that is first fitted and centred in a screen area, then zoomed by pinch between
 * that fitted scale and maxZoom times it, and dragged with one finger. Every change goes through
 * the one Matrix, and applyMatrix pulls the image back so it leaves no gap inside the area and is
 * centred on any axis where it is smaller, then tells the OutScreenListener when overflow starts
 * or stops. Call setScreen_W and setScreen_H, then init, after the drawable is set; without a
 * screen size the matrix is used unclamped.
 */
package com.obtatec.lol.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可縮放拖曳的圖片: pinch to zoom (up to the given factor), drag while zoomed, always kept within
 * the screen area set by setScreen_W / setScreen_H. The OutScreenListener hears true once the
 * zoomed image reaches past that area and false when it fits again.
 */
public class DragImageView extends ImageView {

	public interface OutScreenListener {
		void onOutScreen(boolean outOf);
	}

	public interface ScaleCoefficientListener {
	}

	private int screenW;
	private int screenH;
	private float maxScale = 3f;
	private float baseScale = 1f;
	private float lastX, lastY;
	private boolean outOfScreen = false;
	private final Matrix matrix = new Matrix();
	private OutScreenListener outScreenListener;
	private ScaleCoefficientListener scaleCoefficientListener;
	private final ScaleGestureDetector scaleDetector;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is what lets setImageMatrix place the drawable.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = currentScale();
				float factor = detector.getScaleFactor();
				// Clamps the new scale, then applies only its ratio to the current one around the
				// fingers' focus. Example: baseScale 0.5, maxScale 3, current 1.2 and factor 1.5
				// give 1.8, clamped to 1.5, so the matrix is scaled by 1.25.
				float target = Math.max(baseScale, Math.min(baseScale * maxScale, current * factor));
				matrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setScreen_W(int width) {
		screenW = width;
	}

	public void setScreen_H(int height) {
		screenH = height;
	}

	/**
	 * Fits the current image into the screen area, centred; maxZoom is how far it may be zoomed
	 * beyond that.
	 */
	public void init(Activity activity, int maxZoom) {
		// A maxZoom below 1 becomes 1, so the image can't be zoomed past its fitted size.
		maxScale = Math.max(1, maxZoom);
		Drawable drawable = getDrawable();
		int w = screenW > 0 ? screenW : activity.getWindow().getDecorView().getWidth();
		int h = screenH > 0 ? screenH : activity.getWindow().getDecorView().getHeight();
		matrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && w > 0 && h > 0) {
			// Example: a 1000x500 drawable in a 500x500 area gives baseScale 0.5, a 500x250 image,
			// and a shift of (0, 125) to centre it.
			baseScale = Math.min((float) w / drawable.getIntrinsicWidth(), (float) h / drawable.getIntrinsicHeight());
			matrix.postScale(baseScale, baseScale);
			matrix.postTranslate((w - drawable.getIntrinsicWidth() * baseScale) / 2f,
					(h - drawable.getIntrinsicHeight() * baseScale) / 2f);
		} else {
			baseScale = 1f;
		}
		applyMatrix();
	}

	public void setup(Activity activity, int maxZoom) {
		init(activity, maxZoom);
	}

	public void setOutScreenListener(OutScreenListener listener) {
		outScreenListener = listener;
	}

	public void setScaleCoefficientListener(ScaleCoefficientListener listener) {
		scaleCoefficientListener = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging is skipped during a pinch or with several fingers, but the last point
				// is still updated so the next drag step doesn't jump.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					applyMatrix();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When one of the first two fingers lifts, the last point moves to the other one,
				// so dragging continues from the finger that stays.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(keep);
				lastY = event.getY(keep);
				break;
			default:
				break;
		}
		return true;
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Only equal x and y scales and translations are applied, so the x scale is the zoom.
		return values[Matrix.MSCALE_X];
	}

	/** Keeps the image inside the screen area, then reports whether it reaches past it. */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null && screenW > 0 && screenH > 0) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(rect);
			// Where the image fits on an axis it is centred; where it is larger it is shifted just
			// enough to close a gap. Example: width 1000 at left 20 in a 500-wide area gives dx =
			// -20.
			float dx = rect.width() <= screenW ? (screenW - rect.width()) / 2f - rect.left
					: Math.min(0, -rect.left) + Math.max(0, screenW - rect.right);
			float dy = rect.height() <= screenH ? (screenH - rect.height()) / 2f - rect.top
					: Math.min(0, -rect.top) + Math.max(0, screenH - rect.bottom);
			matrix.postTranslate(dx, dy);
			// The one-pixel margin keeps rounding at the fitted scale from counting as overflow.
			boolean out = rect.width() > screenW + 1 || rect.height() > screenH + 1;
			if (out != outOfScreen) {
				outOfScreen = out;
				if (outScreenListener != null) outScreenListener.onOutScreen(out);
			}
		}
		setImageMatrix(matrix);
	}
}
