package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a batch of Graph API requests (see {@link GraphRequest}), answered on the main thread. */
public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<>();

    public void setTimeout(int timeoutInMilliseconds) {
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public void executeAsync() {
        final List<GraphRequest> batch = new ArrayList<>(requests);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GraphRequest request : batch) {
                request.run();
            }
        });
    }
}
