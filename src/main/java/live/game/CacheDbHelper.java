/*
 * Opens the SQLite database for the cache and offers insert, update, query and delete helpers that
 * CacheStore calls. Each helper opens a handle, runs one statement, logs any failure and closes
 * the handle before it returns. Table schemas are not written here: onCreate and onUpgrade ask
 * CacheStore for the CREATE statement of each class in TABLES, and queryRows asks it to turn each
 * cursor row into an object. The first getWritableDatabase or getReadableDatabase call is what
 * triggers onCreate or onUpgrade.
 */
package live.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.zalvatra.gamesdk.publiccache.PublicCache;

import java.util.ArrayList;
import java.util.List;

/**
 * One database, "drararia_cache", with one table per class listed in TABLES.
 */
class CacheDbHelper extends SQLiteOpenHelper {
    private static String TAG = "DbHelper";
    private static final String DB_NAME = "drararia_cache";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops and recreates every
     * table, so all cached rows are lost.
     */
    private static final int DB_VERSION = 2;
    public static final Class[] TABLES = new Class[]{PublicCache.class};

    public CacheDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class clazz : TABLES) {
            db.execSQL(CacheStore.createTableSql(clazz));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All drops come first and then every table is recreated from its current fields, so rows
        // are not migrated and a changed field list simply takes effect. Classes without a @Table
        // name are skipped for the drop.
        for (Class clazz : TABLES) {
            String tableName = CacheStore.getTableName(clazz);
            if (!TextUtils.isEmpty(tableName))
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        for (Class clazz : TABLES) {
            db.execSQL(CacheStore.createTableSql(clazz));
        }
    }

    public long insertRow(String tableName, ContentValues cv) {
        // Stays -1 when the insert throws; SQLiteDatabase.insert itself also returns -1 on failure
        // and the new row id otherwise.
        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            result = db.insert(tableName, null, cv);
        } catch (Exception ex) {
            LogUtils.error(" ERROR : insert->" + tableName + ex.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    public long updateRow(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // The result is the number of rows changed, which is 0 when the where clause matches
            // nothing.
            result = db.update(tableName, cv, whereClause, whereArgs);
        } catch (Exception ex) {
            LogUtils.error(" ERROR : update->" + tableName + " : " + ex.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    public List queryRows(String tableName, String[] projection, String selection,
                          String[] selectionArgs, String groupBy, String having,
                          String orderBy, Class clazz) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // Stays null when the query returns no rows, so callers get null rather than an empty
        // list.
        List result = null;
        // Only ClassCastException is caught below; any other exception still runs the finally
        // block and then reaches the caller.
        try {
            db = this.getReadableDatabase();
            cursor = db.query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                if (result == null) {
                    result = new ArrayList(cursor.getCount());
                }

                // Rows that CacheStore cannot map come back as null and are left out, so the list
                // can be shorter than getCount().
                Object obj = CacheStore.cursorToObject(cursor, clazz);
                if (obj != null) {
                    result.add(obj);
                }
            }
        } catch (ClassCastException ex) {
            LogUtils.error(" ERROR : find->" + tableName + " : " + ex.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }

            if (db != null) {
                try {
                    db.close();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    public boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete(tableName, whereClause, whereArgs);
            // True means only that no exception was thrown, so zero matching rows still yields
            // true.
            result = true;
        } catch (Exception ex) {
            LogUtils.error(" ERROR : delete->" + tableName + " : " + ex.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }
}
