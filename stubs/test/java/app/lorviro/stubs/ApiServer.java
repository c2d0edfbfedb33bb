// Stand-in for the LorviRo API (messenger-api.example): sessions by cookie, native push devices,
// heartbeats, messages, calls and files, and the server-sent event stream /api/events.
package app.lorviro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer implements Servers.Site {
    /** The Firebase project the server pushes through: a setting. */
    public volatile String projectId = "lorviro-messenger";
    /** Native push devices by deviceId, each {token, sessionId}. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Calls by id: their status. */
    public final Map<String, String> calls = new ConcurrentHashMap<>();
    /** While set, GET /api/calls runs it after listing the calls and before answering, as a slow server would. */
    public volatile Callable<?> listing;
    private final StorageServer storage;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Every event queued, each {event, data, deliveryId}; its stream id is its index plus one. */
    private final List<JSONObject> events = new ArrayList<>();

    ApiServer(StorageServer storage) { this.storage = storage; }

    @Override public void answer(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("POST /api/login")) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, json(exchange).optString("name", "user"));
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
            Servers.send(exchange, 200, "{}");
            return;
        }
        Matcher cookie = Pattern.compile("(?:^|;\\s*)session=([^;]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        String session = cookie.find() ? cookie.group(1) : "";
        String name = sessions.get(session);
        if (name == null) { Servers.send(exchange, 401, "{\"error\":\"unauthorized\"}"); return; }
        Matcher end = Pattern.compile("POST /api/calls/([A-Za-z0-9_-]+)/end").matcher(route);
        Matcher file = Pattern.compile("GET /api/files/([A-Za-z0-9._-]+)").matcher(route);
        long now = System.currentTimeMillis();
        if (route.equals("POST /api/logout")) {
            sessions.remove(session);
            Servers.send(exchange, 200, "{}");
        } else if (route.equals("GET /api/native-push/config")) {
            Servers.send(exchange, 200, new JSONObject().put("projectId", projectId).toString());
        } else if (route.equals("POST /api/native-push/devices")) {
            JSONObject device = json(exchange);
            String pushSession = UUID.randomUUID().toString();
            devices.put(device.getString("deviceId"), new JSONObject().put("token", device.getString("token")).put("sessionId", pushSession));
            Servers.send(exchange, 200, new JSONObject().put("sessionId", pushSession).put("configured", true).toString());
        } else if (route.equals("POST /api/heartbeat")) {
            Servers.send(exchange, 200, "{}");
        } else if (route.equals("POST /api/messages")) {
            JSONObject body = json(exchange);
            JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString()).put("conversationId", body.getString("conversationId"))
                .put("from", name).put("text", body.getString("text"));
            queue("message", message);
            queue("notification", new JSONObject().put("type", "message").put("id", "notice-" + message.getString("id"))
                .put("conversationId", message.getString("conversationId")).put("title", name).put("body", message.getString("text"))
                .put("expiresAt", now + 600_000));
            Servers.send(exchange, 200, message.toString());
        } else if (route.equals("POST /api/calls")) {
            String conversation = json(exchange).getString("conversationId");
            String id = UUID.randomUUID().toString();
            calls.put(id, "ringing");
            queue("call", new JSONObject().put("id", id).put("status", "ringing").put("conversationId", conversation));
            queue("notification", new JSONObject().put("type", "call").put("id", "notice-" + id).put("callId", id)
                .put("conversationId", conversation).put("title", name).put("body", "Incoming call").put("expiresAt", now + 60_000));
            Servers.send(exchange, 200, new JSONObject().put("id", id).put("status", "ringing").toString());
        } else if (route.equals("GET /api/calls")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> call : calls.entrySet()) list.put(new JSONObject().put("id", call.getKey()).put("status", call.getValue()));
            Callable<?> slow = listing;
            if (slow != null) slow.call();
            Servers.send(exchange, 200, list.toString());
        } else if (end.matches() && calls.containsKey(end.group(1))) {
            calls.put(end.group(1), "ended");
            queue("call-update", new JSONObject().put("id", end.group(1)).put("status", "ended"));
            Servers.send(exchange, 200, new JSONObject().put("id", end.group(1)).put("status", "ended").toString());
        } else if (route.equals("POST /api/files")) {
            // One multipart part, "file": kept in storage under a new name.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            byte[] body = Servers.body(exchange);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("\r\n\r\n") + 4;
            String headers = text.substring(0, start);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher mime = Pattern.compile("Content-Type: (\\S+)").matcher(headers);
            if (!filename.find() || !mime.find()) { Servers.send(exchange, 400, "{}"); return; }
            String stored = UUID.randomUUID() + "-" + filename.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            storage.put(stored, mime.group(1), Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary + "--", start)));
            Servers.send(exchange, 200, new JSONObject().put("name", stored).toString());
        } else if (file.matches()) {
            exchange.getResponseHeaders().set("Location", "https://storage-project.example/" + file.group(1));
            Servers.send(exchange, 302, "application/json", new byte[0]);
        } else if (route.equals("GET /api/events")) {
            stream(exchange, session);
        } else {
            Servers.send(exchange, 404, "{}");
        }
    }

    /** Queues again the event with this deliveryId, as a server that delivers at least once may. */
    public void redeliver(String deliveryId) {
        synchronized (events) {
            for (JSONObject event : events) if (event.optString("deliveryId").equals(deliveryId)) { events.add(event); events.notifyAll(); return; }
        }
    }

    private void queue(String event, JSONObject data) throws Exception {
        synchronized (events) {
            events.add(new JSONObject().put("event", event).put("data", data).put("deliveryId", "delivery-" + (events.size() + 1)));
            events.notifyAll();
        }
    }

    /**
     * Sends "ready", then each event queued after Last-Event-ID (without it, after the connection
     * opens), until the session ends. An idle second sends a comment line.
     */
    private void stream(HttpExchange exchange, String session) throws Exception {
        String last = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        int next;
        synchronized (events) { next = last == null ? events.size() : Integer.parseInt(last); }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String blocks = "event: ready\n\n";
            while (sessions.containsKey(session)) {
                out.write(blocks.getBytes(StandardCharsets.UTF_8));
                out.flush();
                StringBuilder sent = new StringBuilder();
                synchronized (events) {
                    if (next == events.size()) events.wait(1000);
                    for (; next < events.size(); next++) sent.append("id: ").append(next + 1).append("\nevent: ").append(events.get(next).getString("event")).append("\ndata: ").append(events.get(next)).append("\n\n");
                }
                blocks = sent.length() == 0 ? ":\n" : sent.toString();
            }
        }
    }

    private static JSONObject json(HttpExchange exchange) throws Exception {
        String body = new String(Servers.body(exchange), StandardCharsets.UTF_8);
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }
}
