package org.evnerix.port.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's update check against the releases of spec.github, as the GitHub releases API gives
 * them: the latest release's tag, notes and page, its APK asset, and an asset update.json with
 * the release's versionCode (and versionName) and the SHA-256 of its signing certificate in hex as
 * "signer", which a bare release does not carry. The API's address is the spec's
 * app.updatesServer, or the system property updates.server when that is set. The last answer and
 * the skipped version are kept in the state file "updates", so nothing is asked again after a
 * restart.
 */
final class Updates {
    private Updates() {
    }

    /** The time an automatic check waits after the last one that succeeded. */
    private static final long INTERVAL = 24 * 60 * 60 * 1000L;
    private static final String FILE = "updates";

    /** A release of the app. */
    static final class Info {
        final String versionName;
        final long versionCode;
        /** The APK's download address, "" when the release has none. */
        final String apkUrl;
        /** The APK's size in bytes, 0 when unknown. */
        final long size;
        /** Release notes in Markdown, "" for none. */
        final String notes;
        /** The release's web page, "" for none. */
        final String page;
        /** SHA-256 of the signing certificate in lower-case hex, "" when the release names none. */
        final String signer;

        Info(String versionName, long versionCode, String apkUrl, long size, String notes,
                String page, String signer) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.apkUrl = apkUrl;
            this.size = size;
            this.notes = notes;
            this.page = page;
            this.signer = signer;
        }
    }

    /** The toggle "choices"/"updates.auto", on until the user turns it off. */
    static boolean automatic(Context context) {
        return "1".equals(State.get(context, "choices", "updates.auto", "1"));
    }

    /** Whether an automatic check is to run now: a day after the last check that succeeded. */
    static boolean due(Context context) {
        long checked = Long.parseLong(State.get(context, FILE, "checked", "0"));
        return automatic(context) && System.currentTimeMillis() - checked >= INTERVAL;
    }

    /**
     * Asks the server for the latest release and keeps it, with the time of the check. Returns the
     * release, newer than this app or not. Network and server errors are thrown with their message.
     */
    static Info check(Context context) throws IOException {
        Spec spec = Spec.get(context);
        String server = System.getProperty("updates.server",
                spec.json.optJSONObject("app").optString("updatesServer", "https://api.github.com"));
        try {
            JSONObject release = new JSONObject(get(server + "/repos/" + spec.github + "/releases/latest"));
            String tag = text(release, "tag_name");
            String apkUrl = "";
            String about = null;
            long size = 0;
            JSONArray assets = release.optJSONArray("assets");
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                String name = text(asset, "name");
                if (name.endsWith(".apk") && apkUrl.isEmpty()) {
                    apkUrl = text(asset, "browser_download_url");
                    size = asset.optLong("size");
                } else if (name.equals("update.json")) {
                    about = text(asset, "browser_download_url");
                }
            }
            if (about == null) {
                throw new IOException("release " + tag + " has no update.json");
            }
            JSONObject version = new JSONObject(get(about));
            Info info = new Info(version.optString("versionName", tag), version.getLong("versionCode"),
                    apkUrl, size, text(release, "body"), text(release, "html_url"),
                    plain(version.optString("signer")));
            State.update(context, FILE, p -> {
                p.setProperty("versionName", info.versionName);
                p.setProperty("versionCode", Long.toString(info.versionCode));
                p.setProperty("apkUrl", info.apkUrl);
                p.setProperty("size", Long.toString(info.size));
                p.setProperty("notes", info.notes);
                p.setProperty("page", info.page);
                p.setProperty("signer", info.signer);
                p.setProperty("checked", Long.toString(System.currentTimeMillis()));
            });
            return info;
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The kept release when it is newer than this app and not skipped, else null. */
    static Info available(Context context) {
        Properties p = State.read(context, FILE);
        long code = Long.parseLong(p.getProperty("versionCode", "0"));
        if (code <= installedCode(context) || Long.toString(code).equals(p.getProperty("skipped"))) {
            return null;
        }
        return new Info(p.getProperty("versionName", ""), code, p.getProperty("apkUrl", ""),
                Long.parseLong(p.getProperty("size", "0")), p.getProperty("notes", ""),
                p.getProperty("page", ""), p.getProperty("signer", ""));
    }

    /** Hides the release with this version code from available(). */
    static void skip(Context context, long versionCode) {
        State.put(context, FILE, "skipped", Long.toString(versionCode));
    }

    /** "?" when the package cannot be looked up. */
    static String installedName(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info != null && info.versionName != null ? info.versionName : "?";
    }

    /** 0 when the package cannot be looked up. */
    static long installedCode(Context context) {
        PackageInfo info = packageInfo(context, 0);
        if (info == null) {
            return 0;
        }
        // getLongVersionCode exists only from API 28.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Whether the release is signed by a certificate of this app (its current one or, after a key
     * rotation, an earlier one). A release that names no signer, or an app whose certificates cannot
     * be read, counts as the same signer: there is nothing to warn about.
     */
    static boolean sameSigner(Context context, Info info) {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo p = packageInfo(context, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signing = p != null ? p.signingInfo : null;
            if (signing != null) {
                signatures = signing.hasMultipleSigners() ? signing.getApkContentsSigners()
                        : signing.getSigningCertificateHistory();
            }
        } else {
            PackageInfo p = packageInfo(context, PackageManager.GET_SIGNATURES);
            signatures = p != null ? p.signatures : null;
        }
        Set<String> installed = new HashSet<>();
        for (int i = 0; signatures != null && i < signatures.length; i++) {
            installed.add(sha256(signatures[i].toByteArray()));
        }
        return info.signer.isEmpty() || installed.isEmpty() || installed.contains(info.signer);
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A string value, "" when absent or JSON null. */
    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    /** A digest as lower-case hex without the colons it is often written with. */
    private static String plain(String digest) {
        return digest.replace(":", "").toLowerCase(Locale.ROOT);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
