package net.zalvovan.m.billing.raven.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 요청 하나를 작업 스레드에서 보내고 결과를 메인 스레드의 콜백으로 전달한다. 파라미터는 form 으로 보낸다.<br>
 * Sends one request on a worker thread (the given pool, or a new thread) with the parameters form-encoded,
 * and hands the answer to the callback on the main thread: code 0 for HTTP 200, else the HTTP status or the
 * SDK's network code.
 */
public class NetworkThread {
    private static final int TIMEOUT_MS = 10000;

    private final NetworkEnvironment environment;
    private final ThreadPoolExecutor executor;
    private final NetworkCallback callback;

    public NetworkThread(NetworkEnvironment environment, ThreadPoolExecutor executor, NetworkCallback callback) {
        this.environment = environment;
        this.executor = executor;
        this.callback = callback;
    }

    public void start(final Map<String, String> params) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                request(params);
            }
        };
        if (executor != null) {
            executor.execute(task);
        } else {
            new Thread(task).start();
        }
    }

    private void request(Map<String, String> params) {
        int code;
        String message;
        String body = null;
        try {
            Uri.Builder form = new Uri.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            String query = form.build().getEncodedQuery();
            boolean get = "GET".equals(environment.getMethod());
            String url = environment.getUrl() + (get && query != null ? "?" + query : "");

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(environment.getMethod());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!get && query != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                body = bytes.toString("UTF-8");
            }
            code = status == HttpURLConnection.HTTP_OK ? 0 : status;
            message = connection.getResponseMessage();
            connection.disconnect();
        } catch (Exception e) {
            Log.d("NetworkThread", "request fail : " + environment.getUrl() + " " + e);
            // the SDK's network codes: 65540 timeout, 65539 network unavailable
            code = e instanceof SocketTimeoutException ? 65540 : 65539;
            message = e.toString();
        }

        final int resultCode = code;
        final String resultMessage = message;
        final String resultBody = body;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReceive(resultCode, resultMessage, resultBody);
            }
        });
    }
}
