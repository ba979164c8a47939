/*
 * Saves, looks up and deletes EventInfo records in the xUtils DatabaseManager obtained from
 * AppStorage, and turns a record into a map of report fields. Both map builders stamp the record's
 * endTime with the current time before copying it. The passed EventInfo is therefore changed as a
 * side effect of building a map.
 */
package live.game;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.analytics.model.EventInfo;

import org.xutils.db.ex.DbException;

/**
 * Wraps the DatabaseManager from AppStorage, keyed by package name (EventInfo's id); DbException is
 * printed, never passed to callers.
 */
public class AnalyticsStore {
    private static AnalyticsStore instance;
    private DatabaseManager dbManager;

    public AnalyticsStore(Context context) {
        dbManager = AppStorage.getDataStore(context);
    }

    /**
     * Passes the application context, so the shared instance holds no shorter-lived context. The
     * constructor is public, so separate instances can still be created outside this method.
     */
    public static synchronized AnalyticsStore getInstance(Context context) {
        if(instance == null) {
            instance = new AnalyticsStore(context.getApplicationContext());
        }
        return instance;
    }

    public void saveEvent(EventInfo event) {
        try {
            dbManager.save(event);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the lookup throws; otherwise returns whatever findById gives for that key.
     */
    public EventInfo findEvent(String gameId) {
        try {
            return dbManager.findById(EventInfo.class, gameId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * endTime is set here, so the beg_time to end_time span runs from the record's beginTime to
     * the moment this map is built. Keys are the report field names.
     */
    public Map<String, Object> toReportMap(EventInfo info) {
        info.endTime = DateUtils.formatIsoDateTime(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        map.put("gameId", info.gameId);
        map.put("beg_time", info.beginTime);
        map.put("end_time", info.endTime);
        map.put("game_size", info.gameSize);
        map.put("gameversion", info.gameVersion);
        map.put("usenetwork", info.useNetWork);
        map.put("activityName", info.activityName);
        return map;
    }

    public void deleteEvent(String gameId) {
        try {
            dbManager.deleteById(EventInfo.class, (Object) gameId);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as toReportMap, but without the usenetwork and activityName entries.
     */
    public Map<String, Object> toSimpleMap(EventInfo info) {
        info.endTime = DateUtils.formatIsoDateTime(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        map.put("gameId", info.gameId);
        map.put("beg_time", info.beginTime);
        map.put("end_time", info.endTime);
        map.put("game_size", info.gameSize);
        map.put("gameversion", info.gameVersion);
        return map;
    }
}
