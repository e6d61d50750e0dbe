package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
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

    private static final String REDIRECT = "redirect:";
    private static final String BAD_REQUEST = "400:";
    /** The publisher's hosts that the game names itself (the withdraw server), reached through proxyNamedHosts(). */
    private static final List<String> NAMED_HOSTS = List.of("apis.example", "dev-apis.example");
    private static final String[] GATEWAY_KEYS = {"gatewayUrl", "gatewayUrl_auth"};
    private static final String[] SERVICE_KEYS = {"authUrl", "termsUrl", "agreementUrl", "buyLimitUrl", "coppaUrl", "fraudFrontUrl", "logUrl", "secureLogUrl", "logContextUrl", "loggerUrl",
            // web view pages and the notice, promotion, forum and review services
            "noticeUrl", "webviewUrl", "promotionUrl", "forumServerUrl", "forumApiUrl", "forumWebViewUrl", "ovenUrl",
            "consultUrl", "couponUrl", "gameGuideUrl", "channel_connect_url", "reviewInfoUrl", "reviewConsultUrl"};

    /** The gateway's channel codes and the player fields that carry their keys. */
    private static final Map<String, String> CHANNEL_ID_KEYS = Map.of("1", "facebookKey", "2", "googleKey", "20", "mailUserKey");

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<String[]> failures = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> players = new ConcurrentHashMap<>();
    private final Map<String, String> channelLinks = new ConcurrentHashMap<>();
    private final String iapKey = randomBase64(32);
    private final String iapIv = randomBase64(16);
    private final AtomicLong transactions = new AtomicLong();
    private HttpsServer httpsServer;
    private File trustStore;
    private java.net.ServerSocket proxy;
    /** The players whose account withdrawal is registered. */
    private final java.util.Set<String> withdrawals = ConcurrentHashMap.newKeySet();
    /** The OTP codes issued and not yet used: the issuing player's id and region. */
    private final Map<String, JSONObject> otps = new ConcurrentHashMap<>();
    /** Per player, who took its player id over with its OTP codes. */
    private final Map<String, JSONArray> otpHistories = new ConcurrentHashMap<>();
    /** Push allow flags by "serviceCode/userKey/registrationId". */
    private final Map<String, JSONObject> pushAllows = new ConcurrentHashMap<>();
    /** Other GMC2 constants (the game's settings at the publisher); a run or test may change them. */
    private final Map<String, String> settings = new ConcurrentHashMap<>(Map.of(
            "channelViewConf", "{\"guestPopupEnable\":true,\"defaultPopupEnable\":true,\"maxDefaultPopupCount\":3}"));
    private volatile int noticeCount = 1;
    private volatile int reviewAccessCount = 1;
    private volatile boolean promotionsPosted = true;
    // what the terms, COPPA and buy limit servers keep per player
    private final Map<String, JSONObject> agreements = new ConcurrentHashMap<>();
    private final Map<String, Integer> coppaStates = new ConcurrentHashMap<>();
    private final Map<String, Integer> buyLimitLevels = new ConcurrentHashMap<>();
    private volatile boolean logServerBusy;

    /** The key and IV (GMC2 KEY_1, IV_1) with which the log context server encrypts the keys it confirms. */
    private static final byte[] LOG_CONTEXT_KEY = "standin-log-context-key-32-bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] LOG_CONTEXT_IV = "standin-log-iv16".getBytes(StandardCharsets.UTF_8);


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

    /**
     * The address (host:port) of an HTTPS listener of this server, for the callers that name only a host and
     * always use https (the SKU server). Its self-signed certificate is made on the first call, and this JVM
     * trusts it from then on (as a device would once the certificate is installed).
     */
    public synchronized String httpsHost() throws Exception {
        if (httpsServer == null) {
            char[] password = "standin".toCharArray();
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
                    "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:" + String.join(",dns:", NAMED_HOSTS),
                    "-validity", "2")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            store.deleteOnExit();
            trustStore = store;
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
            trust.init(keyStore);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

            httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            httpsServer.createContext("/", this::handle);
            httpsServer.start();
        }
        return "127.0.0.1:" + httpsServer.getAddress().getPort();
    }

    /**
     * Answers the https hosts that the game names itself, as a device's proxy setting and installed CA would:
     * this JVM's https proxy (https.proxyHost/https.proxyPort) becomes a listener here that tunnels a CONNECT
     * to one of those hosts into the https listener, whose certificate names them and which the JVM's trust
     * store (javax.net.ssl.trustStore) then holds. Other hosts are refused.
     */
    public synchronized void proxyNamedHosts() throws Exception {
        int https = Integer.parseInt(httpsHost().split(":")[1]);
        proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!proxy.isClosed()) {
                java.net.Socket client = proxy.accept();
                daemon(() -> tunnel(client, https));
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private interface IOTask {
        void run() throws IOException;
    }

    private static void daemon(IOTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the connection or the listener closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** One proxy connection: "CONNECT host:port" and its headers, then the bytes both ways. */
    private static void tunnel(java.net.Socket client, int httpsPort) throws IOException {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] connect = head.toString(StandardCharsets.ISO_8859_1).split("[ :]", 4);
            OutputStream out = client.getOutputStream();
            if (!connect[0].equals("CONNECT") || !NAMED_HOSTS.contains(connect[1])) {
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (java.net.Socket server = new java.net.Socket("127.0.0.1", httpsPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                daemon(() -> in.transferTo(server.getOutputStream()));
                server.getInputStream().transferTo(out);
            }
        }
    }

    /** Links a channel key to a player, as an earlier connect on another device would have. */
    public void linkChannel(String channelCode, String channelKey, String playerId) {
        channelLinks.put(channelCode + "/" + channelKey, playerId);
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

    /** The review asks on every n-th access; 0 leaves the count out of the settings. */
    public void setReviewAccessCount(int count) {
        reviewAccessCount = count;
    }

    /** Without promotions posted, the promotion reply names no pages. */
    public void setPromotionsPosted(boolean posted) {
        promotionsPosted = posted;
    }

    /** While busy, the log servers put every batch off ("RETRY"), as a loaded log server does. */
    public void setLogServerBusy(boolean busy) {
        logServerBusy = busy;
    }

    public void stop() {
        server.stop(0);
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        if (proxy != null) {
            try {
                proxy.close();
            } catch (IOException e) {
                // already closed
            }
        }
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
        int status = answer == null ? 404 : 200;
        if (answer != null && answer.startsWith(BAD_REQUEST)) {
            answer = answer.substring(BAD_REQUEST.length());
            status = 400;
        }
        if (answer != null && answer.startsWith(REDIRECT)) {
            exchange.getResponseHeaders().set("Location", answer.substring(REDIRECT.length()));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (answer != null && answer.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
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
        if (request.path.startsWith("/mobileauth/v2/players/") && segments.length == 7 && "withdraw".equals(segments[5])) {
            return withdraw(segments[4], "register".equals(segments[6]), request.headers.get("accesstoken"));
        }
        if (request.path.equals("/product/product_list_select")) {
            return skuList(new JSONObject(form(request.body).get("param"))).toString();
        }
        if (request.path.equals("/v1/regist")) {
            return regist(form(request.body)).toString();
        }
        if (request.path.equals("/v1/verify")) {
            return verify(new JSONArray(form(request.body).get("receiptData"))).toString();
        }
        if (request.path.equals("/fraudFrontUrl")) {
            return "<html><script>function responsePay(status, tid) { document.body.append(status); }</script><body>"
                    + form(request.query).get("userAccount") + " <button onclick=\"IAP.closeView()\">OK</button></body></html>";
        }
        if (request.path.startsWith("/authUrl/emailauth/")) {
            return emailAuth(segments[3], form(request.method.equals("GET") ? request.query : request.body));
        }
        if (request.path.startsWith("/mobileauth/v2/channels/") && segments.length == 7) {
            return getChannel(segments[4], segments[6]).toString();
        }
        if (request.path.startsWith("/mobileauth/v2/players/") && segments.length == 7 && "channels".equals(segments[5])) {
            return setChannel(segments[4], segments[6], new JSONObject(request.body)).toString();
        }
        if (request.path.equals("/otp") || request.path.startsWith("/otp/")) {
            return otp(segments.length > 2 ? segments[2] : "info", form(request.body)).toString();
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
        if (request.path.equals("/logUrl") || request.path.equals("/secureLogUrl/")) {
            return logBatch(request.body);
        }
        if (request.path.startsWith("/logContextUrl/logcontext")) {
            return logContext(new JSONObject(request.body)).toString();
        }
        if (request.path.equals("/loggerUrl")) {
            return monitoringLogs(request.body);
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
        return null;
    }

    /** Withdraw server: registers or cancels the withdrawal of the player the game token is of. */
    private String withdraw(String playerId, boolean register, String accessToken) throws JSONException {
        if (!("token-" + playerId).equals(accessToken)) {
            return BAD_REQUEST + error(401, "invalid access token");
        }
        if (register ? !withdrawals.add(playerId) : !withdrawals.remove(playerId)) {
            return BAD_REQUEST + error(409, register ? "withdrawal already registered" : "no withdrawal registered");
        }
        return ok(new JSONObject().put("playerId", playerId)).toString();
    }

    /**
     * OTP: issues a code to a signed-in player (with who used its earlier codes), tells the owner of a code,
     * and, on verify, hands the owner's id to the player who gave the code; a code is used once.
     */
    private JSONObject otp(String action, Map<String, String> form) throws JSONException {
        String playerId = form.get("playerId");
        if (!("token-" + playerId).equals(form.get("gameToken"))) {
            return result(401);
        }
        if ("issue".equals(action)) {
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, Integer.parseInt(form.get("otpLength")));
            otps.put(code, new JSONObject().put("playerId", playerId).put("gameRegion", player(playerId, "").optString("gameRegion")));
            return result(200).put("resultData", new JSONObject().put("otpCode", code)
                    .put("otpAuthenticationHistories", otpHistories.getOrDefault(playerId, new JSONArray())));
        }
        JSONObject owner = "verify".equals(action) ? otps.remove(form.get("otpCode")) : otps.get(form.get("otpCode"));
        if (owner == null) {
            return result(404);
        }
        String ownerId = owner.getString("playerId");
        if ("verify".equals(action)) {
            otpHistories.computeIfAbsent(ownerId, id -> new JSONArray()).put(new JSONObject().put("gameCode", form.get("gameCode"))
                    .put("otpAuthPlayerId", playerId).put("creationDate", java.time.Instant.now().toString()));
            return result(200).put("resultData", owner);
        }
        return result(200).put("resultData", new JSONObject(owner.toString())
                .put("otpAuthenticationHistories", otpHistories.getOrDefault(ownerId, new JSONArray())));
    }

    /** SKU server: the game's product list, two products of the kind asked for. */
    private static JSONArray skuList(JSONObject query) throws JSONException {
        String game = query.optString("gameCode");
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            list.put(new JSONObject()
                    .put("PRODUCT_NO", game + "_item" + i)
                    .put("STORE_PRODUCT_NO", storeProduct(game, game + "_item" + i))
                    .put("PRODUCT_NAME", "Item " + i)
                    .put("AMOUNT", String.valueOf(1100 * i))
                    .put("CURRENCY_CD", "KRW")
                    .put("CURRENCY_SYMBOL", "\u20a9")
                    .put("KIND_TYPE", query.optString("kindType", "D")));
        }
        return list;
    }

    private static String storeProduct(String game, String itemId) {
        return "com.zalvovan." + game + "." + itemId;
    }

    /** Payment proxy: registers a purchase of the item, as the game server's registration (fraud mode ids start with 5). */
    private JSONObject regist(Map<String, String> form) throws JSONException {
        String game = form.get("gameCode");
        String prefix = "FR".equals(form.get("modeFlag")) ? "5" : "1";
        return new JSONObject().put("resCode", 0)
                .put("transactionId", prefix + String.format("%017d", transactions.incrementAndGet()))
                .put("applicationId", "com.zalvovan." + game)
                .put("productId", storeProduct(game, form.get("itemId")))
                .put("itemId", form.get("itemId"))
                .put("amount", 1100)
                .put("currencyUnit", "KRW");
    }

    /** Payment proxy: every purchase sent is verified. */
    private static JSONObject verify(JSONArray purchases) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < purchases.length(); i++) {
            results.put(new JSONObject().put("transactionId", purchases.getJSONObject(i).optString("transactionId")).put("result", 0));
        }
        return new JSONObject().put("resCode", 0).put("results", results);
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

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String randomBase64(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.getEncoder().encodeToString(data);
    }

    /** Push allow flags: POST sets the flags it carries, GET gives them (never set: off). */
    private synchronized JSONObject pushAllow(Request request) throws JSONException {
        boolean set = request.method.equals("POST");
        JSONObject params = set ? new JSONObject(request.body) : new JSONObject(form(request.query));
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

    /** Promotions: one page for the location asked for. */
    private JSONObject promotions(int location) throws JSONException {
        JSONObject page = new JSONObject().put("seq", location).put("location", location).put("priority", 1)
                .put("type", "HTML").put("todayEnable", false).put("url", url() + "/promotionUrl/page/" + location);
        JSONObject promotion = new JSONObject().put("exposedDate", 0).putOpt("webviews", promotionsPosted ? new JSONArray().put(page) : null);
        return new JSONObject().put("errorCode", 0).put("promotion", promotion);
    }

    /** The review settings of the game: open, its store page named after the game code. */
    private JSONObject review(String gameCode) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("open", true).putOpt("accessCount", reviewAccessCount == 0 ? null : reviewAccessCount)
                .put("version", 1).put("locale", "en_US").put("title", "Enjoying " + gameCode + "?")
                .put("description", "Leave a review").put("buttonMarket", "Review").put("buttonOpinion", "Opinion")
                .put("buttonLater1", "Later").put("rewardTitle", "Thank you").put("rewardDesc", "Reward sent")
                .put("buttonClose", "Close").put("bgImgUrl", url() + "/reviewInfoUrl/" + gameCode + ".png")
                .put("marketUrl", new JSONObject().put("googlePackage", "com.zalvovan." + gameCode));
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
        constants.put("iapKey", iapKey).put("iapIv", iapIv).put("iapRemainPendingResult", "false");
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
        for (Map.Entry<String, String> link : channelLinks.entrySet()) {
            String[] codeAndKey = link.getKey().split("/", 2);
            if (link.getValue().equals(player.getString("playerId")) && CHANNEL_ID_KEYS.containsKey(codeAndKey[0])) {
                player.put(CHANNEL_ID_KEYS.get(codeAndKey[0]), codeAndKey[1]);
            }
        }
        JSONObject resultData = new JSONObject()
                .put("accessToken", "token-" + player.getString("playerId"))
                .put("player", player)
                .put("cipherKeyList", new JSONArray());
        return ok(resultData);
    }

    /** The player a channel key is linked to, or 404. */
    private JSONObject getChannel(String channelCode, String channelKey) throws JSONException {
        String playerId = channelLinks.get(channelCode + "/" + channelKey);
        if (playerId == null) {
            return error(404, "channel key is not linked");
        }
        return ok(new JSONObject().put("playerId", playerId).put("gameRegion", "KR").put("joinedCountryCode", "KR"));
    }

    /**
     * Links the channel key of the channel token ("{key}:{nonce}", as the vendor stand-ins give it) to the
     * player, or, when the target is another player, checks that the key is that player's (a load).
     */
    private JSONObject setChannel(String playerId, String channelCode, JSONObject body) throws JSONException {
        String token = body.optString("channelAccessToken");
        if (!token.contains(":")) {
            return error(401, "invalid channel token");
        }
        String link = channelCode + "/" + token.substring(0, token.indexOf(':'));
        String target = body.optString("targetPlayerId");
        String linked = channelLinks.get(link);
        if (!target.equals(playerId)) {
            return target.equals(linked) ? ok(new JSONObject()) : error(404, "channel key is not linked to the target player");
        }
        if (linked != null && !linked.equals(playerId)) {
            return error(409, "channel key is linked to another player");
        }
        for (Map.Entry<String, String> other : channelLinks.entrySet()) {
            if (other.getValue().equals(playerId) && other.getKey().startsWith(channelCode + "/") && !other.getKey().equals(link)) {
                return error(409, "player is linked to another channel key");
            }
        }
        channelLinks.put(link, playerId);
        return ok(new JSONObject());
    }

    /**
     * The email account pages and token check. The authenticate page asks for an email address; once sent,
     * it goes to the SDK's "authenticate" deep link with the account: its user key is fixed by the address,
     * its access token reads "{user key}:{nonce}". The signed-in pages and the token check take such a token.
     */
    private String emailAuth(String page, Map<String, String> params) throws JSONException {
        String userKey = params.getOrDefault("userKey", "");
        boolean signedIn = !userKey.isEmpty() && params.getOrDefault("accessToken", "").startsWith(userKey + ":");
        switch (page) {
            case "authenticate":
                String email = params.get("emailAddress");
                if (email == null) {
                    return "<html><body><form><input name=\"emailAddress\"/><input type=\"password\" name=\"password\"/>"
                            + "<input type=\"hidden\" name=\"gameCode\" value=\"" + params.get("gameCode") + "\"/></form></body></html>";
                }
                String key = String.format("%032x", new java.math.BigInteger(1, md5(email)));
                return REDIRECT + "nm" + params.get("gameCode") + "://nmwebview/authenticate?resultCode=0&loginType=1"
                        + "&emailAddress=" + java.net.URLEncoder.encode(email, StandardCharsets.UTF_8) + "&userKey=" + key
                        + "&accessToken=" + key + "%3A" + java.util.UUID.randomUUID() + "&refreshToken=" + java.util.UUID.randomUUID()
                        + "&expiresIn=3600";
            case "account":
            case "recovery":
                return signedIn ? "<html><body>" + page + " " + userKey + "</body></html>" : null;
            case "token":
                if (!signedIn) {
                    return new JSONObject().put("resultCode", 4001).put("resultMessage", "invalid token").toString();
                }
                JSONObject token = new JSONObject().put("accessToken", userKey + ":" + java.util.UUID.randomUUID()).put("expiresIn", 3600);
                return new JSONObject().put("resultCode", 0).put("resultMessage", "success").put("resultData", token).toString();
            default:
                return null;
        }
    }

    private static byte[] md5(String text) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int errorCode, String errorMessage) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage);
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
