/*
 * Lets the web layer check for a newer Android release, download it, verify it and hand it to the
 * system package installer. check and download fetch the latest manifest over HTTPS, verify an RSA
 * signature over its payload and its fields, and accept only the stable channel. download streams
 * the APK into a private file on a single worker thread. validatePackage then checks the file's
 * size, SHA-256, package name, version code and signer set, and only after that is the manifest
 * kept in pending. install checks pending again, records the pending code and opens the installer
 * through a FileProvider URI, while cancel and handleOnDestroy stop a running transfer by
 * disconnecting it.
 */
package app.lorviro.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "SaturnUpdater")
public class SaturnUpdaterPlugin extends Plugin {
    static final String ROOT = "https://updates.example/functions/v1/releases";
    /**
     * A stable manifest's url must equal this prefix followed by its own code, so code 42 must
     * carry exactly this prefix plus "42".
     */
    private static final String ALLOWED_METADATA_PREFIX = ROOT + "/android?release=";
    private static final String ALLOWED_BETA_METADATA_PREFIX = "https://beta.example/api/beta/download/android?release=";
    private static final String ALLOWED_BETA_REDIRECT_PREFIX = "https://beta.example/api/beta/download/";
    /**
     * Base64 X.509 public key that verify uses to check every manifest signature.
     */
    static final String PUBLIC_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAjWA0UF3XHChkm2/ffB/JEtNAW6GYDqdXmmw5OWvH3ekWXG9/cSNZgPnPuO7F/j46uOmuDuP2jjyx1pZ+TzPe/Aqgb6PaYQpQkqgOGSP/r9SYzLJZc+bk/Ly8R//mxknsOX+tLVMwOKlJ/16w5zRZPDgJWMOxBsgfLV6peMBBhaDGGsGS1nn028X9mAweyvzkBUNQWxiOotRgnJpyYd+95WIwfRFDU0Q5xKTNARZnceDUT/OfhvG5xk99LSlXsefYyvgUFiXtIDvtRu/hGlehfZi7efrw7+ssG4HZsejotViM7zNH49JCDkdFOHQlP9SpfUsy8MAO0s1JdlsgxtTya6ky7PGkXsvZ4DqsGH7veuKrC8ldhPcw+gXjKrznUQd3Jw+i9z0xXLhN3rZXlMnHgeedUMlXmMGyHke/lX9Kar15rCzcLEUmTTCvsRqv49OL5Qtm1/L6IWE3AaFyA7AmUWjZSx2wM4pfbJATA6Kb05D7JBVn9e3qx+1vmJYAup55AgMBAAE=";

    /**
     * One worker thread, so check, download and install tasks run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Set by cancel and handleOnDestroy, and read once per buffer in the download loop.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Stays true from the moment download accepts a call until its worker task ends, so a second
     * download is rejected rather than queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile so that cancel, running on another thread, sees the connection the worker is
     * currently reading.
     */
    private volatile HttpURLConnection activeDownload;
    /**
     * Holds the manifest of a downloaded file that passed validatePackage, and is null otherwise.
     */
    private JSONObject pending;

    private File apk() { return new File(getContext().getFilesDir(), "updates/LorviRo.apk"); }

    /**
     * Redirects are not followed automatically, so any 3xx fails the 200 check unless it is a 307
     * from the beta download prefix. That single hop is checked and followed once. The response
     * code is read here, so callers get a connection that is ready to read.
     */
    private HttpURLConnection connection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Beta API requests carry the WebView's cookies and an Origin header.
        if (url.startsWith("https://beta.example/api/beta/")) {
            String cookie = CookieManager.getInstance().getCookie("https://beta.example");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", "https://beta.example");
        }
        int status = connection.getResponseCode();
        if (status == 307 && url.startsWith(ALLOWED_BETA_REDIRECT_PREFIX)) {
            // The Location is resolved against the request URL, so relative locations work.
            URL redirect = new URL(connection.getURL(), connection.getHeaderField("Location"));
            connection.disconnect();
            // A second redirect is not followed, because the final status must be 200.
            if (!SaturnHttp.storage(redirect) || redirect.getUserInfo() != null
                || (redirect.getPort() != -1 && redirect.getPort() != 443)) throw new SecurityException("Untrusted beta download redirect");
            // The redirected request is built without the Cookie, Origin and Cache-Control
            // headers.
            connection = (HttpURLConnection) redirect.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            status = connection.getResponseCode();
        }
        if (status != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("Update server unavailable"); }
        return connection;
    }

    /**
     * The signature covers the decoded payload bytes, not the envelope text. The manifest is
     * parsed from the payload only after verification succeeds, and then validate checks it.
     */
    static JSONObject verify(byte[] body) throws Exception {
        if (body.length > 65536) throw new SecurityException("Manifest too large");
        JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
        signature.update(payload);
        if (!signature.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) throw new SecurityException("Invalid release signature");
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        validate(manifest);
        return manifest;
    }

    /**
     * A beta version such as 1.2.3-beta.4 must match the beta pattern, and is cut to 1.2.3 so the
     * general version check also applies to it. A missing field makes getString or getLong throw.
     * Size must lie between 1024 and 209715200 bytes, and sha256 must be lowercase hex, matching
     * the output of hex.
     */
    static void validate(JSONObject m) throws Exception {
        boolean beta = m.optString("channel", "stable").equals("beta");
        String version = m.getString("version");
        if (beta) {
            if (!version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}-beta\\.[0-9]{1,6}")) throw new SecurityException("Invalid beta version");
            version = version.split("-beta\\.")[0];
        }
        // For stable code 42, allowed is ALLOWED_METADATA_PREFIX plus "42", and the url must equal
        // it exactly.
        String allowed = (beta ? ALLOWED_BETA_METADATA_PREFIX : ALLOWED_METADATA_PREFIX) + m.getLong("code");
        if (!m.getString("platform").equals("android") || !version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}") || !Arrays.asList("stable", "beta").contains(m.optString("channel", "stable")) || m.getLong("code") <= 0 || m.getLong("size") < 1024 || m.getLong("size") > 209715200 || !m.getString("sha256").matches("[a-f0-9]{64}") || m.getString("notes").length() > 4000 || !m.getString("url").equals(allowed)) throw new SecurityException("Invalid update metadata");
    }

    /**
     * The body is read in 8 KiB chunks and fails as soon as it would pass 65536 bytes, so an
     * oversized response is never fully buffered.
     */
    private JSONObject publicLatest() throws Exception {
        HttpURLConnection connection = connection(ROOT + "/latest-android");
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 65536) throw new IOException("Manifest too large");
                output.write(buffer, 0, read);
            }
            return verify(output.toByteArray());
        } finally { connection.disconnect(); }
    }

    /**
     * Any manifest that is not stable throws here, so check and download only ever see stable
     * releases.
     */
    private JSONObject latest() throws Exception { return forChannel(publicLatest(), false); }

    /**
     * A manifest without a channel counts as stable.
     */
    static JSONObject forChannel(JSONObject manifest, boolean expectBeta) throws Exception {
        String expected = expectBeta ? "beta" : "stable";
        if (!manifest.optString("channel", "stable").equals(expected)) throw new SecurityException("Update belongs to a different channel");
        return manifest;
    }

    /**
     * Returns the long version code on API 28 and later, and the int versionCode before that.
     */
    private long code(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }

    /**
     * Resolves a copy of the manifest only when its code is greater than the installed one, and
     * resolves JSON null otherwise. Because it runs on the worker, it waits behind any running
     * download.
     */
    @PluginMethod public void check(PluginCall call) { work.execute(() -> {
        try {
            JSONObject manifest = latest();
            PackageInfo installed = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            call.resolve(new JSObject().put("release", manifest.getLong("code") > code(installed) ? new JSObject(manifest.toString()) : JSONObject.NULL));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }); }
    private void progress(long loaded, long total) { notifyListeners("progress", new JSObject().put("loaded", loaded).put("total", total)); }
    /**
     * b & 255 stops sign extension, so byte -1 becomes "ff" and not "ffffffff".
     */
    private static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }
    /**
     * Cheap checks come first: the file length, then the full hash, then parsing the archive. The
     * downloaded code must equal the manifest code and be greater than the installed code.
     */
    private void validatePackage(JSONObject manifest) throws Exception {
        forChannel(manifest, false);
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); File file = apk(); if (file.length() != manifest.getLong("size")) throw new SecurityException("Update size mismatch");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        if (!hex(digest.digest()).equals(manifest.getString("sha256"))) throw new SecurityException("Update checksum mismatch");
        PackageManager packageManager = getContext().getPackageManager();
        // The signing flag is chosen by API level so that signingInfo or signatures is filled in
        // for both packages.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(getContext().getPackageName(), flags);
        if (downloaded == null || !installed.packageName.equals(downloaded.packageName) || code(downloaded) != manifest.getLong("code") || code(downloaded) <= code(installed)) throw new SecurityException("Incompatible update package");
        // The downloaded APK must be signed by exactly the same set of signers as the installed app.
        android.content.pm.Signature[] currentSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        android.content.pm.Signature[] downloadedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        // Comparing the two sets ignores signer order, and the length check catches counts that
        // differ even when the sets are equal.
        if (currentSigners.length != downloadedSigners.length || !new HashSet<>(Arrays.asList(currentSigners)).equals(new HashSet<>(Arrays.asList(downloadedSigners)))) throw new SecurityException("Подпись APK отличается. Обновление отменено; данные приложения сохранены.");
    }

    /**
     * cancelled is reset before the task is queued, so a cancel from an earlier attempt does not
     * stop this one. The manifest is fetched again instead of taken from the caller, and pending
     * is cleared before the file is overwritten.
     */
    @PluginMethod public void download(PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("Update already downloading"); return; }
        cancelled.set(false); work.execute(() -> {
            try {
                JSONObject m = latest(); pending = null; File out = apk(); out.getParentFile().mkdirs(); HttpURLConnection c = connection(m.getString("url")); activeDownload = c;
                try (InputStream input = c.getInputStream(); OutputStream output = new FileOutputStream(out)) {
                    byte[] buffer = new byte[65536]; long loaded = 0, last = 0; int read;
                    // Cancellation is checked on each read. The transfer stops once it goes past
                    // the declared size. Progress fires at most every 100 ms, and the first chunk
                    // reports at once because last starts at 0. A file that is too short leaves
                    // the loop normally, and validatePackage's size check catches it.
                    while ((read = input.read(buffer)) != -1) { if (cancelled.get()) throw new IOException("Download cancelled"); loaded += read; if (loaded > m.getLong("size")) throw new IOException("Update exceeds declared size"); output.write(buffer, 0, read); if (System.currentTimeMillis() - last > 100) { progress(loaded, m.getLong("size")); last = System.currentTimeMillis(); } }
                } finally { activeDownload = null; c.disconnect(); }
                // The final progress event reports the full size, even if the last throttled
                // update was lower.
                validatePackage(m); pending = m; progress(m.getLong("size"), m.getLong("size")); call.resolve();
            } catch (Exception e) { pending = null; apk().delete(); call.reject(e.getMessage()); } finally { busy.set(false); }
        });
    }
    /**
     * Disconnecting makes a blocked read fail, so cancel works even while the stream is stalled.
     * This call resolves at once, and the download call rejects separately.
     */
    @PluginMethod public void cancel(PluginCall call) { cancelled.set(true); HttpURLConnection current = activeDownload; if (current != null) current.disconnect(); call.resolve(); }
    /**
     * Before API 26 there is no per-app install permission, so granted is true.
     */
    @PluginMethod public void installPermission(PluginCall call) { call.resolve(new JSObject().put("granted", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls())); }
    @PluginMethod public void install(PluginCall call) { work.execute(() -> {
        try {
            // The file is checked again before installing, since it may have changed since the
            // download.
            JSONObject pending = this.pending;
            if (pending == null) throw new IOException("Download update first");
            validatePackage(pending); CookieManager.getInstance().flush(); getActivity().runOnUiThread(() -> {
                try {
                    // Without the permission, this opens the settings screen and resolves
                    // permissionRequired true, so the caller has to call install again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                        getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()))); call.resolve(new JSObject().put("permissionRequired", true)); return;
                    }
                    // commit writes synchronously, so pendingCode and startedAt are stored before
                    // the installer starts.
                    getContext().getSharedPreferences("saturn-updates", Context.MODE_PRIVATE).edit()
                        .putLong("pendingCode", pending.getLong("code")).putLong("startedAt", System.currentTimeMillis()).commit();
                    // The authority must match the FileProvider authority the app declares, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk());
                    getActivity().startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    call.resolve(new JSObject().put("permissionRequired", false));
                } catch (Exception error) { call.reject(error.getMessage()); }
            });
        } catch (Exception e) { call.reject(e.getMessage()); }
    }); }
    /**
     * shutdownNow interrupts the worker, and tasks that are still queued never run.
     */
    @Override protected void handleOnDestroy() { cancelled.set(true); HttpURLConnection current = activeDownload; if (current != null) current.disconnect(); work.shutdownNow(); }
}
