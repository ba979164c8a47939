/*
 * SQLite helper for the analytics database. It creates one table per class in MODELS from
 * EntityMapper's generated SQL. Its insert, update, delete and query wrappers each open the
 * database, run one statement and close it again. Errors are logged and turned into -1, false or
 * null instead of exceptions. Query rows are mapped back to model objects with
 * EntityMapper.fromCursor.
 */
package live.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.analytics.model.ReportError;
import live.eyo.app.analytics.model.ReportEvent;

class DbHelper extends SQLiteOpenHelper {
    private static String tag = "DbHelper";
    private static final String DB_NAME = "drararia_analytics";
    /**
     * Raising this number makes onUpgrade drop and recreate every model table on the next open,
     * discarding stored rows.
     */
    private static final int DB_VERSION = 7;

    /**
     * Every class listed here gets a table on create and is dropped and recreated on upgrade, so a
     * new model has to be added here to get a table.
     */
    public static final Class[] MODELS = {ReportEvent.class, ReportError.class};

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int i = 0, length = MODELS.length; i < length; i++) {
            String sql = EntityMapper.createTableSql(MODELS[i]);
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 删除之前的表
        for (Class clazz : MODELS) {
            String table_name = EntityMapper.getTableName(clazz);
            if (!TextUtils.isEmpty(table_name)) {
                String sql = "DROP TABLE IF EXISTS " + table_name;
                db.execSQL(sql);
            }
        }
        // 创建新的表
        for (Class clazz : MODELS) {
            String sql = EntityMapper.createTableSql(clazz);
            db.execSQL(sql);
        }
    }

    /**
     * attestId names a column and key holds its value for the lookup done before inserting. An
     * empty attestId, as AnalyticsDao passes, goes straight to the insert. Returns the row id from
     * SQLiteDatabase.insert, or -1 when an exception is caught.
     */
    public long insert(String tableName, ContentValues values, String attestId, String key) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // 若给出了唯一字段，先删除已有的同值记录
            if (!TextUtils.isEmpty(attestId)) {
                String queryId = "select *from " + tableName + " where " + attestId + "=?";
                Cursor cursor = database.rawQuery(queryId, new String[]{key});
                if (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    if (id > 0) database.delete(tableName, "id=?", new String[]{id + ""});
                }
                cursor.close();
            }
            return database.insert(tableName, null, values);
        } catch (Exception ex) {
            LogUtils.error(tag + " ERROR : insert->" + tableName + ex.getMessage());
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
        }
        return -1;
    }

    public long update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // Returns the number of rows changed, or -1 on an exception; AnalyticsDao passes this
            // value straight through to its callers.
            return database.update(tableName, values, whereClause, whereArgs);
        } catch (Exception ex) {
            LogUtils.error(tag + " ERROR : update->" + tableName + " : " + ex.getMessage());
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
        }
        return -1;
    }

    public boolean delete(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // The affected-row count is discarded, so true only means the delete ran without
            // error, not that a row matched.
            database.delete(tableName, whereClause, whereArgs);
            return true;
        } catch (Exception ex) {
            LogUtils.error(tag + " ERROR : delete->" + tableName + " : " + ex.getMessage());
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }

    // 无结果时返回 null
    @SuppressWarnings("unchecked")
    public List query(String tableName, String[] columns, String selection, String[] selectionArgs,
                      String groupBy, String having, String orderBy, Class model) {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        List resultBean = null;
        try {
            database = getReadableDatabase();
            cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                // The list is created on the first row, so a failure before any row also returns
                // null. Sizing it from getCount avoids regrowth.
                if (resultBean == null) resultBean = new ArrayList(cursor.getCount());
                // A row that fromCursor can't map comes back as null and is still added to the
                // list.
                Object obj = EntityMapper.fromCursor(cursor, model);
                resultBean.add(obj);
            }
        } catch (Exception ex) {
            LogUtils.error(tag + " ERROR : find->" + tableName + " : " + ex.getMessage());
        } finally {
            // Closes the cursor before the database it came from; close errors are ignored so both
            // always get their turn.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
        }
        return resultBean;
    }
}
