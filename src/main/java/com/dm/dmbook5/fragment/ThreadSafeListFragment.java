package com.dm.dmbook5.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * List counterpart of ThreadSafeFragment: uiHandler is set up in onCreate, queued messages are
 * dropped on pause, and a message that a handler keeps while paused is sent again on resume.
 */
public abstract class ThreadSafeListFragment extends SherlockListFragment {
	
	private ProgressDialog waitDialog;
	protected boolean isPaused;
	protected Handler uiHandler;
	private final ArrayList<Message> pausedMessages = new ArrayList<Message>();
	protected abstract void initHandler();	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(">>>>>", "class = " + getClass().getName());
		// Subclasses normally create uiHandler in initHandler. The fallback guarantees it is never
		// null after onCreate.
		if (uiHandler == null)
			initHandler();
		if (uiHandler == null)
			uiHandler = new Handler();
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public void onPause() {
		isPaused = true;
		if (uiHandler!=null)
			uiHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		isPaused = false;
		for (Message msg : pausedMessages)
			uiHandler.sendMessage(msg);
		pausedMessages.clear();
		super.onResume();
	}

	/**
	 * Keeps a message that the handler got while paused; onResume sends it again.
	 */
	protected boolean keepUntilResume(Message msg) {
		pausedMessages.add(Message.obtain(msg));
		return true;
	}
	
	/**
	 * Any earlier dialog is cancelled first, so at most one is shown.
	 */
	protected void showWaitDialog() {
		if (waitDialog != null) {
			waitDialog.cancel();
			waitDialog = null;
		}
		waitDialog = new ProgressDialog(getActivity());
		waitDialog.setIndeterminate(true);
		waitDialog.setMessage("Loading...");
		waitDialog.show();
	}
	
	protected void showWaitDialog(int textId) {
		if (waitDialog != null) {
			waitDialog.cancel();
			waitDialog = null;
		}
		waitDialog = new ProgressDialog(getActivity());
		waitDialog.setIndeterminate(true);
		waitDialog.setMessage(getText(textId));
		waitDialog.show();
	}
	
	protected void hideWaitDialog() {
		if (waitDialog != null) {
			waitDialog.cancel();
			waitDialog = null;
		}
	}	
	
}
