/*
 * Volley image request that decodes the response into an ARGB_8888 bitmap, sends the headers given
 * by the caller, and asks the queue to serve it at high priority.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/** Bitmap 을 처리하는 Request interface
 */
public class ZalvovanImageRequest extends ImageRequest
{
    /** 디버깅용 태그 */
    private static final String TAG = ZalvovanImageRequest.class.getName();

    private Map<String, String> headers;

    public ZalvovanImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        // A max width and height of 0 make Volley decode the image at its full size.
        super(url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);

        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Request.Priority getPriority() {
        return Priority.HIGH;
    }
}
