/*
 * Wraps a Tape FileObjectQueue of JSONObject entries, stored in the app's files directory under
 * the given name, as a first-in first-out store that survives process restarts. Every public call
 * opens the underlying queue lazily, so construction never touches disk, and a queue that could
 * not be opened, for lack of a context or an IO error, is tried again on the next call. While the
 * queue is unopened, add drops the entry, peek returns null, remove does nothing and size reports
 * 0. JSONConverter turns entries into JSON text and back.
 */
package com.zalvovan.log.impl;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.tape.FileObjectQueue;

public class QueueFile {
    private final String TAG = QueueFile.class.getSimpleName();

    String filename;
    FileObjectQueue<JSONObject> fileObjectQueue;

    public QueueFile(String filename) {
        this.filename = filename;
    }

    /**
     * The context comes from ActivityManager. If it is null the method returns, leaving
     * fileObjectQueue null so the caller takes its unopened path.
     */
    private void init() {
        if (fileObjectQueue != null) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        try {
            if (fileObjectQueue == null) {
                FileObjectQueue.Converter<JSONObject> jsonConverter = new JSONConverter();
                File file = new File(context.getFilesDir(), filename);
                // The file is created or reopened under getFilesDir, so entries written by an
                // earlier run are picked up again.
                fileObjectQueue = new FileObjectQueue<>(file, jsonConverter);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void add(JSONObject jsonObject) {
        init();

        if (jsonObject == null) {
            Log.e(TAG, "jsonObject is null");
        } else if (fileObjectQueue != null) {
            fileObjectQueue.add(jsonObject);
        } else {
            Log.e(TAG, "fileObjectQueue is null");
        }
    }

    public JSONObject peek() {
        init();

        JSONObject jsonObject = null;
        if (fileObjectQueue == null) {
            Log.e(TAG, "fileObjectQueue is null");
        } else {
            int size = fileObjectQueue.size();
            Log.v(TAG, "fileObjectQueue.size() " + size);
            // An empty queue is checked first so that null is returned instead of calling the Tape
            // peek.
            if (size == 0) {
                return null;
            }
            jsonObject = fileObjectQueue.peek();
        }

        return jsonObject;
    }

    public void remove() {
        init();

        if (fileObjectQueue == null) {
            Log.e(TAG, "fileObjectQueue is null");
        } else {
            int size = fileObjectQueue.size();
            Log.v(TAG, "fileObjectQueue.size() " + size);
            // Removing from an empty queue is a no-op rather than a call into Tape.
            if (size == 0) {
                return;
            }
            fileObjectQueue.remove();
        }
    }

    public int size() {
        init();

        int size = 0;
        if (fileObjectQueue == null) {
            Log.e(TAG, "fileObjectQueue is null");
        } else {
            size = fileObjectQueue.size();
        }

        return size;
    }

    /**
     * An inner class, so its log calls use the enclosing instance's TAG.
     */
    public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {
        public JSONConverter() {}

        @Override
        public JSONObject from(byte[] bytes) {
            if (bytes == null) {
                Log.e(TAG, "bytes is null");
                return null;
            }

            JSONObject jsonObject = null;
            try {
                String jsonString = new String(bytes);
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) {
            if (jsonObject == null) {
                Log.e(TAG, "jsonObject is null");
            } else if (outputStream == null) {
                Log.e(TAG, "outputStream is null");
            } else {
                try {
                    outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                    outputStream.close();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
