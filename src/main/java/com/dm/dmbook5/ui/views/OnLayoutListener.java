/*
 * Single-method callback with no arguments and no result.
 */
package com.dm.dmbook5.ui.views;

public interface OnLayoutListener{
	void onLayout();
}
