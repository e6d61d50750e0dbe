package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's patch CDN: a plain static file server on 127.0.0.1 that serves the files of a
 * directory (404 for a missing file) and records the path of every request it receives.
 */
public final class CdnServer {
    private final HttpServer server;
    private final File root;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private CdnServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    public static CdnServer start(File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CdnServer cdn = new CdnServer(http, root);
        http.createContext("/", cdn::handle);
        http.start();
        return cdn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths requested that start with the prefix, in the order received. */
    public List<String> received(String pathPrefix) {
        List<String> list = new ArrayList<>();
        for (String path : received) {
            if (path.startsWith(pathPrefix)) {
                list.add(path);
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile();
        received.add(path);
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
