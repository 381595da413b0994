/*
 * A single no-argument callback, onHide, for a host to invoke.
 */
package com.dm.dmbook5.fragment.interfaces;

public interface OnHideListener {
	
	void onHide();
	
}
