// Stand-in for the release server (updates.example): GET /functions/v1/releases/latest-android
// answers the signed manifest of the release it holds, {payload, signature}. The maker's key is not
// here, so it signs with a key of its own, which the app's PUBLIC_KEY does not accept.
package app.lorviro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

public final class ReleaseServer implements Servers.Site {
    /** The signed manifest of the release held, {payload, signature}, made once. */
    private final String latest;

    ReleaseServer() {
        try {
            byte[] release = new byte[4096];
            new SecureRandom().nextBytes(release);
            StringBuilder sha256 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(release)) sha256.append(String.format("%02x", b & 255));
            // A stable Android manifest with the fields the app checks.
            byte[] payload = new JSONObject().put("platform", "android").put("channel", "stable").put("version", "1.0.11").put("code", 14)
                .put("size", release.length).put("sha256", sha256.toString()).put("notes", "")
                .put("url", "https://updates.example/functions/v1/releases/android?release=14").toString().getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
            signature.update(payload);
            latest = new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void answer(HttpExchange exchange) throws Exception {
        if (exchange.getRequestURI().getPath().equals("/functions/v1/releases/latest-android")) Servers.send(exchange, 200, latest);
        else Servers.send(exchange, 404, "{}");
    }
}
