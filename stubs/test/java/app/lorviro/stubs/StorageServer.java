// Stand-in for the storage hosts (storage-project.example, functions-project.example): PUT /{name}
// keeps a body and its content type, GET /{name} returns them.
package app.lorviro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StorageServer implements Servers.Site {
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    void put(String name, String type, byte[] bytes) { files.put(name, new Object[] {type, bytes}); }

    @Override public void answer(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("PUT")) {
            put(name, exchange.getRequestHeaders().getFirst("Content-Type"), Servers.body(exchange));
            Servers.send(exchange, 200, "{}");
        } else if (exchange.getRequestMethod().equals("GET") && files.containsKey(name)) {
            Servers.send(exchange, 200, (String) files.get(name)[0], (byte[]) files.get(name)[1]);
        } else {
            Servers.send(exchange, 404, "{}");
        }
    }
}
