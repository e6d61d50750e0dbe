package com.zalvovan.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Zalvovan Request that extends Volley's Request
 *
 */
public class ZalvovanRequest extends Request {
    private static final String TAG = ZalvovanRequest.class.getName();
    private Response.Listener listener;
    private Priority priority;
    private Map<String, String> headers;

    private String contentType;
    private String charSet;

    private byte[] body;

    /**
     *  Override Response listener
     * @param response  the parsed response ready to be delivered
     */
    @Override
    protected void deliverResponse(Object response) {
        // The cast holds because parseNetworkResponse only ever returns a String result.
        deliverResponse((String)response);
    }

    /**
     * Override Response listener
     * @param response  the parsed response ready to be delivered
     */
    protected void deliverResponse(String response) {
        if(listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Create ZalvovanRequest
     * @param method    HTTP Method Type
     * @param url       URL for requesting
     * @param priority  Request priority
     * @param headers   Request headers
     * @param listener  Response listener
     * @param errorListener Error listener
     */
    public ZalvovanRequest(int method, String url, Priority priority, Map<String, String> headers, Response.Listener listener, Response.ErrorListener errorListener) {
        // A null priority falls back to Volley's default in getPriority.
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public String getBodyContentType() {
        // If content type and charset isn't null, set `Content-Type` header value.
        if (!TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(charSet)) {
            // Both values must be set. For example, "application/json" and "UTF-8" give
            // "application/json; charset=UTF-8"; otherwise Volley's default is used.
            return contentType + "; charset=" + charSet;
        }

        return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Priority getPriority() {
        return priority == null ? super.getPriority() : priority;
    }

    /**
     * Parse the network response, inflating deflate-encoded bodies
     * @param response from volley
     * @return parsed zalvovan response
     */
    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Without headers, the charset and encoding cannot be read, so the response fails as a
        // ParseError.
        if (response == null || response.headers == null) {
            return Response.error(new ParseError(response));
        }
        // An empty body is a success with an empty string, not an error.
        if (response.data == null || response.data.length <= 0)
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response));

        String encoding = (String)response.headers.get("Content-Encoding");

        // Only the exact, lower-case "deflate" value is inflated; any other encoding is decoded as
        // text.
        if (!TextUtils.isEmpty(encoding) && encoding.equals("deflate")) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // The true argument expects raw deflate data, with no zlib header or checksum.
                Inflater inflater = new Inflater(true);
                inflater.setInput(response.data);

                byte[] buffer = new byte[1024];
                while (!inflater.finished()) {
                    int rc = inflater.inflate(buffer);
                    // No output while more input or a dictionary is needed means the data ended
                    // early. Throwing here stops the loop from spinning forever.
                    if (rc == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        throw new DataFormatException("Incomplete deflate data");
                    }
                    out.write(buffer, 0, rc);
                }
                // The inflated bytes are decoded with the platform default charset, not the
                // Content-Type charset.
                return Response.success(new String(out.toByteArray()), HttpHeaderParser.parseCacheHeaders(response));
            } catch (DataFormatException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The charset comes from the Content-Type header, with UTF-8 when none is given.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Reached only when inflating or decoding failed.
        return Response.error(new ParseError(response));
    }

    /**
     * Set body data
     * @param body request body
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Set body content type
     * @param contentType content type of the body
     * @param charSet charset of the body
     */
    public void setBodyContentType(String contentType, String charSet) {
        this.contentType = contentType;
        this.charSet = charSet;
    }
}
