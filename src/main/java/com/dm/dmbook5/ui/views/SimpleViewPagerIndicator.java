/*
 * Draws one filled circle per adapter page in a horizontal row, centred inside the padding, and
 * measures itself from the dot count. Its state is the cached count and currentItem. setViewPager
 * and notifyDataSetChanged read both from the pager, while setCurrentItem changes only which dot
 * is highlighted.
 */
package com.dm.dmbook5.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound ViewPager, with the current page's dot highlighted.
 * The indicator does not listen to the pager itself (the pager has a single listener slot, which
 * its owner uses); the owner reports page changes through setCurrentItem and adapter changes
 * through notifyDataSetChanged.
 */
public class SimpleViewPagerIndicator extends View {

	/** Dot diameter and the gap between two dots, in dp. */
	private static final float DOT_SIZE_DP = 7;
	private static final float DOT_SPACE_DP = 6;

	private static final int COLOR_SELECTED = 0xFF555555;
	private static final int COLOR_NORMAL = 0xFFBBBBBB;

	private final Paint paint;
	/**
	 * Pixels, from the dp constants times the density; at density 2 the dots are 14 px wide with
	 * 12 px gaps.
	 */
	private final float dotSize;
	private final float dotSpace;

	private ViewPager viewPager;
	/**
	 * Cached page count; it is 0 with no pager or no adapter, and then nothing is drawn.
	 */
	private int count;
	private int currentItem;

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		dotSize = DOT_SIZE_DP * density;
		dotSpace = DOT_SPACE_DP * density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Binds the indicator to the pager and shows its current page count and position.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		notifyDataSetChanged();
	}

	/**
	 * Highlights the dot of the given page.
	 */
	public void setCurrentItem(int position) {
		// The position is not checked; one outside 0 to count - 1 leaves every dot unhighlighted.
		currentItem = position;
		invalidate();
	}

	/**
	 * Re-reads the page count and the current page from the pager, e.g. after a new adapter is set.
	 */
	public void notifyDataSetChanged() {
		int oldCount = count;
		count = 0;
		if (viewPager != null) {
			PagerAdapter adapter = viewPager.getAdapter();
			if (adapter != null) {
				count = adapter.getCount();
			}
			currentItem = viewPager.getCurrentItem();
		}
		// Only a new count changes the measured width, so layout is requested only then, while the
		// redraw always happens because the highlight may have moved.
		if (oldCount != count) {
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		if (count > 0) {
			// For example, 4 dots of 14 px with 12 px gaps give 4 * 14 + 3 * 12 = 92 px, rounded
			// up.
			width += (int) Math.ceil(count * dotSize + (count - 1) * dotSpace);
		}
		// The height is one dot even when there are no pages.
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(dotSize);
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		// resolveSize gives an exact parent size precedence and caps the size at an at-most limit.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 0) {
			return;
		}
		// The row is centred in the space left by the padding.
		float rowWidth = count * dotSize + (count - 1) * dotSpace;
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = dotSize / 2;
		// x is the first centre: a 200 px content width and a 92 px row leave 54 px on each side,
		// so the first centre lies at the left padding plus 54 + 7.
		float x = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
		float y = getPaddingTop() + contentHeight / 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentItem ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawCircle(x, y, radius, paint);
			// Centres are one dot plus one gap apart.
			x += dotSize + dotSpace;
		}
	}
}
