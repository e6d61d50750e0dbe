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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
    private static final String[] SERVICE_KEYS = {"authUrl", "fraudFrontUrl"};

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<String[]> failures = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> players = new ConcurrentHashMap<>();
    private final String iapKey = randomBase64(32);
    private final String iapIv = randomBase64(16);
    private final AtomicLong transactions = new AtomicLong();
    private HttpsServer httpsServer;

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
                    "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            store.delete();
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

    public void stop() {
        server.stop(0);
        if (httpsServer != null) {
            httpsServer.stop(0);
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
        return null;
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

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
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
