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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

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
    private static final String[] SERVICE_KEYS = {"authUrl"};

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    /** Push allow flags by "serviceCode/userKey/registrationId". */
    private final Map<String, JSONObject> pushAllows = new HashMap<>();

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
        if (request.path.equals("/push/v1/push/allow")) {
            return pushAllow(request).toString();
        }
        if (request.path.equals("/push/v4/devices")) {
            JSONObject device = new JSONObject(request.body);
            return ok(new JSONObject().put("registrationId", device.getString("registrationId"))).toString();
        }
        if (request.path.equals("/push/channels")) {
            return new JSONObject().put("rt", "0").put("channelCustomSettings", new JSONArray()).toString();
        }
        return null;
    }

    /** Push allow flags: POST sets the flags it carries, GET gives them (never set: off). */
    private synchronized JSONObject pushAllow(Request request) throws JSONException {
        boolean set = request.method.equals("POST");
        JSONObject params = set ? new JSONObject(request.body) : new JSONObject();
        if (!set) {
            for (String pair : request.query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String key = params.getString("serviceCode") + "/" + params.getString("userKey") + "/"
                + params.getString("registrationId");
        JSONObject flags = pushAllows.computeIfAbsent(key, k -> new JSONObject());
        JSONObject resultData = new JSONObject();
        for (String name : new String[] {"allowNoticePush", "allowGamePush", "allowNightNoticePush"}) {
            if (set && params.has(name)) {
                flags.put(name, params.getBoolean(name));
            }
            resultData.put(name, flags.optBoolean(name, false));
        }
        return new JSONObject().put("success", true).put("resultData", resultData);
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
