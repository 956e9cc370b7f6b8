/*
 * Draws a dimming mask over the whole view except a frame rectangle, then a green 2dp outline
 * around that rectangle; nothing is drawn until setFrame gives the rectangle.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 掃描框: dims the camera preview outside the scan square and outlines the square.
 */
public class QRImageView extends View {
	private final Paint maskPaint = new Paint();
	private final Paint framePaint = new Paint();
	private Rect frame;

	public QRImageView(Context context) {
		this(context, null);
	}

	public QRImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(0x99000000);
		framePaint.setColor(Color.GREEN);
		framePaint.setStyle(Paint.Style.STROKE);
	}

	/** The square to draw, in this view's pixels. */
	public void setFrame(Rect rect, Context context) {
		// The rectangle is copied, so later changes to the caller's Rect don't move the frame.
		frame = new Rect(rect);
		framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame == null) return;
		int width = getWidth();
		int height = getHeight();
		// Four bands leave the frame clear: full-width strips above and below it, and side strips
		// only between its top and bottom so no corner is dimmed twice.
		canvas.drawRect(0, 0, width, frame.top, maskPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
		canvas.drawRect(0, frame.bottom, width, height, maskPaint);
		canvas.drawRect(frame, framePaint);
	}
}
