/*
 * Fetches bitmaps over HTTP into a file cache and announces each result, by a caller-chosen key,
 * to every registered listener. download serves a cached copy at once, on the calling thread.
 * Otherwise it queues a Holder, and process starts AsyncTasks, at most MAX_TASK at a time. Each
 * finished task, on the main thread, notifies the listeners, frees its slot and calls process
 * again to drain the queue. The queue, listener list and counter are shared singleton state, so
 * listeners must be added before download is called if cached hits are to be seen.
 */
package com.dm.dmbook5.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class Downloader {

    private static final String TAG = Downloader.class.toString();
    private static Downloader instance;
    private static List<OnProcessedListener> onProcessedListenerList;

    // Maximum number of downloads running at the same time
    private static final int MAX_TASK = 3;

    // Static list to hold the requests that has not started yet
    private static LinkedList<Holder> urlList;

    // Thread counter
    private int threadCounter;

    private Downloader() {
        urlList = new LinkedList<Holder>();
        onProcessedListenerList = new LinkedList<OnProcessedListener>();
    }

    public interface OnProcessedListener {
        public void onProcessed(String key, Bitmap result);
    }

    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    /**
     * A malformed url is only logged: nothing is queued and no listener hears of the key. The
     * cache is checked against the URL's external form.
     */
    public void download(String key, String url) {

        try {
            URL u = new URL(url);

            if (isCached(u)) {
                cachedPostExecute(key, u);
            } else {
                Holder holder = new Holder();
                holder.key = key;
                holder.url = url;
                urlList.add(holder);

                process();
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Here the cache is looked up by filename, and the url is not parsed until the background task
     * runs; if it fails there, listeners are still called for the key.
     */
    public void download(String key, String url, String filename) {
        if (isCached(filename)) {
            cachedPostExecute(key, filename);
        } else {
            Holder holder = new Holder();
            holder.key = key;
            holder.url = url;
            holder.fileName = filename;
            urlList.add(holder);

            process();
        }
    }

    /**
     * Release all requests.
     * <p>
     * You should use it to cancel all requests before an object used it will be
     * destroyed
     */
    public static void release() {
        // Swaps in fresh lists rather than clearing them, so queued requests are dropped and tasks
        // already running notify only listeners registered afterwards. threadCounter is left as is
        // and falls back as those tasks finish.
        urlList = new LinkedList<Holder>();
        onProcessedListenerList = new LinkedList<OnProcessedListener>();
    }

    /**
     * Duplicates are rejected by equals, so a listener registered twice is still called once per
     * result.
     */
    public void addOnProcessedListener(OnProcessedListener onProcessedListener) {
        if (!onProcessedListenerList.contains(onProcessedListener)) {
            onProcessedListenerList.add(onProcessedListener);
        }
    }

    public void removeOnProcessedListener(
            OnProcessedListener onProcessedListener) {
        if (onProcessedListenerList.contains(onProcessedListener)) {
            onProcessedListenerList.remove(onProcessedListener);
        }
    }

    /**
     * Starts at most one task per call; the queue keeps draining because each finished task calls
     * process again. Example: five downloads queued at once start three tasks, and the fourth and
     * fifth start as the first two finish.
     */
    private void process() {
        if (threadCounter < MAX_TASK && urlList.size() > 0) {
            // Extract first position of the list because it's oldest in there.
            Holder holder = urlList.getFirst();
            urlList.removeFirst();
            // Increase counter
            threadCounter++;
            // Start to download the first task
            DownloadTask task = new DownloadTask();
            task.execute(holder);
        }
    }

    private class DownloadTask extends AsyncTask<Holder, Void, String> {

        private Holder holder;

        @Override
        protected String doInBackground(Holder... params) {
            String fileName = null;
            holder = params[0];
            HttpURLConnection huc = null;
            InputStream in = null;

            try {
                URL mUrl = new URL(holder.url);
                huc = (HttpURLConnection)mUrl.openConnection();
                // Connect and read each give up after 5000 ms; the exception is logged and the
                // returned name stays null.
                huc.setConnectTimeout(5000);
                huc.setReadTimeout(5000);
                huc.setRequestMethod("GET");
                huc.connect();

                System.gc();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, a quarter of the pixels: an 800x600 image
                // becomes 400x300.
                options.inSampleSize = 2;

                in = huc.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in,
                        null, options);

                if (holder.fileName != null) {
                    fileName = Utils.saveBitmap(bmp, holder.fileName);
                } else {
                    fileName = Utils.saveBitmap(bmp, mUrl.toExternalForm());
                }

                // The decoded bitmap is dropped once saved; onPostExecute reloads it from the
                // cache by the name saveBitmap returned.
                bmp.recycle();

            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                if (huc != null) {
                    huc.disconnect();
                }
            }
            return fileName;
        }

        @Override
        protected void onPostExecute(String hashName) {

            // Listeners are notified even after a failed download, with whatever Utils.loadBitmap
            // returns for a null name.
            Bitmap bm = Utils.loadBitmap(hashName);
            for (OnProcessedListener onProcessedListener : onProcessedListenerList) {
                onProcessedListener.onProcessed(holder.key, bm);
            }

            // Decreases thread counter
            threadCounter--;
            // Callback others threads to run
            process();
        }
    }

    private void cachedPostExecute(String key, URL u) {
        String fileName = Utils.toHash(u.toExternalForm());
        Bitmap bm = Utils.loadBitmap(fileName);
        for (OnProcessedListener onProcessedListener : onProcessedListenerList) {
            onProcessedListener.onProcessed(key, bm);
        }
    }

    private void cachedPostExecute(String key, String fileName) {
        String filehash = Utils.toHash(fileName);
        Bitmap bm = Utils.loadBitmap(filehash);
        for (OnProcessedListener onProcessedListener : onProcessedListenerList) {
            onProcessedListener.onProcessed(key, bm);
        }
    }

    private boolean isCached(URL u) {
        return Utils.isFileInCache(u.toExternalForm());
    }

    private boolean isCached(String u) {
        return Utils.isFileInCache(u);
    }

    private static class Holder {
        String url;
        String fileName;
        String key;
    }
}
