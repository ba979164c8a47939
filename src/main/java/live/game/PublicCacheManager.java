/*
 * Keeps a key-to-object cache in a HashMap and mirrors each change into the PublicCache table
 * through CacheStore, so values survive a restart. The constructor loads every stored row once.
 * After that, reads come only from the map, while put, remove and clear write to both the map and
 * the table. Each public instance method locks on the single instance.
 */
package live.game;

import android.content.Context;

import cn.zalvatra.gamesdk.publiccache.PublicCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicCacheManager {
    private Context context;
    private Map<String, PublicCache> cache;
    private CacheStore store = null;

    /**
     * Created only by getInstance(Context); the no-argument getters return null until then.
     */
    private static PublicCacheManager instance;

    public static synchronized PublicCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new PublicCacheManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized PublicCacheManager getInstanceIfCreated() {
        return instance;
    }

    /**
     * The same as getInstanceIfCreated: null until getInstance(Context) has been called once.
     */
    public static PublicCacheManager getInstance() {
        return getInstanceIfCreated();
    }

    private PublicCacheManager(Context context) {
        this.context = context;
        this.cache = new HashMap<>();
        this.store = CacheStore.getInstance(context);
        loadFromStore();
    }

    private void loadFromStore() {
        List<PublicCache> list = store.queryAll(PublicCache.class);
        if (list != null && list.size() > 0) {
            for (PublicCache entity : list) {
                // Rows whose object came back null, such as values that could not be serialized,
                // are deleted from the table instead of being loaded.
                if (entity.publicObj != null)
                    cache.put(entity.key, entity);
                else {
                    store.deleteByKey(entity);
                }
            }
        }
    }

    public synchronized void put(String key, Object object) {
        PublicCache publicCache = new PublicCache();
        publicCache.key = key;
        publicCache.publicObj = object;
        if (cache.containsKey(key)) {
            // Deletes the stored row for this key first, so the table keeps one row per key, while
            // the map entry is simply replaced.
            store.deleteByKey(publicCache);
        }
        cache.put(key, publicCache);
        store.insert(publicCache);
    }

    public synchronized <T> T get(String key) {
        PublicCache cached = cache.get(key);
        if (cached == null) return null;
        // The cast is unchecked, so asking for the wrong type fails only where the caller uses the
        // result.
        return (T) cached.publicObj;
    }

    public synchronized <T> T getOrDefault(String key, T defaultValue) {
        PublicCache cached = cache.get(key);
        // A key stored with a null object returns null here, not defaultValue, because only a
        // missing entry selects the default.
        return cached != null ? (T) cached.publicObj : defaultValue;
    }

    public synchronized void remove(String key) {
        PublicCache publicCache = new PublicCache();
        publicCache.key = key;
        cache.remove(key);
        store.deleteByKey(publicCache);
    }

    public synchronized void clear() {
        cache.clear();
        store.deleteAll();
    }

}
