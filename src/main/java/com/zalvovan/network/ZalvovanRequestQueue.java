package com.zalvovan.network;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This is for executing request
 *
 */
public class ZalvovanRequestQueue {
    private static final String TAG = ZalvovanRequestQueue.class.getName();
    private final ConcurrentHashMap<String, RequestQueue> requestQueues;

    private ZalvovanRequestQueue() {
        requestQueues = new ConcurrentHashMap<>();
        VolleyLog.DEBUG = ConfigurationImpl.getInstance().getUseLog();
    }

    /**
     * Execute request
     * @param request request to execute
     */
    public void add(Request request) {
        add(request, null);
    }

    /**
     * Execute request on request queue
     * @param request request to execute
     * @param queueName name of the request queue
     */
    public synchronized void add(@NonNull Request request, String queueName) {

        queueName = queueName == null ? "Default" : queueName; // if name is null, it will use default queue

        if (null == requestQueues.get(queueName)) {	// if request queue does not exist with name
            Context context = ActivityManager.getInstance().getApplicationContext();
            requestQueues.put(queueName, Volley.newRequestQueue(context));
        }

        requestQueues.get(queueName).add(request);
    }

    /**
     * Return ZalvovanRequestQueue's singleton instance
     * @return singleton instance
     */
    public static ZalvovanRequestQueue getInstance() {
        return RequestQueueHolder.instance;
    }

    /**
     * Create request queue with singleton
     */
    public static class RequestQueueHolder {
        static final ZalvovanRequestQueue instance = new ZalvovanRequestQueue();
    }
}
