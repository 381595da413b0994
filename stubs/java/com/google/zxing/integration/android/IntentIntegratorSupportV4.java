// Stand-in for zxing's IntentIntegratorSupportV4 (not in android-integration 3.3.0), written for
// this project's callers only: an IntentIntegrator that starts the scanner from a support-v4
// Fragment so the result comes back to that fragment's onActivityResult.
package com.google.zxing.integration.android;

import android.content.Intent;
import android.support.v4.app.Fragment;

public final class IntentIntegratorSupportV4 extends IntentIntegrator {

	private final Fragment fragment;

	public IntentIntegratorSupportV4(Fragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
	}

	@Override
	protected void startActivityForResult(Intent intent, int code) {
		fragment.startActivityForResult(intent, code);
	}
}
