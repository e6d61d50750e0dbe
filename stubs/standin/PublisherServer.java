package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the publisher's servers (GMC2 constants, auth gateway and the services behind the
 * GMC2 addresses), on 127.0.0.1. Every service address in the constants it serves points back at it:
 * gateway keys at its root, every other address at "/{key}". It answers the paths the SDK calls with
 * the fields the SDK reads, built from the request, and records every request it receives.
 */
public final class PublisherServer {

    /** A request as received: the body is un-gzipped when it came compressed. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private static final String[] GATEWAY_KEYS = {"gatewayUrl", "gatewayUrl_auth"};
    private static final String[] SERVICE_KEYS = {"authUrl", "logUrl", "secureLogUrl", "logContextUrl", "loggerUrl"};

    /** The key and IV (GMC2 KEY_1, IV_1) with which the log context server encrypts the keys it confirms. */
    private static final byte[] LOG_CONTEXT_KEY = "standin-log-context-key-32-bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] LOG_CONTEXT_IV = "standin-log-iv16".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private volatile boolean logServerBusy;

    private PublisherServer(HttpServer server) {
        this.server = server;
    }

    public static PublisherServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        PublisherServer publisher = new PublisherServer(http);
        http.createContext("/", publisher::handle);
        http.start();
        return publisher;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> received() {
        return new ArrayList<>(received);
    }

    /** The requests received whose path starts with the prefix. */
    public List<Request> received(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request request : received) {
            if (request.path.startsWith(pathPrefix)) {
                list.add(request);
            }
        }
        return list;
    }

    /** Sets one of the game's GMC2 settings (e.g. "useDietGameLog"), served from the next GMC2 request on. */
    public void setConstant(String key, String value) {
        settings.put(key, value);
    }

    /** While busy, the log servers put every batch off ("RETRY"), as a loaded log server does. */
    public void setLogServerBusy(boolean busy) {
        logServerBusy = busy;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey().toLowerCase(), String.join(",", entry.getValue()));
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers, readBody(exchange));
        received.add(request);

        String answer;
        try {
            answer = answer(request);
        } catch (JSONException e) {
            answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Request request) throws JSONException {
        String[] segments = request.path.split("/");
        if (request.path.startsWith("/gmc2/")) {
            return constants().toString();
        }
        if (request.path.startsWith("/mobileauth/v2/players/") && request.path.endsWith("/accessToken")) {
            return accessToken(segments[4]).toString();
        }
        if (request.path.equals("/logUrl") || request.path.equals("/secureLogUrl/")) {
            return logBatch(request.body);
        }
        if (request.path.startsWith("/logContextUrl/logcontext")) {
            return logContext(new JSONObject(request.body)).toString();
        }
        if (request.path.equals("/loggerUrl")) {
            return monitoringLogs(request.body);
        }
        return null;
    }

    /** The game/platform log servers: a batch "body={...,I_LogDes:[logs]}" is taken, or put off while busy. */
    private String logBatch(String body) throws JSONException {
        new JSONObject(body.substring(body.indexOf('=') + 1)).getJSONArray("I_LogDes");
        return logServerBusy ? "\"RETRY\"" : "\"OK\"";
    }

    /** The log context server: keeps the common log that diet logs refer to, and confirms its key encrypted. */
    private static JSONObject logContext(JSONObject context) throws JSONException {
        JSONObject answer = new JSONObject().put("resultCode", 1).put("postfix", 1);
        for (String key : new String[] {"logContextKey", "logContextGameKey", "logContextPlatformKey"}) {
            if (context.has(key)) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LOG_CONTEXT_KEY, "AES"),
                            new IvParameterSpec(LOG_CONTEXT_IV));
                    byte[] encrypted = cipher.doFinal(context.getString(key).getBytes(StandardCharsets.UTF_8));
                    answer.put(key, Base64.getEncoder().encodeToString(encrypted));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return answer;
    }

    /** The monitoring log server: one JSON log a line (ndjson); answers how many it took. */
    private String monitoringLogs(String body) throws JSONException {
        String[] lines = body.split("\n");
        for (String line : lines) {
            new JSONObject(line);
        }
        return new JSONObject().put("count", lines.length).toString();
    }

    /** GMC2: every service address points back at this server. */
    private JSONObject constants() throws JSONException {
        JSONObject constants = new JSONObject();
        for (String key : GATEWAY_KEYS) {
            constants.put(key, url());
        }
        for (String key : SERVICE_KEYS) {
            constants.put(key, url() + "/" + key);
        }
        constants.put("useLogger", "true").put("loggerAuthentication", "standin")
                .put("KEY_1", Base64.getEncoder().encodeToString(LOG_CONTEXT_KEY))
                .put("IV_1", Base64.getEncoder().encodeToString(LOG_CONTEXT_IV));
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            constants.put(setting.getKey(), setting.getValue());
        }
        JSONObject resultData = new JSONObject()
                .put("geoIp", new JSONObject().put("isoCity", "Seoul"))
                .put("geolocation", "KR")
                .put("clientIp", "127.0.0.1")
                .put("checksum", Integer.toHexString(constants.toString().hashCode()))
                .put("constants", constants);
        return ok(resultData);
    }

    /** Sign-in and refresh: a game token for the player of the path. */
    private JSONObject accessToken(String playerId) throws JSONException {
        JSONObject player = new JSONObject()
                .put("playerId", playerId)
                .put("gameRegion", "KR")
                .put("joinedCountryCode", "KR");
        JSONObject resultData = new JSONObject()
                .put("accessToken", "token-" + playerId)
                .put("player", player)
                .put("cipherKeyList", new JSONArray());
        return ok(resultData);
    }

    private static JSONObject ok(JSONObject resultData) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("resultData", resultData);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        byte[] data = bytes.toByteArray();
        if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            data = new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
