package com.dm.dmbook5.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dm.dmbook5.service.RestClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

/**
 * Queues image downloads, runs at most MAX_TASK of them at once on plain threads, and delivers
 * each result through the handler on the thread that first created the singleton.
 */
public class BitmapDownloader {
    private static final String TAG = BitmapDownloader.class.toString();
    private static BitmapDownloader instance;

    // Maximum number of downloads running at the same time
    private static final int MAX_TASK = 3;

    // Static list to hold the requests that has not started yet
    private static LinkedList<Holder> taskList = new LinkedList<Holder>();

    // Thread counter
    private int threadCounter;

    public interface OnProcessedListener {
        void onProcessed(String url, Bitmap bitmap);
    }

    public static synchronized BitmapDownloader getInstance() {
        if (instance == null) {
            instance = new BitmapDownloader();
        }

        return instance;
    }

    /**
     * Some data processed before used a context and performs a long time for
     * example download image from the web. It may happened when user press
     * "back" button and get out from the current UI destroying an object that
     * Android threw an exception. So to avoid that you should clear all request
     * before destroy that UI.
     */
    public void clear() {
        // Only requests that have not started are dropped; running downloads still reach their
        // callbacks.
        taskList.clear();
    }

    /**
     * whereSave, when not empty, becomes the cache name; otherwise the cache is keyed on the URL.
     */
    public void download(String what, String whereSave,
            OnProcessedListener callback) {
        Holder holder = new Holder();
        holder.url = what;
        holder.fileName = whereSave;
        holder.callback = callback;
        taskList.add(holder);
        process();
    }

    public void download(String what, OnProcessedListener callback) {
        Holder holder = new Holder();
        holder.url = what;
        holder.callback = callback;
        taskList.add(holder);
        process();
    }

    /**
     * Starts at most one task per call. The queue drains because every finished task calls this
     * again from the handler, keeping at most MAX_TASK threads running.
     */
    private void process() {
        if (threadCounter < MAX_TASK && taskList.size() > 0) {
            // Extract first position of the list because it's oldest in there.
            Holder holder = taskList.getFirst();
            taskList.removeFirst();
            // Increase counter
            threadCounter++;
            BitmapTask task = new BitmapTask(holder);
            new Thread(task).start();
        }
    }

    private BitmapDownloader() {
    }

    /**
     * Handler that delivers a downloaded bitmap to its callback
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The bitmap may be null when both the network and the cache fail; callbacks must
            // accept that.
            final Holder holder = (Holder) msg.obj;

            // Deliver the bitmap to the caller
            if (holder.callback != null) {
                holder.callback.onProcessed(holder.url, holder.bitmap);
            }

            // Decreases thread counter
            threadCounter--;
            // Callback others threads to run
            process();

            return true;
        }
    });

    static class Holder {
        public OnProcessedListener callback;
        String url;
        String fileName;
        Bitmap bitmap;
    }

    final class BitmapTask implements Runnable {
        private final Holder holder;

        public BitmapTask(Holder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            RestClient client = new RestClient();
            client.setUrl(holder.url);
            Bitmap bm = client.downLoadBitmap();

            // If it cannot process an image from network then try to load it
            // from cache...
            if (bm == null) {
                // It assumes that if fileName != null then this file is already
                // saved to a cache
                String fileName = "";
                if (!Utils.isEmpty(holder.fileName)) {
                    fileName = Utils.toHash(holder.fileName);
                } else {
                    try {
                        URL url = new URL(holder.url);
                        fileName = Utils.toHash(url.toExternalForm());
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "Bad url for an image: " + holder.url);
                    }
                }

                bm = Utils.loadBitmap(fileName);
            }
            // ... otherwise save the downloaded image to the cache ...
            else {
                // This caller want to save a bitmap whith exactly the name
                if (!Utils.isEmpty(holder.fileName)) {
                    Utils.saveBitmap(bm, holder.fileName);
                }
                // ... and this caller does not care about file name
                else {
                    try {
                        URL url = new URL(holder.url);
                        Utils.saveBitmap(bm, url.toExternalForm());
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "Bad url for an image: " + holder.url);
                    }
                }
            }

            // Runs on the worker thread; the holder is handed to the handler, which reads it only
            // after this write.
            holder.bitmap = bm;
            // Posts a new message to the handler
            Message msg = handler.obtainMessage(0, holder);
            handler.sendMessage(msg);
        }

    };
}
