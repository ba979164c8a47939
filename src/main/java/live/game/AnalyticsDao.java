/*
 * Persists ReportEvent and ReportError rows through one shared DbHelper. Each model becomes
 * ContentValues via the inherited EntityMapper reflection, and the model's @Table name picks the
 * table. Every method is synchronized on the single instance, so calls from different threads run
 * one at a time.
 */
package live.game;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import live.eyo.app.analytics.model.ReportError;
import live.eyo.app.analytics.model.ReportEvent;

public class AnalyticsDao extends EntityMapper{
    private static AnalyticsDao instance;
    private static DbHelper dbHelper;

    /**
     * Lazily creates the one instance; the context passed on the first call is the one the
     * DbHelper keeps for every later call.
     */
    public static synchronized AnalyticsDao getInstance(Context context){
        if(instance == null){
            instance = new AnalyticsDao(context);
        }
        return instance;
    }

    private AnalyticsDao(Context context){
        dbHelper = new DbHelper(context);
    }

    /**
     * Empty key arguments skip DbHelper's delete-before-insert step and go straight to the insert.
     * The id column is left out of the values, so SQLite assigns _id. Returns the new row id, or
     * -1.
     */
    public synchronized long insertEvent(ReportEvent event){
        ContentValues cv = toContentValues(event);
        return dbHelper.insert(getTableName(ReportEvent.class), cv, "", "");
    }

    public synchronized long  insertError(ReportError errorDB){
        ContentValues cv = toContentValues(errorDB);
        return dbHelper.insert(getTableName(ReportError.class), cv, "", "");
    }

    /**
     * Returns null, not an empty list, when no row has that state or the query fails.
     */
    public synchronized List queryByState(int state,  Class modelClass){
        return dbHelper.query(getTableName(modelClass), null,
                "state=?", new String[]{state + ""},
                null, null, null, modelClass);
    }

    /**
     * Gives true whenever no exception occurs, even if no row matched the id.
     */
    public synchronized boolean deleteById(long id, Class modelClass){
        return dbHelper.delete(getTableName(modelClass), "_id=?", new String[]{id + ""});
    }

    public synchronized long updateEvent(ReportEvent event){
        ContentValues cv = toContentValues(event);
        return dbHelper.update(getTableName(ReportEvent.class), cv, "_id=?",
                new String[]{event.id + ""});
    }

    public synchronized long updateError(ReportError errorDB){
        ContentValues cv = toContentValues(errorDB);
        return dbHelper.update(getTableName(ReportError.class), cv, "_id=?",
                new String[]{errorDB.id + ""});
    }

    public synchronized boolean deleteByState(int state, Class modelClass){
        return dbHelper.delete(getTableName(modelClass), "state=?", new String[]{state + ""});
    }
}
