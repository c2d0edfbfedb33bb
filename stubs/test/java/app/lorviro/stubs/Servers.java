// Stand-in servers for the LorviRo API, its storage hosts and the release server, which can't be
// had here. One HTTPS server on 127.0.0.1:443 serves them all by the Host the request names; the
// names reach it through stubs/hosts, and its certificate is made by the build (pom.xml).
package app.lorviro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    public static final StorageServer STORAGE = new StorageServer();
    public static final ApiServer API = new ApiServer(STORAGE);
    public static final ReleaseServer RELEASE = new ReleaseServer();
    private static HttpsServer server;

    private Servers() {}

    /** One stand-in: answers a request to its host. */
    interface Site {
        void answer(HttpExchange exchange) throws Exception;
    }

    /** Starts the servers once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
                Site site = host.equals("messenger-api.example") ? API
                    : host.equals("storage-project.example") || host.equals("functions-project.example") ? STORAGE
                    : host.equals("updates.example") ? RELEASE : null;
                if (site == null) send(exchange, 404, "{}");
                else site.answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) { return in.readAllBytes(); }
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // One exchange per connection: the JDK's HTTPS server now and then misses the next request
        // on a kept-alive TLS connection, and the client then waits until its read timeout.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
