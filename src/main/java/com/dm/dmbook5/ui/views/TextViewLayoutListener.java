/*
 * Extends TextView so that a single listener, held in onLayoutListener, is called after every
 * layout pass the view runs. setOnLayoutListener replaces or clears that listener, and onLayout
 * calls it only after the superclass has placed the text.
 */
package com.dm.dmbook5.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that tells an OnLayoutListener when a layout pass has finished, so values that need a
 * laid out view, such as getLineCount(), can be read at that point.
 */
public class TextViewLayoutListener extends TextView {

	private OnLayoutListener onLayoutListener;

	public TextViewLayoutListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param onLayoutListener called after every layout pass; null stops the calls
	 */
	public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
		this.onLayoutListener = onLayoutListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The super call comes first, so the line count and layout that the listener reads are
		// already up to date.
		super.onLayout(changed, left, top, right, bottom);
		// A local copy, because the listener may replace or clear itself while it is called.
		OnLayoutListener listener = onLayoutListener;
		if (listener != null) {
			listener.onLayout();
		}
	}
}
