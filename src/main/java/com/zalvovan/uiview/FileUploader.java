/*
 * Lets a WebView page pick an image through the system document picker and upload it as
 * multipart/form-data, then reports the outcome back to a JavaScript callback. The page calls
 * openFileChooser with an upload URL, JSON form parameters, JSON restrictions and a callback name.
 * These values are kept in fields and the picker is launched. The picked Uri is then given to
 * executeUpload, which reads its name, size and MIME type, checks them against the restrictions
 * and runs uploadImage on a worker thread. callJSCallback delivers a status code and text to the
 * page and clears the stored metadata, so each pick needs a fresh openFileChooser call.
 */
package com.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.zalvovan.Log;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class FileUploader {

    private static final String TAG = "JavascriptInterface";

    private Activity activity;
    private android.webkit.WebView webView;
    /**
     * Request code passed to startActivityForResult, so the activity can match the picker's
     * result.
     */
    private int code;

    // multipart boundary
    private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

    // meta data
    private String url;
    /**
     * The fields from here down are written by openFileChooser and setMetaData on different
     * threads, read by the upload worker, and cleared by resetMetaData. restrictionsAlertYn is not
     * cleared there, so it keeps its last value across resets.
     */
    private Map<String, Object> parameters;
    private List<Object> extensions;
    private int maxSize;
    private int maxCount;
    private String restrictionsAlertYn;
    private String callback;
    private String displayName;
    private int size;
    private String mimeType;

    public FileUploader(Activity activity, android.webkit.WebView webView, int code) {
        this.activity = activity;
        this.webView = webView;
        this.code = code;
    }

    /**
     * Returns true only when the MIME-derived extension is in the allowed list and the size is
     * positive and within maxSize. An empty or null list counts as an extension failure. On
     * failure with restrictionsAlertYn "N", the page gets code 210 (size) or 310 (extension)
     * through the callback. Otherwise a localized alert is shown and metadata is reset here.
     */
    private boolean checkRestrictions() {

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // For example "image/png" gives "png", compared case-insensitively below. An unknown or
        // null MIME type yields null, which matches no entry.
        String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);

        if (extensions != null && extensions.size() > 0) {
            boolean check = false;
            for (Object ext : extensions) {
                if (String.valueOf(ext).equalsIgnoreCase(extension)) {
                    check = true;
                    break;
                }
            }
            if (check) {
                // A size of 0 means setMetaData found no size. That fails this test, as does a
                // maxSize of 0 or -1. Example: maxSize 500000 and size 120000 pass; size 600000
                // does not.
                if (maxSize > 0 && size > 0 && maxSize >= size) {
                    return true;
                }
                // No reset on this path: callJSCallback resets after the callback runs, and it
                // still needs the callback name.
                if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
                    callJSCallback(String.valueOf(210), "file size error");
                    return false;
                }
                String msg = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_size_error"));
                webView.loadUrl("javascript:alert('" + msg + "')");
            } else {
                if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
                    callJSCallback(String.valueOf(310), "file extension error");
                    return false;
                }
                String msg = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_extension_error"));
                webView.loadUrl("javascript:alert('" + msg + "')");
            }
        } else {
            if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
                callJSCallback(String.valueOf(310), "file extension error");
                return false;
            }
            String msg = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_extension_error"));
            webView.loadUrl("javascript:alert('" + msg + "')");
        }
        // The alert paths reset here so stale URL and parameters cannot reach a later upload.
        resetMetaData();
        return false;
    }


    /**
     * Builds the header of the single file part, field name "files", ending in the blank line
     * after which the raw file bytes must follow directly.
     */
    private String getFileString(Uri uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("--")
                .append(boundary).append("\r\n");
        builder.append("Content-Disposition")
                .append(": ").append("form-data; name=\"")
                .append("files").append("\"; ").append("filename=\"")
                .append(displayName).append("\"\r\n");

        builder.append("Content-Type").append(":");
        builder.append(mimeType).append("\r\n");

        builder.append("\r\n");
        return builder.toString();
    }

    /**
     * Emits one form part per parameter, using the value's string form. For example {"id":7}
     * becomes a boundary line, Content-Disposition with name="id", a blank line, then "7" and
     * CRLF. parameters must have been set by openFileChooser.
     */
    private String getParamString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> item : parameters.entrySet()) {
            builder.append("--")
                    .append(boundary).append("\r\n");
            builder.append("Content-Disposition")
                    .append(": ").append("form-data; name=\"")
                    .append(item.getKey()).append("\"")
                    .append("\r\n").append("\r\n");

            builder.append(item.getValue());
            builder.append("\r\n");
        }

        return builder.toString();
    }

    private void resetMetaData() {
        url = null;
        parameters = null;
        extensions = null;
        // -1 limits make any later size check fail until new restrictions arrive.
        maxSize = -1;
        maxCount = -1;
        callback = null;
        displayName = null;
        size = 0;
        mimeType = null;
    }

    /**
     * Reads the first row for the Uri. If the query returns null or no rows, the fields keep their
     * reset values (null name, size 0, null MIME type).
     */
    @SuppressLint("NewApi")
    private void setMetaData(Uri uri) {

        String[] projection = new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = cursor.getString(nameIndex);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                size = cursor.getInt(sizeIndex);
                int mimeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                mimeType = cursor.getString(mimeIndex);

                Log.v(TAG, displayName + ":" + mimeType + ":" + size);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Posts to the WebView's thread because WebView calls must run on the UI thread, while
     * uploadImage calls this from a worker. Both arguments are quoted as JS string literals; the
     * callback name is inserted as is. Example: code "200", data "ok" gives javascript:cb("200",
     * "ok").
     */
    public void callJSCallback(final String code, final String data) {

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(code) + ", " + JSONObject.quote(data) + ")");
                // Runs after loadUrl has read callback, so clearing it here is ordered correctly.
                resetMetaData();
            }
        });
    }

    /**
     * The upload runs on the shared pool when one exists, else on a new thread, keeping network
     * work off the caller's thread.
     */
    public void executeUpload(Uri uri) {
        setMetaData(uri);
        if (checkRestrictions()) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    uploadImage(uri);
                }
            };
            ThreadPoolExecutor threadExecutor = ThreadPoolManager.getInstance().getThreadPool();
            if (threadExecutor == null) {
                Thread thread = new Thread(run);
                thread.start();
            } else {
                threadExecutor.execute(run);
            }
        }
    }

    /**
     * Invoked from page JavaScript. A JSONException stops parsing at the failing step, leaving the
     * later restriction fields with prior values. getJSONArray requires an "extensions" key. A
     * missing maxSize becomes 0, which rejects every file in checkRestrictions.
     */
    @JavascriptInterface
    public void openFileChooser(String url, String parameters, String restrictions, String callback) {
        Log.v(TAG, "openFileChooser For For Android 4.4+");
        this.url = url;
        try {
            this.parameters = Utils.toMap(new JSONObject(parameters));
            JSONObject json = new JSONObject(restrictions);
            this.extensions = Utils.toList(json.getJSONArray("extensions"));
            this.maxSize = json.optInt("maxSize");
            this.maxCount = json.optInt("maxCount");
            this.restrictionsAlertYn = json.optString("restrictionsAlertYn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callback = callback;

        openSelectImage();
    }

    /**
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits results to images that can be opened as
     * streams. The chosen Uri comes back through the activity's result with the stored code.
     * Without an activity nothing is launched.
     */
    public void openSelectImage() {
        if (activity == null) {
            Log.e(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Writes the body in this order: parameter parts, file part header, file bytes, CRLF, then the
     * closing "--boundary--" line. The order must match the boundary declared in Content-Type.
     */
    public void uploadImage(Uri uri) {
        try {
            HttpURLConnection uploadConn = (HttpURLConnection) new URL(url).openConnection();
            uploadConn.setDoInput(true); // Allow Inputs
            uploadConn.setDoOutput(true); // Allow Outputs
            uploadConn.setUseCaches(false); // Don't use a Cached Copy
            uploadConn.setRequestMethod("POST");
            uploadConn.setRequestProperty("Connection", "Keep-Alive");
            uploadConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(new BufferedOutputStream(uploadConn.getOutputStream()));

            // Send parameters
            request.write(getParamString().getBytes("UTF-8"));

            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            // Send file headers
            request.write(getFileString(uri).getBytes("UTF-8"));

            // Sending the file itself
            FileInputStream fileStream = new FileInputStream(fileDescriptor);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int bytesAvailable = 1024;
            byte[] buffer = new byte[bytesAvailable];
            int bytesRead = 0;
            while ((bytesRead = fileStream.read(buffer, 0, bytesAvailable)) != -1) {
                request.write(buffer, 0, bytesRead);
            }

            // Finish with a newline
            request.writeBytes("\r\n");
            fileStream.close();

            // Send ending
            request.writeBytes("--");
            request.writeBytes(this.boundary);
            request.writeBytes("--");
            request.writeBytes("\r\n");

            request.flush();
            request.close();

            // getResponseCode completes the request and waits for the server. For codes of 400 and
            // above the body comes from the error stream, which may be null and then yields an
            // empty string. Example: 413 sends "413" with the error body. Codes below 200 produce
            // no callback.
            int responseCode = uploadConn.getResponseCode();
            if (responseCode >= 200) {
                InputStream responseStream = responseCode >= 400 ? uploadConn.getErrorStream() : uploadConn.getInputStream();
                String inputLine;
                StringBuilder response = new StringBuilder();
                if (responseStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                }
                uploadConn.getResponseMessage();
                callJSCallback(String.valueOf(responseCode), response.toString());
            }
            uploadConn.disconnect();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            callJSCallback(String.valueOf(-1), ex.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            callJSCallback(String.valueOf(-1), ioe.toString());
        }
    }
}
