/*
 * A single no-argument callback, onShow, for a host to invoke.
 */
package com.dm.dmbook5.fragment.interfaces;

public interface OnShowListener {
	
	void onShow();
	
}
