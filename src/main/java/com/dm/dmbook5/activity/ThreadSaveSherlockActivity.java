/*
 * Abstract base for SherlockActivity screens that tracks whether the screen is paused and holds a
 * UI Handler. Before super.onCreate, subclasses create the handler in initHandler; a plain Handler
 * is used if they leave it null. Pausing drops all pending handler work and deactivates
 * DisconnectNotifier; resuming clears the flag and activates the notifier for this screen.
 */
package com.dm.dmbook5.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.dm.dmbook5.utils.DisconnectNotifier;

public abstract class ThreadSaveSherlockActivity extends SherlockActivity {

    protected boolean isPaused;
    protected Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(">>>>>", "frag = " + getClass().getName());
        if (uiHandler == null) {
            initHandler();
        }
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        super.onCreate(savedInstanceState);
    }

    protected abstract void initHandler();

    @Override
    protected void onPause() {
        isPaused = true;
        if (uiHandler != null) {
            // A null token removes every pending callback and message.
            uiHandler.removeCallbacksAndMessages(null);
        }
        DisconnectNotifier.getInstance().deActivate();
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        DisconnectNotifier.getInstance().activate(this);
        super.onResume();
    }
}
