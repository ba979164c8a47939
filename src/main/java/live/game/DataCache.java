package live.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.App;

/**
 * The app's process-wide key/value cache, kept across restarts in a preferences file of its own,
 * apart from the SDK's PublicCacheManager (which a logout clears). The keys that the SDK reads too,
 * the login token and the WeChat pay page, stay in PublicCacheManager, so both sides see one token.
 * Values should be Serializable to survive a restart.
 */
public class DataCache {

    /** Kept in PublicCacheManager: the SDK reads and writes them under the same names. */
    private static final List<String> SHARED = Arrays.asList("token", "payUrl");

    private static DataCache instance;

    private final PublicCacheManager shared;

    private final SharedPreferences saved;

    private final Map<String, Object> values = new HashMap<>();

    private DataCache(Context context) {
        shared = PublicCacheManager.getInstance(context);
        saved = context.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : saved.getAll().entrySet()) {
            Object value = CacheStore.deserialize(Base64.decode((String) entry.getValue(), Base64.NO_WRAP));
            if (value != null) {
                values.put(entry.getKey(), value);
            }
        }
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DataCache(context.getApplicationContext());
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

    public Object get(String key) {
        return get(key, null);
    }

    public synchronized Object get(String key, Object def) {
        if (SHARED.contains(key)) {
            return shared.getOrDefault(key, def);
        }
        return values.containsKey(key) ? values.get(key) : def;
    }

    public Object getOrDefault(String key, Object def) {
        return get(key, def);
    }

    /**
     * A null value is kept as the key with no value; a value that can't be serialized is kept
     * until the process ends.
     */
    public synchronized void put(String key, Object value) {
        if (SHARED.contains(key)) {
            shared.put(key, value);
            return;
        }
        values.put(key, value);
        byte[] bytes = CacheStore.serialize(value);
        SharedPreferences.Editor editor = saved.edit();
        (bytes.length > 0 ? editor.putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP)) : editor.remove(key)).apply();
    }

    public synchronized void remove(String key) {
        if (SHARED.contains(key)) {
            shared.remove(key);
            return;
        }
        values.remove(key);
        saved.edit().remove(key).apply();
    }
}
