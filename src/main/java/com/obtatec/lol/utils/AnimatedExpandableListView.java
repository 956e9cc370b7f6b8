package com.obtatec.lol.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView whose groups open and close with their child rows fading in and out.
 */
public class AnimatedExpandableListView extends ExpandableListView {
	private static final int DURATION = 250;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Expands the group, then fades its child rows in. */
	public boolean expandGroupWithAnimation(final int groupPosition) {
		boolean expanded = expandGroup(groupPosition);
		post(new Runnable() {
			@Override
			public void run() {
				for (View child : childViews(groupPosition)) {
					AlphaAnimation fade = new AlphaAnimation(0f, 1f);
					fade.setDuration(DURATION);
					child.startAnimation(fade);
				}
			}
		});
		return expanded;
	}

	/** Fades the group's child rows out, then collapses it. */
	public boolean collapseGroupWithAnimation(final int groupPosition) {
		View[] children = childViews(groupPosition);
		if (children.length == 0) {
			return collapseGroup(groupPosition);
		}
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(DURATION);
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				collapseGroup(groupPosition);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		for (View child : children) {
			child.startAnimation(fade);
		}
		return true;
	}

	/** The child rows of the group that are on screen now. */
	private View[] childViews(int groupPosition) {
		if (getExpandableListAdapter() == null || !isGroupExpanded(groupPosition)) {
			return new View[0];
		}
		int count = getExpandableListAdapter().getChildrenCount(groupPosition);
		List<View> views = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int flat = getFlatListPosition(getPackedPositionForChild(groupPosition, i));
			View view = getChildAt(flat - getFirstVisiblePosition());
			if (view != null) views.add(view);
		}
		return views.toArray(new View[0]);
	}

	/**
	 * Adapter whose child rows come from getAnimatedChildView; each group has one child row unless
	 * getChildrenCount is overridden.
	 */
	public abstract static class AnimatedBaseAdapter extends BaseExpandableListAdapter {

		public abstract View getAnimatedChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		/** The view type of a group's child rows. */
		public int getChildType(int groupPosition) {
			return 0;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return getChildType(groupPosition);
		}

		@Override
		public int getChildTypeCount() {
			return 1;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			return getAnimatedChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}
	}
}
