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
import java.util.concurrent.ConcurrentHashMap;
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
    private static final String[] SERVICE_KEYS = {"authUrl", "termsUrl", "agreementUrl", "buyLimitUrl", "coppaUrl"};
    /** Addresses of the web view pages and of the notice, promotion, forum and review services. */
    private static final String[] WEBVIEW_KEYS = {"noticeUrl", "webviewUrl", "promotionUrl", "forumServerUrl",
            "forumApiUrl", "forumWebViewUrl", "ovenUrl", "consultUrl", "couponUrl", "gameGuideUrl",
            "channel_connect_url", "reviewInfoUrl", "reviewConsultUrl"};

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<String[]> failures = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> players = new ConcurrentHashMap<>();
    /** Other GMC2 constants (the game's settings at the publisher); a run or test may change them. */
    private final Map<String, String> settings = new java.util.concurrent.ConcurrentHashMap<>(Map.of(
            "channelViewConf", "{\"guestPopupEnable\":true,\"defaultPopupEnable\":true,\"maxDefaultPopupCount\":3}"));
    private volatile int noticeCount = 1;
    // what the terms, COPPA and buy limit servers keep per player
    private final Map<String, JSONObject> agreements = new ConcurrentHashMap<>();
    private final Map<String, Integer> coppaStates = new ConcurrentHashMap<>();
    private final Map<String, Integer> buyLimitLevels = new ConcurrentHashMap<>();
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

    /** Makes the next request whose path starts with the prefix answer the error code, as the gateway does. */
    public void fail(String pathPrefix, int errorCode, String errorMessage) {
        failures.add(new String[]{pathPrefix, String.valueOf(errorCode), errorMessage});
    }

    /** Links a channel key to the player, as a channel connection made earlier (on any device) did. */
    public void link(String playerId, String idKey, String channelKey) throws JSONException {
        player(playerId, "").put(idKey, channelKey);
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
        for (String[] failure : failures) {
            if (request.path.startsWith(failure[0]) && failures.remove(failure)) {
                return new JSONObject().put("errorCode", Integer.parseInt(failure[1]))
                        .put("errorMessage", failure[2]).put("errorCause", failure[2]).toString();
            }
        }
        if (request.path.startsWith("/gmc2/")) {
            return constants().toString();
        }
        if (request.path.startsWith("/mobileauth/v2/players/") && request.path.endsWith("/accessToken")) {
            String country = request.body.isEmpty() ? "" : new JSONObject(request.body).optString("countryCode");
            return accessToken(player(segments[4], country)).toString();
        }
        if (request.path.startsWith("/termsUrl/game/")) {
            return terms(segments, form(request.query)).toString();
        }
        if (request.path.equals("/agreementUrl/agreement/multiple")) {
            return agreement(request).toString();
        }
        if (request.path.equals("/coppaUrl/v1/coppa/status")) {
            Integer state = coppaStates.get(form(request.query).get("playerId"));
            return (state == null ? result(1000) : result(200).put("resultData", new JSONObject().put("state", state))).toString();
        }
        if (request.path.equals("/coppaUrl/v1/coppa/register")) {
            Map<String, String> form = form(request.body);
            Integer old = coppaStates.putIfAbsent(form.get("playerId"), Integer.valueOf(form.get("level")));
            return result(old == null ? 200 : 1002).toString();
        }
        if (request.path.equals("/buyLimitUrl/v1/buylimit/user")) {
            return buyLimit(request).toString();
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

    /** The terms of the country asked (codes end with its language), one of them when the path names it. */
    private JSONObject terms(String[] segments, Map<String, String> query) throws JSONException {
        String country = query.get("country");
        String suffix = "KR".equals(country) ? "ko" : String.valueOf(country).toLowerCase();
        JSONArray list = new JSONArray();
        for (String code : new String[]{"terms_of_service", "privacy_policy", "game_news_and_offers"}) {
            list.put(new JSONObject().put("termsCode", code + "_" + suffix).put("title", code.replace('_', ' '))
                    .put("url", url() + "/termsUrl/page/" + segments[3] + "/" + code + "_" + suffix)
                    .put("required", code.startsWith("game_news") ? "N" : "Y").put("contentExists", "Y"));
        }
        if (segments.length > 5) {
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("termsCode").equals(segments[5])) {
                    return result(0).put("resultData", list.getJSONObject(i));
                }
            }
            return result(0).put("resultData", new JSONObject());
        }
        return result(0).put("resultData", list);
    }

    /** Agreements: posted as {playerId, agreementList:[{type, agreementFlag}]}, read back by playerId. */
    private JSONObject agreement(Request request) throws JSONException {
        if (request.method.equals("POST")) {
            JSONObject body = new JSONObject(request.body);
            JSONObject saved = agreements.computeIfAbsent(body.getString("playerId"), k -> new JSONObject());
            JSONArray list = body.getJSONArray("agreementList");
            for (int i = 0; i < list.length(); i++) {
                saved.put(list.getJSONObject(i).getString("type"), list.getJSONObject(i).getString("agreementFlag"));
            }
            return new JSONObject().put("errorCode", 0);
        }
        JSONObject saved = agreements.get(form(request.query).get("playerId"));
        if (saved == null) {
            return new JSONObject().put("errorCode", 30001).put("errorMessage", "agreement is empty");
        }
        JSONArray list = new JSONArray();
        for (java.util.Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String type = keys.next();
            list.put(new JSONObject().put("type", type).put("agreementFlag", saved.getString(type)));
        }
        return ok(new JSONObject().put("agreementList", list));
    }

    /**
     * Buy limit level of a player: read (GET), or set from the birth date the buy limit page posts
     * (under 16: 1, 16 to 20: 2, older: 0). No level yet: 1000.
     */
    private JSONObject buyLimit(Request request) throws JSONException {
        if (request.method.equals("POST")) {
            Map<String, String> form = form(request.body);
            int age = java.time.Period.between(java.time.LocalDate.parse(form.get("birthDate")), java.time.LocalDate.now()).getYears();
            buyLimitLevels.put(form.get("playerId"), age < 16 ? 1 : age <= 20 ? 2 : 0);
        }
        Integer level = buyLimitLevels.get(form(request.method.equals("POST") ? request.body : request.query).get("playerId"));
        if (level == null) {
            return result(1000);
        }
        long expiration = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        return result(200).put("resultData", new JSONObject().put("userLevel", level).put("expiration", expiration));
    }

    private static JSONObject result(int resultCode) throws JSONException {
        return new JSONObject().put("resultCode", resultCode).put("resultMessage", resultCode == 200 || resultCode == 0 ? "Success" : "");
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

    /** The player of the gateway: it joins in the country its first sign-in names, whose region it plays in. */
    private JSONObject player(String playerId, String countryCode) throws JSONException {
        JSONObject player = players.computeIfAbsent(playerId, id -> new JSONObject());
        if (!player.has("joinedCountryCode") && !countryCode.isEmpty()) {
            player.put("gameRegion", countryCode).put("joinedCountryCode", countryCode);
        }
        return player.put("playerId", playerId);
    }

    /** Sign-in and refresh: a game token for the player of the path. */
    private JSONObject accessToken(JSONObject player) throws JSONException {
        JSONObject resultData = new JSONObject()
                .put("accessToken", "token-" + player.getString("playerId"))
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
