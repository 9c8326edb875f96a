/*
 * Downloads images over HTTP into a cache directory, can scale, mask or layer them first, and
 * reports results through listener callbacks. loadImage and preLoadImage both rewrite the URL with
 * fixUrl and hash it with MD5 into a file name. Then they either decode the cached file directly
 * or start an AsyncTask. Running tasks live in mRunningTasks, keyed by the rewritten URL, so
 * concurrent requests for the same image share one download and its listener list. A task removes
 * its own entry in onPostExecute, while cancelAllDownloads cancels every task and empties the map.
 */
package com.renrolin.tista.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Image downloading class. It downloads images, applies simple transformations to them and save them to file system (synchronously on background thread).
 */

public class AsyncImageDownloader {

    private final static String TAG = Logger.makeLogTag(AsyncImageDownloader.class);
    /**
     * 2 MiB, that is 2,097,152 bytes; a response whose Content-Length is at least this size is not
     * decoded.
     */
    private final static int MAX_IMAGE_SIZE = 1024 * 1024 * 2;
    /**
     * 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int; cleanUpCache deletes files
     * older than this.
     */
    private static final int CACHE_TIME_OUT = 1000 * 60 * 60 * 24 * 7; // 7 days
    /**
     * Keyed by the URL after fixUrl; loadImage and preLoadImage add entries, and onPostExecute and
     * cancelAllDownloads remove them.
     */
    private final HashMap<String,DownloadTask> mRunningTasks = new HashMap<>();
    private final File mOutputDirectory;

    /**
     * Image downloader.
     *
     * @param context   Context.
     * @param subfolder Subfolder in cache directory.
     */

    public AsyncImageDownloader(Context context, String subfolder) {
        // The app cache directory, plus the subfolder when one is given; for example, subfolder
        // "thumbs" gives <cache>/thumbs/.
        String path = context.getCacheDir() + "/";
        if(subfolder != null && subfolder.length() != 0) {
            path = path + subfolder + "/";
        }
        mOutputDirectory = new File(path);

        // Make sure that directory exist
        if (!mOutputDirectory.exists()) {
            mOutputDirectory.mkdirs();
        }
    }

    /**
     * Maps a URL to its cache file name, and the same URL always gives the same name. BigInteger
     * drops leading zeros, so a name can be shorter than 32 hex digits, which does not matter
     * because only equality is used. Returns null only if MD5 is unavailable.
     */
    private static String encodeToMD5(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Clean up cache. Remove expired files.
     */

    public void cleanUpCache() {
        File[] files = mOutputDirectory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            // Age is measured from lastModified, when the file was written, not from when it was
            // last read, so images shown often still expire after seven days.
            if (System.currentTimeMillis() - file.lastModified() > CACHE_TIME_OUT) {
                file.delete();
            }
        }

    }

    public void preLoadImage(String url, final ImageOptions options) {
        if(url == null || url.length() <= 0) {
            return;
        }

        // Uses the same rewrite as loadImage, so both methods produce the same cache key and task
        // key for a given URL and options.
        url = fixUrl(url, options);

        String key = encodeToMD5(url);
        File file = new File(mOutputDirectory, key);
        if(!file.exists()) {
            Log.i(TAG, key + " preload image " + url);
            // Reuses a running task for this URL; such a task, even one started by loadImage, is
            // left as it is and gets no listener.
            DownloadTask task = mRunningTasks.get(url);
            if(task == null) {
                // Preloads pass null options, so the saved file is the image as downloaded, with
                // no scaling, mask or layers, even though the key already holds the requested
                // size.
                task = new DownloadTask(file, url, null);
                mRunningTasks.put(url, task);
                task.execute();
            }
        }
    }

    /**
     * Writes the requested dimensions into the URL's size segments and percent-encodes spaces. The
     * result serves as the download URL, the cache key source and the task key.
     */
    private String fixUrl(String url, ImageOptions options) {
        // Format image url
        if(options != null && options.mReqSize != null) {
            Log.v(TAG, "loadImage " + url + " Dimensions=" + options.mReqSize);
            if (options.mReqSize.height < 1) {
                // These defaults are written back into the caller's Dimensions object, so from
                // then on the same options also carry 3000 by 5000.
                options.mReqSize.height = 5000;
            }
            if (options.mReqSize.width < 1) {
                options.mReqSize.width = 3000;
            }
            // Width and height are the fourth and third path segments from the end
            String[] args = url.split("/");
            // For a/b/100/200/c/d.jpg, split gives six parts, and indices 2 and 3 (the 100 and
            // 200) are replaced. A URL with fewer than four parts throws
            // ArrayIndexOutOfBoundsException.
            args[args.length - 4] = "" + options.mReqSize.width;
            args[args.length - 3] = "" + options.mReqSize.height;
            url = TextUtils.join("/", args);
            Log.v(TAG, "loadImageOptimized " + url + " Dimensions=" + options.mReqSize);
        } else {
            Log.v(TAG, "loadImage " + url);
        }

        // Only spaces are encoded; all other characters pass through unchanged.
        url = url.replaceAll(" ", "%20");

        return url;
    }

    /**
     * Serves a cached file synchronously if one exists; otherwise it attaches the listener to a
     * new or already running download.
     */
    public void loadImage(String url, ImageLoaderListener listener, final ImageOptions options) {
        if(url == null || url.length() <= 0) {
            return;
        }

        url = fixUrl(url, options);

        String key = encodeToMD5(url);
        File file = new File(mOutputDirectory, key);
        // Called first, on the caller's thread, with the rewritten URL that every later callback
        // for this request also carries.
        listener.onSetTag(url);

        if (file.exists()) {
            Log.v(TAG, "Cached image file " + file.getAbsolutePath());
            listener.onImageLoadStarted(url, true);
            // Cached files are decoded on the calling thread, and if decoding fails the listener
            // still gets onImageLoadFinished, with a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            listener.onImageLoadFinished(bitmap, url, true);
        } else {
            Log.v(TAG, "Download image " + url);
            DownloadTask task = mRunningTasks.get(url);
            if (task == null) {
                task = new DownloadTask(file, url, options);
                mRunningTasks.put(url, task);
                task.addImageLoaderListener(listener);
                task.execute();
            } else {
                // A listener that joins a task which has already run onPreExecute never gets
                // onImageLoadStarted, only the final finished or error callback.
                task.addImageLoaderListener(listener);
            }
        }
    }

    /**
     * Cancel all downloads.
     */

    public void cancelAllDownloads() {
        // cancel(true) may interrupt the worker thread. A cancelled task gets onCancelled instead
        // of onPostExecute, so its listeners receive neither finished nor error, and its map entry
        // is removed here by clear.
        for (String key : mRunningTasks.keySet()) {
            DownloadTask task = mRunningTasks.get(key);
            task.cancel(true);
        }

        mRunningTasks.clear();
    }


    /**
     * ImageOptions describes image transformation options. You can resize image, apply mask etc.
     */

    public static class ImageOptions implements Cloneable {

        /**
         * Each non-null field turns on one step in applyImageOptions; fixUrl also reads mReqSize
         * and overwrites any side below 1.
         */
        ImageUtils.Dimensions mReqSize = null;
        Bitmap mMask = null;
        Bitmap[] mLayers = null;

        public ImageOptions setLayers(Bitmap[] layers) {
            mLayers = layers;
            return this;
        }

        public ImageOptions setMask(Bitmap mask) {
            mMask = mask;
            return this;
        }

        public ImageOptions setReqSize(ImageUtils.Dimensions reqSize) {
            this.mReqSize = reqSize;
            return this;
        }

        public ImageUtils.Dimensions getDimensions() {
            return mReqSize;
        }
    }

    public interface ImageLoaderListener {

        /**
         * Called on UI thread when starting to load image.
         *
         * @param url     Image url.
         * @param fromCache If true then image wil be loaded from cache
         */

        void onImageLoadStarted(String url, boolean fromCache);

        /**
         * Called on UI thread when image was loaded.
         *
         * @param bitmap Image.If image was not loaded you'll get null.
         * @param url    Image url.
         */

        void onImageLoadFinished(Bitmap bitmap, String url, boolean fromCache);

        void onImageLoadError(String url, boolean fromCache);

        /**
         * Called on UI thread. Use this method to set image url to view
         * @param url Image url
         */
        void onSetTag(String url);
    }

    /**
     * Downloads a single URL off the UI thread. Listeners gathered before and during the run are
     * all notified once, from onPostExecute.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private static final int MAX_RETRIES = 1;
        private final File mFile;
        private final String mUrl;
        private final ImageOptions mOptions;
        /**
         * Filled by loadImage and read in onPreExecute and onPostExecute; a preload task starts
         * with an empty list.
         */
        private List<ImageLoaderListener> mListeners;
        private int retryCount = 0;

        public DownloadTask(File file, String url, ImageOptions options) {
            mFile = file;
            mUrl = url;
            mOptions = options;
            mListeners = new ArrayList<>();
        }

        public void addImageLoaderListener(ImageLoaderListener l) {
            mListeners.add(l);
        }

        @Override
        protected void onPreExecute() {
            for (ImageLoaderListener l : mListeners) {
                l.onImageLoadStarted(mUrl, false);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = downloadBitmap(mUrl);

            if (bitmap != null) {
                // Apply options if we need to
                if (mOptions != null) {
                    bitmap = applyImageOptions(bitmap, mOptions);
                }

                try {
                    saveImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Removing the entry means the next request for this URL reads the saved file or
            // starts a new download, rather than joining a finished task.
            AsyncImageDownloader.this.mRunningTasks.remove(this.mUrl);

            if (bitmap != null) {
                for (ImageLoaderListener l : mListeners) {
                    l.onImageLoadFinished(bitmap, mUrl, false);
                }
                Log.v(AsyncImageDownloader.TAG, "image downloaded");
            } else {
                // A non-200 status, an oversized or unparsable Content-Length, a decode failure
                // and a network error all reach this branch as null.
                for (ImageLoaderListener l : mListeners) {
                    l.onImageLoadError(mUrl, false);
                }

                Log.i(TAG, "failed to dawnloadload image");
            }
        }

        /**
         * Returns null when cancelled, on a non-200 status, when the declared size is too large,
         * or on IO and number-format errors. isCancelled is checked between blocking steps so a
         * cancelled task stops early.
         */
        private Bitmap downloadBitmap(String url) {
            if (isCancelled()) {
                return null;
            }

            HttpURLConnection connection = null;
            InputStream is = null;
            Bitmap bitmap = null;

            try {
                Log.i(TAG, "downloding image " + url);
                URL imageUrl = new URL(url);

                if (isCancelled()) {
                    return null;
                }

                connection = (HttpURLConnection) imageUrl.openConnection();
                if (isCancelled()) {
                    return null;
                }

                // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                if (isCancelled()) {
                    return null;
                }

                connection.connect();

                if (isCancelled()) {
                    return null;
                }

                int status = connection.getResponseCode();

                if (status != HttpURLConnection.HTTP_OK) {
                    Log.v(TAG, "server status code = " + status);
                    Log.v(TAG, "server status message = " + connection.getResponseMessage());
                    return bitmap;
                }

                if (isCancelled()) {
                    return null;
                } else {
                    String contentLength = connection.getHeaderField("Content-Length");
                    // A missing header counts as 0, so a response of unknown length is read in
                    // full with no size limit.
                    int length = contentLength != null ? Integer.parseInt(contentLength) : 0;

                    if (length < MAX_IMAGE_SIZE) {

                        if (isCancelled()) {
                            return null;
                        } else {
                            try {
                                is = new BufferedInputStream(connection.getInputStream());
                                byte[] imageBytes = streamToBytes(is);
                                // decodeByteArray returns null for bytes that are not a decodable
                                // image, and callers treat that as a failure.
                                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {

                if (connection != null) {
                    // Runs on every exit path, including the early returns for cancellation and
                    // non-200 status.
                    connection.disconnect();
                }
            }

            return bitmap;
        }

        /**
         * The steps run in the order scale, mask, layers. After each one the previous bitmap is
         * recycled, so each ImageUtils call has to return a new bitmap rather than its input.
         */
        private Bitmap applyImageOptions(Bitmap bitmap, ImageOptions options) {
            Bitmap tmp;
            if (options.mReqSize != null) {
                Log.v(TAG, "scaleBitmap");
                tmp = ImageUtils.scaleBitmap(bitmap, options.mReqSize, ImageUtils.ScalingLogic.FIT);
                bitmap.recycle();
                bitmap = tmp;
            }

            if (options.mMask != null) {
                tmp = ImageUtils.applyBitmapMask(bitmap, options.mMask);
                bitmap.recycle();
                bitmap = tmp;
            }

            if (options.mLayers != null) {
                tmp = ImageUtils.mergeBitmaps(bitmap, options.mLayers);
                bitmap.recycle();
                bitmap = tmp;
            }

            return bitmap;
        }

        /**
         * Writes raw bytes straight over the cache file, without the temporary-file step of the
         * Bitmap overload.
         */
        public void saveImage(byte[] imageBytes) throws IOException {
            Log.v(TAG, "saveImage: " + mUrl);
            OutputStream os = null;
            try {
                os = new FileOutputStream(mFile, false);
                os.write(imageBytes);
            } finally {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }
        }

        public void saveImage(Bitmap bitmap) throws IOException {
            Log.v(TAG, "saveImage: " + mUrl);
            // Written under another name and then renamed, so that loadImage, which decodes any
            // file it finds, never reads a half-written one.
            File part = new File(mFile.getPath() + ".part");
            OutputStream os = null;
            try {
                os = new FileOutputStream(part, false);
                // PNG is lossless, so the quality of 100 has no effect, and the cached file is a
                // PNG whatever format was downloaded.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }
            part.renameTo(mFile);
        }

        /**
         * Buffers the whole body in memory, reading 16 KiB chunks until read returns -1.
         */
        private byte[] streamToBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 16];
            int length;
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();

            return os.toByteArray();
        }
    }
}
