package com.dm.dmbook5.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import com.dm.dmbook5.utils.DisconnectNotifier;

/**
 * Base activity that tracks pause state and owns a UI Handler whose pending work is dropped on
 * pause; a message that a handler keeps while paused is sent again on resume.
 */
public abstract class ThreadSaveActivity extends Activity {

    protected boolean isPaused;
    protected Handler uiHandler;
    private final ArrayList<Message> pausedMessages = new ArrayList<Message>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(">>>>>", "frag = " + getClass().getName());
        // Subclasses may supply a handler in initHandler. Otherwise a default Handler is created
        // before super.onCreate runs.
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
    protected void onResume() {
        Log.e(">>>>>", "actv = " + getClass().getName());
        isPaused = false;
        for (Message msg : pausedMessages)
            uiHandler.sendMessage(msg);
        pausedMessages.clear();
        DisconnectNotifier.getInstance().activate(this);
        super.onResume();
    }

    /**
     * Keeps a message that the handler got while paused; onResume sends it again.
     */
    protected boolean keepUntilResume(Message msg) {
        pausedMessages.add(Message.obtain(msg));
        return true;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        // Drops every posted callback and message, so no queued UI work runs while paused.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        DisconnectNotifier.getInstance().deActivate();
        super.onPause();
    }
}
