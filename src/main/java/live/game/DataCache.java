package live.game;

import android.content.Context;

import live.eyo.app.App;

/**
 * The app's process-wide key/value cache, kept across restarts. It is the same store as the SDK's
 * PublicCacheManager (an in-memory map written through to SQLite), so both sides see one token,
 * one device id and one logout. Values should be Serializable to survive a restart.
 */
public class DataCache {

    private static DataCache instance;

    private final PublicCacheManager store;

    private DataCache(PublicCacheManager store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DataCache(PublicCacheManager.getInstance(context));
        }
    }

    /**
     * Null only while no application context exists yet.
     */
    public static synchronized DataCache getInstance() {
        if (instance == null && App.getAppContext() != null) {
            init(App.getAppContext());
        }
        return instance;
    }

    public static DataCache a() {
        return getInstance();
    }

    public Object get(String key) {
        return store.get(key);
    }

    public Object get(String key, Object def) {
        return store.getOrDefault(key, def);
    }

    public Object getOrDefault(String key, Object def) {
        return get(key, def);
    }

    /**
     * A null value is kept as the key with no value.
     */
    public void put(String key, Object value) {
        store.put(key, value);
    }

    public void a(String key, Object value) {
        put(key, value);
    }

    public void remove(String key) {
        store.remove(key);
    }
}
