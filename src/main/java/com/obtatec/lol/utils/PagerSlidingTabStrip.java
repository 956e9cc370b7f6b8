/*
 * Shows a row of equal-width text tabs, one per page of a bound ViewPager, and draws a coloured
 * bar under the selected one. setViewPager registers the strip's own page listener on the pager
 * and a data observer on its adapter; page selections restyle the tabs, adapter changes rebuild
 * them, and every pager event is passed on to the one delegate listener. Tab taps go the other
 * way, calling setCurrentItem on the pager, which then reports the selection back through the
 * listener.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 分頁標籤列: one tab per page of the bound ViewPager, titled from its adapter (with the adapter's
 * icon when it is an IconProvider). A tap selects the page; the selected tab is underlined.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** Adapters that give each page an icon. */
	public interface IconProvider {
		Drawable getPageIcon(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private ViewPager pager;
	private PagerAdapter adapter;
	private ViewPager.OnPageChangeListener delegate;
	private int selected = 0;
	private int textColor = Color.DKGRAY;
	private int selectedTextColor = Color.BLACK;
	private int textSize;
	private final int indicatorHeight;

	/**
	 * The strip keeps this listener on the pager, so a listener set with setOnPageChangeListener
	 * gets the pager's events through it.
	 */
	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegate != null) delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			select(position);
			if (delegate != null) delegate.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegate != null) delegate.onPageScrollStateChanged(state);
		}
	};

	/**
	 * Rebuilds the tabs when the adapter reports a change, such as a new page count or new titles.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildTabs();
		}
	};

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the container to the strip's width, so a few tabs share the
		// whole width instead of bunching at the start.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; this lets the indicator be drawn.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		float density = getResources().getDisplayMetrics().density;
		// Indicator height is 3dp and text size 14sp, both turned into pixels here.
		indicatorHeight = (int) (3 * density);
		textSize = (int) (14 * getResources().getDisplayMetrics().scaledDensity);
		indicatorPaint.setColor(Color.BLUE);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Binds the strip to pager, or clears it with null. Binding the same pager again only rebuilds
	 * the tabs.
	 */
	public void setViewPager(ViewPager viewPager) {
		// The old pager and adapter are unhooked first, so rebinding leaves no second listener or
		// observer behind.
		if (pager != null) pager.removeOnPageChangeListener(pageListener);
		if (adapter != null) adapter.unregisterDataSetObserver(dataObserver);
		pager = viewPager;
		// The adapter is read now; one set on the pager later is not seen until setViewPager is
		// called again.
		adapter = viewPager == null ? null : viewPager.getAdapter();
		if (pager != null) pager.addOnPageChangeListener(pageListener);
		if (adapter != null) adapter.registerDataSetObserver(dataObserver);
		if (tabsContainer.getParent() == null) {
			addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		buildTabs();
	}

	/** The one listener that receives the pager's events through the strip. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	public void setTextColor(int color) {
		textColor = color;
		updateTabs();
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
		updateTabs();
	}

	public void setIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	/** Text size in pixels. */
	public void setTextSize(int px) {
		textSize = px;
		updateTabs();
	}

	private void buildTabs() {
		tabsContainer.removeAllViews();
		if (pager == null || adapter == null) {
			invalidate();
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			tab.setPadding(padding, 0, padding, 0);
			if (adapter instanceof IconProvider) {
				Drawable icon = ((IconProvider) adapter).getPageIcon(i);
				tab.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// The pager's current page is clamped into the tab range: with 3 tabs and current item 5
		// the selection is 2; with no tabs it is 0, and onDraw then finds no tab to underline.
		selected = Math.min(pager.getCurrentItem(), Math.max(count - 1, 0));
		updateTabs();
	}

	private void select(int position) {
		selected = position;
		updateTabs();
	}

	private void updateTabs() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			// The cast holds because buildTabs adds only TextViews to the container.
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(i == selected ? selectedTextColor : textColor);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(selected);
		if (tab == null) return;
		int height = getHeight();
		// The bar runs from the selected tab's left edge to its right edge along the bottom of the
		// strip.
		canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, indicatorPaint);
	}
}
