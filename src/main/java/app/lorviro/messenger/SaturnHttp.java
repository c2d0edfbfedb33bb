/*
 * Performs the native HTTPS calls. api() confines a path to the server's /api/ tree, and open()
 * refuses any host but that server and two storage hosts, attaching the WebView cookies only for
 * the server. request() sends JSON or a multipart file, saves returned cookies, follows one GET
 * redirect to storage and reads a capped body into a Result, while upload() PUTs raw bytes
 * straight to a storage URL. Result.json() builds the object handed back to the web layer.
 */
package app.lorviro.messenger;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class SaturnHttp {
    static final String SERVER = "https://messenger-api.example";
    /**
     * Response cap of 27 MiB (28,311,552 bytes), enforced by read() while streaming.
     */
    static final int LIMIT = 27 * 1024 * 1024;

    static final class Result {
        int status;
        byte[] bytes;
        String mime;

        Result(int status, byte[] bytes, String mime) {
            this.status = status;
            this.bytes = bytes;
            this.mime = mime;
        }

        /**
         * With binary, the bytes go out as unwrapped base64 plus the response mime, or
         * application/octet-stream when none was sent; otherwise the UTF-8 text is parsed, and an
         * empty body becomes an empty object.
         */
        JSObject json(boolean binary) throws Exception {
            JSObject out = new JSObject().put("status", status);
            if (binary) {
                out.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                out.put("mime", mime == null ? "application/octet-stream" : mime);
            } else {
                String text = new String(bytes, StandardCharsets.UTF_8);
                out.put("data", text.isEmpty() ? new JSONObject() : SaturnJson.parse(text));
            }
            return out;
        }
    }

    static String mediaType(String value) {
        // Keeps the part before the first semicolon, so "image/png; charset=x" gives "image/png";
        // null or a value like "png" falls back to application/octet-stream.
        String type = (value == null ? "" : value).split(";", 2)[0].trim();
        return type.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")
            ? type
            : "application/octet-stream";
    }

    static boolean storage(URL url) {
        return "https".equals(url.getProtocol()) && (
            "storage-project.example".equals(url.getHost()) ||
            "functions-project.example".equals(url.getHost())
        );
    }

    static URL api(String path) throws Exception {
        // Only plain same-origin /api/ paths are accepted.
        if (path == null || !path.startsWith("/api/") || path.length() > 4096 || path.contains("\\") || path.contains("\r") || path.contains("\n") || path.contains("#")) throw new IOException("Invalid API path");
        // normalize() resolves dot segments before the checks below, so "/api/../admin" becomes
        // "/admin" and fails the /api/ prefix test.
        URL url = new URI(SERVER + path).normalize().toURL();
        if (!url.getHost().equals(new URL(SERVER).getHost()) || !url.getPath().startsWith("/api/")) throw new IOException("Invalid origin");
        return url;
    }

    static HttpURLConnection open(URL url, String method) throws Exception {
        if (!"https".equals(url.getProtocol()) || !(url.getHost().equals(new URL(SERVER).getHost()) || storage(url))) throw new IOException("Untrusted server");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(45000);
        // Redirects are not followed automatically; request() handles them itself so each target
        // can be checked.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", "LorviRo Android/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")");
        // Origin and the session cookie go only to the server host, never to storage hosts.
        if (url.getHost().equals(new URL(SERVER).getHost())) {
            c.setRequestProperty("Origin", SERVER);
            String cookie = CookieManager.getInstance().getCookie(SERVER);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    static void cookies(HttpURLConnection c) {
        if (!c.getURL().getHost().equals(URI.create(SERVER).getHost())) return;
        // Each Set-Cookie value is stored for SERVER in the WebView cookie jar, so the web layer
        // and later open() calls share the session; flush() persists the jar.
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) for (String v : e.getValue()) CookieManager.getInstance().setCookie(SERVER, v);
        CookieManager.getInstance().flush();
    }

    static byte[] read(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384];
            int total = 0;
            // The total is checked before each chunk is written, so the buffer never holds more
            // than LIMIT bytes.
            for (int read; (read = stream.read(chunk)) != -1;) {
                total += read;
                if (total > LIMIT) throw new IOException("Response too large");
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    static Result request(String path, String method, String body, JSObject file) throws Exception {
        if (!Arrays.asList("GET", "POST", "PATCH", "DELETE").contains(method)) throw new IOException("Invalid HTTP method");
        HttpURLConnection c = open(api(path), method);
        try {
            if (file != null) {
                String encoded = file.getString("base64", "");
                // The encoded length is capped before decoding, then the decoded bytes at 25 MiB.
                if (encoded.length() > 36 * 1024 * 1024) throw new IOException("File too large");
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                if (bytes.length > 25 * 1024 * 1024) throw new IOException("File too large");
                String boundary = "LorviRo" + UUID.randomUUID();
                // CR, LF, backslash, slash and double quote become underscores, so "a/b\".txt" is
                // sent as "a_b_.txt" and cannot break the header line.
                String filename = file.getString("name", "file").replaceAll("[\\r\\n\\\\/\"]", "_");
                byte[] before = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\nContent-Type: " + mediaType(file.getString("mime", "application/octet-stream")) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                c.setDoOutput(true);
                // The exact length of part header, file and closing boundary is declared up front,
                // so the body streams without chunking.
                c.setFixedLengthStreamingMode(before.length + bytes.length + after.length);
                try (OutputStream out = c.getOutputStream()) { out.write(before); out.write(bytes); out.write(after); }
            } else if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > 1024 * 1024) throw new IOException("Request too large");
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int status = c.getResponseCode();
            // Cookies are saved before the redirect check, so a session set on a redirecting
            // response is kept.
            cookies(c);
            // Follow a GET redirect only when it points to a trusted storage host.
            if (status >= 300 && status <= 308 && c.getHeaderField("Location") != null && method.equals("GET")) {
                // Location is resolved against the current URL, so a relative value points back to
                // the server host and fails storage().
                URL redirect = new URL(c.getURL(), c.getHeaderField("Location"));
                if (!storage(redirect)) throw new IOException("Untrusted redirect");
                // Only one redirect is followed; the finally block then disconnects whichever
                // connection c holds.
                c.disconnect();
                c = open(redirect, "GET");
                status = c.getResponseCode();
            }
            // Statuses of 400 and up read the error stream, all others the normal stream.
            return new Result(status, read(status >= 400 ? c.getErrorStream() : c.getInputStream()), c.getContentType());
        } finally { c.disconnect(); }
    }

    static Result upload(String url, String mime, String base64) throws Exception {
        URL target = new URL(url);
        if (!storage(target) || base64.length() > 36 * 1024 * 1024 || !mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) throw new IOException("Untrusted upload");
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        if (bytes.length > 25 * 1024 * 1024) throw new IOException("File too large");
        HttpURLConnection c = open(target, "PUT");
        try {
            c.setRequestProperty("Content-Type", mime);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            // The response body is not read; only the status comes back, with an empty body.
            return new Result(c.getResponseCode(), new byte[0], "application/json");
        } finally { c.disconnect(); }
    }
}
