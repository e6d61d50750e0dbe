/*
 * Loads images for the review dialog through a file cache in the app's files directory, and sends
 * the good-review GET and POST requests to "<url>/v2/goodReview" through HttpAsyncTask. getBitmap
 * decodes a cached file on the calling thread, or hands off to requestBitmap. requestBitmap
 * downloads on a pool thread, or on a new thread when there is no pool, and reports from that
 * worker thread. Results reach GetBitmapListener with code 0 for success or -1 for an IOException.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class GameReviewNetwork {

    private static final String TAG = GameReviewNetwork.class.getName();

    /**
     * With code 0 the bitmap can still be null, because BitmapFactory.decodeFile returns null when
     * the file is missing or cannot be decoded.
     */
    public interface GetBitmapListener {
        void onGet(int resultCode, Bitmap bitmap);
    }

    public static void getBitmap(final Context context, final String imageUrl, final GetBitmapListener getBitmapListener) {

        String filename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
        final File file = new File(context.getFilesDir(), filename);

        if (!file.exists()) {
            requestBitmap(context, imageUrl, filename, file, getBitmapListener);
        } else {
            // On a cache hit the listener runs synchronously, before getBitmap returns.
            getBitmapListener.onGet(0, BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename));
        }
    }

    private static void requestBitmap(final Context context, final String imageUrl, final String filename, final File file, final GetBitmapListener getBitmapListener) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // Download into a temporary file first
                    File fileTemp = new File(context.getFilesDir(), filename + "_temp");

                    InputStream stream = new URL(imageUrl).openStream();
                    OutputStream output = new FileOutputStream(fileTemp);

                    // Do the downloading
                    int read = 0;
                    byte[] bytes = new byte[2 * 1024];
                    while ((read = stream.read(bytes)) != -1) {
                        output.write(bytes, 0, read);
                    }
                    // Clean up
                    stream.close();
                    output.close();

                    // if temp file, rename filename
                    if (fileTemp.canRead()) {
                        if (fileTemp.renameTo(file)) {
                            fileTemp.delete();
                        }
                    }

                    Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename);
                    getBitmapListener.onGet(0, bitmap);
                } catch (IOException e) {
                    getBitmapListener.onGet(-1, null);
                }
            }
        };

        // Falls back to a dedicated thread when ThreadPoolManager has no executor.
        ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getThreadPool();
        if (executor == null) {
            new Thread(run).start();
        } else {
            executor.execute(run);
        }
    }

    /**
     * GET request with the gameToken header and the query fields channelCode "100", serviceCode
     * (the configured game code), userKey and kitVersion. The response reaches listener through
     * HttpAsyncTask.
     */
    public static void requestGoodReview(String url, String userKey, String gameToken, String kitVersion, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append("/v2/goodReview");

        Log.d(TAG, "requestGoodReview");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sb.toString(), "GET");
        httpAsyncTask.addHeader("gameToken", gameToken);

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("channelCode", "100");
        paramMap.put("serviceCode", Configuration.getGameCode());
        paramMap.put("userKey", userKey);
        paramMap.put("kitVersion", kitVersion);

        httpAsyncTask.execute(paramMap, listener);
    }

    /**
     * Same endpoint, header and fields as requestGoodReview, but sent as POST and without
     * kitVersion.
     */
    public static void requestRewardGoodReview(String url, String userKey, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append("/v2/goodReview");

        Log.d(TAG, "requestRewardGoodReview");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sb.toString(), "POST");

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userKey", userKey);
        paramMap.put("channelCode", "100");
        paramMap.put("serviceCode", Configuration.getGameCode());
        httpAsyncTask.addHeader("gameToken", gameToken);

        httpAsyncTask.execute(paramMap, listener);
    }
}
