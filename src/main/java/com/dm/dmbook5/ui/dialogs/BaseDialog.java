/*
 * Keeps a retained dialog alive across a configuration change by clearing its dismiss message
 * before the base class tears the view down.
 */
package com.dm.dmbook5.ui.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Base of the registration dialogs. They are shown with setRetainInstance(true), so the same
 * instance outlives a configuration change and its dialog is shown again for the new activity.
 */
public class BaseDialog extends DialogFragment {

	@Override
	public void onDestroyView() {
		// When the view of a retained dialog is destroyed for a configuration change, the pending
		// dismiss message would otherwise close the dialog and remove the fragment for good.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		// The base class dismisses the dialog here, so the message must already be cleared by this
		// point.
		super.onDestroyView();
	}
}
