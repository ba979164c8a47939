package live.game;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Random;

/**
 * Where downloaded packages are stored, and the text shown for download progress. A download's
 * file name (game name + game id + ".apk") resolves to one path under the download folder; its
 * callers spell that lookup in several ways.
 */
public class DownloadPathResolver {

    /** Shared source for the retry fuzz of new downloads. */
    public static final Random random = new Random();

    private DownloadPathResolver() {
    }

    /**
     * The download folder: "download" in the app's external files, or in its internal files when
     * no external storage is mounted. It is created when missing.
     */
    public static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Absolute path of a download's file. A name that is already absolute is kept.
     */
    public static String getPath(Context context, String fileName) {
        if (fileName == null) {
            fileName = "";
        }
        if (fileName.startsWith(File.separator)) {
            return fileName;
        }
        return new File(getDownloadDir(context), fileName).getAbsolutePath();
    }

    public static String resolvePath(Context context, String fileName) {
        return getPath(context, fileName);
    }

    public static String resolveDownloadPath(Context context, String fileName) {
        return getPath(context, fileName);
    }

    public static String getDownloadFilePath(Context context, String fileName) {
        return getPath(context, fileName);
    }

    /**
     * "downloaded/total", e.g. "1.5 M/10.0 M".
     */
    public static String formatProgress(long progress, long total) {
        return FileUtils.formatSize(progress) + "/" + FileUtils.formatSize(total);
    }

    /**
     * Whole percent done, e.g. "15%"; "0%" while the total is unknown.
     */
    public static String formatPercent(long progress, long total) {
        if (total <= 0) {
            return "0%";
        }
        return (int) (progress * 100 / total) + "%";
    }

    /**
     * Bytes per second as text, e.g. "1.5 K/s".
     */
    public static String formatSpeed(float bytesPerSecond) {
        return FileUtils.formatSpeed(bytesPerSecond);
    }

    public static String formatSize(long bytes) {
        return FileUtils.formatSize(bytes);
    }

    /**
     * Milliseconds as whole seconds, e.g. 12500 gives "12".
     */
    public static String formatTime(long millis) {
        return String.valueOf(Math.max(0, millis / 1000));
    }
}
