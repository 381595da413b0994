/*
 * A single no-argument callback, taken by ProfileListener.showFragmentEdit.
 */
package com.dm.dmbook5.fragment.interfaces;

public interface EditCallback {

	void onEdit();

}
