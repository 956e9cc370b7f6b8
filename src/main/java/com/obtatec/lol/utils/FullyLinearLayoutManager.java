package com.obtatec.lol.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 讓 RecyclerView 在 ScrollView 中以 wrap_content 顯示全部項目: measures every item, so a vertical
 * list is as tall as all its rows together, and tells the HeightListener each new total.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

	public interface HeightListener {
		void onHeightChanged(int height);
	}

	private HeightListener heightListener;
	private int lastHeight = -1;

	public FullyLinearLayoutManager(Context context) {
		super(context);
	}

	public void setHeightListener(HeightListener listener) {
		heightListener = listener;
	}

	@Override
	public boolean isAutoMeasureEnabled() {
		return false;
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int width = 0;
		int height = 0;
		// The rows on the screen are handed back to the recycler first, so it returns their
		// holders instead of making a second holder for a view that is still attached (a row whose
		// position changed with new data, such as the news footer).
		detachAndScrapAttachedViews(recycler);
		for (int i = 0; i < state.getItemCount(); i++) {
			View child = recycler.getViewForPosition(i);
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
			int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), lp.width);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					getPaddingTop() + getPaddingBottom(), lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (getOrientation() == VERTICAL) {
				height += childHeight;
				width = Math.max(width, childWidth);
			} else {
				width += childWidth;
				height = Math.max(height, childHeight);
			}
			recycler.recycleView(child);
		}
		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		if (widthMode == View.MeasureSpec.EXACTLY) width = widthSize;
		if (heightMode == View.MeasureSpec.EXACTLY) height = heightSize;
		setMeasuredDimension(width, height);
		if (height != lastHeight) {
			lastHeight = height;
			if (heightListener != null) heightListener.onHeightChanged(height);
		}
	}
}
