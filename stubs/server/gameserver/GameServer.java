// Stand-in for the game's servers (version, log, heartbeat); not part of the app. It serves the
// files of a folder on 127.0.0.1 over HTTP, or over HTTPS with a keystore that keytool made,
// answers a Range request with 206 (416 past the end), and appends each request to the folder's
// requests.log: "GET <uri>" or "POST <uri> <body>", answering a POST with 200.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    private final File root;
    private final HttpServer server;

    /** keystore: a PKCS12 file for HTTPS, or null for HTTP. */
    public GameServer(File root, String keystore, String password) throws Exception {
        this.root = root;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** The requests seen so far, a line each. */
    public List<String> requests() throws IOException {
        File log = new File(root, "requests.log");
        return log.exists() ? Files.readAllLines(log.toPath()) : List.of();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        if ("POST".equals(exchange.getRequestMethod())) {
            line += " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.write(new File(root, "requests.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        File file = new File(root, exchange.getRequestURI().getPath());
        if ("POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, new byte[0]);
        } else if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(exchange, 200, body);
                return;
            }
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from >= body.length) {
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(exchange, 206, Arrays.copyOfRange(body, from, body.length));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
