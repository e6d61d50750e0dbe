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
    /** Addresses of the web view pages and of the notice, promotion, forum and review services. */
    private static final String[] WEBVIEW_KEYS = {"noticeUrl", "webviewUrl", "promotionUrl", "forumServerUrl",
            "forumApiUrl", "forumWebViewUrl", "ovenUrl", "consultUrl", "couponUrl", "gameGuideUrl",
            "channel_connect_url", "reviewInfoUrl", "reviewConsultUrl"};

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    /** Other GMC2 constants (the game's settings at the publisher); a run or test may change them. */
    private final Map<String, String> settings = new java.util.concurrent.ConcurrentHashMap<>(Map.of(
            "channelViewConf", "{\"guestPopupEnable\":true,\"defaultPopupEnable\":true,\"maxDefaultPopupCount\":3}"));
    private volatile int noticeCount = 1;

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

    /** Sets a GMC2 constant that is no address (null removes it). */
    public void setConstant(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    /** The number of notices posted for the game. */
    public void setNoticeCount(int count) {
        noticeCount = count;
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
        if (request.path.startsWith("/webviewUrl/mobileNotice/") && request.path.endsWith("/getNoticeCount")) {
            return new JSONObject().put("rtnCode", 0).put("totalCount", noticeCount).toString();
        }
        if (request.path.equals("/promotionUrl/v1")) {
            return promotions(new JSONObject(request.body).optInt("location")).toString();
        }
        if (request.path.equals("/forumServerUrl/cafe/officialCafeId")) {
            String gameCode = request.headers.getOrDefault("cookie", "").replaceAll(".*NMGameCode=([^;]*).*", "$1");
            return new JSONObject().put("resultCode", "SUCCESS").put("cafeId", "cafe-" + gameCode).toString();
        }
        if (request.path.equals("/reviewInfoUrl/v2/goodReview")) {
            return "GET".equals(request.method) ? review(form(request.query).get("serviceCode")).toString()
                    : new JSONObject().put("errorCode", 0).put("errorMessage", "").toString();
        }
        return null;
    }

    /** Promotions: one page for the location asked for. */
    private JSONObject promotions(int location) throws JSONException {
        JSONObject page = new JSONObject().put("seq", location).put("location", location).put("priority", 1)
                .put("type", "HTML").put("todayEnable", false).put("url", url() + "/promotionUrl/page/" + location);
        JSONObject promotion = new JSONObject().put("exposedDate", 0).put("webviews", new JSONArray().put(page));
        return new JSONObject().put("errorCode", 0).put("promotion", promotion);
    }

    /** The review settings of the game: open on every access, its store page named after the game code. */
    private JSONObject review(String gameCode) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("open", true).put("accessCount", 1)
                .put("version", 1).put("locale", "en_US").put("title", "Enjoying " + gameCode + "?")
                .put("description", "Leave a review").put("buttonMarket", "Review").put("buttonOpinion", "Opinion")
                .put("buttonLater1", "Later").put("rewardTitle", "Thank you").put("rewardDesc", "Reward sent")
                .put("buttonClose", "Close").put("bgImgUrl", url() + "/reviewInfoUrl/" + gameCode + ".png")
                .put("marketUrl", new JSONObject().put("googlePackage", "com.zalvovan." + gameCode));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(java.net.URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length < 2 ? "" : java.net.URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return values;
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
        for (String key : WEBVIEW_KEYS) {
            constants.put(key, url() + "/" + key);
        }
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
