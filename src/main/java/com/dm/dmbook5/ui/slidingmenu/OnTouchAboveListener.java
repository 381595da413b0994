/*
 * Single-method callback that receives an integer touch mode.
 */
package com.dm.dmbook5.ui.slidingmenu;

public interface OnTouchAboveListener {
	void onNewTouchAboveMode(int touchMode);
}
