/*
 * Stand-in for the app's API server, which can't be had: the package files it serves for download.
 */
package apistub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The file behind each download address of the catalogue (a game's downloadUrl, the app's latest
 * version): a zip, as an APK is, holding a manifest with the package name and version and a body
 * of pseudo-random bytes fixed by the address, so every download of one address gets the same
 * bytes. GET /files/apk/name.apk serves it at a modest rate, as over a network, and from an offset
 * when asked with "Range: bytes=offset-" (206), so that a paused download resumes.
 */
final class ApkFiles {

    private static final int BODY_BYTES = 384 * 1024;
    private static final int CHUNK_BYTES = 16 * 1024;
    private static final long CHUNK_DELAY_MS = 100;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final Store store;
    private final Map<String, byte[]> built = new HashMap<>();

    ApkFiles(Store store) {
        this.store = store;
    }

    /** Serves the file at path; false when no game or version of the catalogue has that address. */
    boolean serve(HttpExchange exchange, String path) throws IOException {
        byte[] apk = find(path);
        if (apk == null) {
            return false;
        }
        long offset = 0;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            offset = Long.parseLong(range.group(1));
            if (offset >= apk.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                exchange.sendResponseHeaders(416, -1);
                return true;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (apk.length - 1) + "/" + apk.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, apk.length - offset);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = (int) offset; at < apk.length; at += CHUNK_BYTES) {
                out.write(apk, at, Math.min(CHUNK_BYTES, apk.length - at));
                out.flush();
                Thread.sleep(CHUNK_DELAY_MS);
            }
        } catch (IOException | InterruptedException e) {
            // The app paused or dropped the download.
        }
        return true;
    }

    private byte[] find(String path) throws IOException {
        synchronized (store) {
            if (!built.containsKey(path)) {
                built.put(path, null);
                for (JSONObject game : store.games.values()) {
                    if (path.equals(pathOf(game.getString("downloadUrl")))) {
                        built.put(path, build(path, game.getString("gamePackage"), game.getIntValue("versionCode"), game.getString("gameVersion")));
                    }
                }
                JSONObject version = store.seed.getJSONObject("version");
                if (version != null && path.equals(pathOf(version.getString("downloadUrl")))) {
                    built.put(path, build(path, "live.game", version.getIntValue("versionCode"), version.getString("versionNo")));
                }
            }
            return built.get(path);
        }
    }

    private static String pathOf(String url) {
        return url == null ? null : URI.create(url).getPath();
    }

    private static byte[] build(String path, String pkg, int versionCode, String versionName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + pkg + "\" versionCode=\"" + versionCode + "\" versionName=\""
                    + versionName + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] body = new byte[BODY_BYTES];
            new Random(path.hashCode()).nextBytes(body);
            zip.write(body);
        }
        return bytes.toByteArray();
    }
}
