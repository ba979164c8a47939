package live.game;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: a root cache folder (shown and cleared in the settings), a temp
 * folder under it (emptied when the app exits), and the local database.
 */
public class AppStorage {

    private static DatabaseManager dataStore;

    public static File getRootDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }

    public static File getTempDir(Context context) {
        File dir = new File(getRootDir(context), "temp");
        dir.mkdirs();
        return dir;
    }

    public static synchronized DatabaseManager getDataStore(Context context) {
        if (dataStore == null) {
            dataStore = new DatabaseManager(context.getApplicationContext());
        }
        return dataStore;
    }
}
