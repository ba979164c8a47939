/*
 * Maps annotated entity classes to SQLite rows by reflection and provides the single store that
 * PublicCacheManager uses. A class's @Table annotation gives the table name and each @Column field
 * gives one column. createTableSql, makeContentValues and cursorToObject each walk
 * getDeclaredFields and choose an SQL type, a ContentValues put or a cursor getter from the
 * field's simple type name, so the three must stay in step. Map, List and Object fields go through
 * Java serialization into BLOB columns. The instance methods pass this work to CacheDbHelper,
 * which runs the actual database calls.
 */
package live.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.zalvatra.gamesdk.publiccache.Column;
import cn.zalvatra.gamesdk.publiccache.PublicCache;
import cn.zalvatra.gamesdk.publiccache.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;

public class CacheStore {
    /**
     * Static, but assigned in the private constructor, which getInstance runs at most once, so
     * every caller shares one helper.
     */
    private static CacheDbHelper cacheDb;
    private static CacheStore instance;

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the singleton does not hold on to an
            // Activity.
            instance = new CacheStore(context.getApplicationContext());
        }
        return instance;
    }

    private CacheStore(Context context) {
        cacheDb = new CacheDbHelper(context);
    }

    public long insert(PublicCache publicCache) {
        // Always targets the PublicCache table. makeContentValues leaves out the id field, so
        // SQLite's autoincrement assigns _id. Returns the new row id, or -1.
        return cacheDb.insertRow(getTableName(PublicCache.class), makeContentValues(publicCache));
    }

    public <T> List<T> queryAll(Class<T> clazz) {
        // The table is fixed to PublicCache's; clazz only decides which class each row is built
        // into. Returns null, not an empty list, when the table holds no rows.
        return cacheDb.queryRows(getTableName(PublicCache.class), null, null, null, null, null, null, clazz);
    }

    public boolean deleteByKey(PublicCache publicCache) {
        // Removes every row whose key column equals the entity's key, so duplicate rows for one
        // key are removed together.
        return cacheDb.deleteRows(getTableName(PublicCache.class), "key=?", new String[]{publicCache.key});
    }

    public boolean deleteAll() {
        // An empty where clause makes SQLiteDatabase.delete remove every row of the table.
        return cacheDb.deleteRows(getTableName(PublicCache.class), "", new String[]{});
    }

    /**
     * 生成ContentValues
     */
    private ContentValues makeContentValues(Object obj) {
        ContentValues cv = new ContentValues();
        try {
            // Only fields declared on the object's own class are read; inherited fields are not
            // stored.
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Column colunm = f.getAnnotation(Column.class);
                if (colunm == null) {
                    continue;
                } else if (colunm.isId()) {
                    // _id 由数据库自增生成
                } else {
                    String column = colunm.name();
                    // Types are matched by simple name, so any type not listed below, for example
                    // Integer or Set, is skipped and gets no column value.
                    String type = f.getType().getSimpleName();
                    if (type.equals("int")) {
                        cv.put(column, f.getInt(obj));
                    } else if (type.equals("long")) {
                        cv.put(column, f.getLong(obj));
                    } else if (type.equals("String")) {
                        cv.put(column, (String) f.get(obj));
                    } else if (type.equals("boolean")) {
                        // SQLite keeps the boolean as 1 or 0, and cursorToObject turns it back
                        // with getInt != 0, so true becomes 1 and then true again.
                        cv.put(column, f.getBoolean(obj));
                    } else if (type.equals("double")) {
                        cv.put(column, f.getDouble(obj));
                    } else if (type.equals("float")) {
                        cv.put(column, f.getFloat(obj));
                    } else if (type.equals("byte")) {
                        cv.put(column, f.getByte(obj));
                    } else if (type.equals("byte[]")) {
                        cv.put(column, (byte[]) f.get(obj));
                    } else if (type.equals("Map")) {
                        // Map, List and Object values become serialized bytes. A value that cannot
                        // be serialized becomes an empty array, which deserialize later turns into
                        // null.
                        cv.put(column, serialize(f.get(obj)));
                    } else if (type.equals("List")) {
                        cv.put(column, serialize(f.get(obj)));
                    } else if (type.equals("Object")) {
                        cv.put(column, serialize(f.get(obj)));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtils.error("makeContentValues:" + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtils.error("makeContentValues:" + e.getMessage());
        }

        return cv;
    }

    /**
     * 用游标当前行的数据构造实体对象
     */
    public static Object cursorToObject(Cursor cursor, Class clazz) {
        try {
            // Needs a no-argument constructor that newInstance can call; otherwise the exception
            // is printed and null is returned.
            Object obj = clazz.newInstance();
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Column colunm = f.getAnnotation(Column.class);
                if (colunm == null) {
                    continue;
                } else if (colunm.isId()) {
                    // The id field is always read from the _id column, and it must be a long for
                    // setLong to work.
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    f.setLong(obj, id);
                } else {
                    String fieldName = f.getName();
                    String type = f.getType().getSimpleName();
                    int index = cursor.getColumnIndex(colunm.name());
                    // int has its own if, ahead of the if-else chain, and no later branch matches
                    // "int", so for an int field only this setter runs.
                    if (type.equals("int")) {
                        f.setInt(obj, cursor.getInt(index));
                    }
                    if (type.equals("long")) {
                        f.setLong(obj, cursor.getLong(index));
                    } else if (type.equals("String")) {
                        f.set(obj, cursor.getString(index));
                    } else if (type.equals("boolean")) {
                        f.setBoolean(obj, cursor.getInt(index) != 0);
                    } else if (type.equals("double")) {
                        f.setDouble(obj, cursor.getDouble(index));
                    } else if (type.equals("float")) {
                        f.setFloat(obj, cursor.getFloat(index));
                    } else if (type.equals("byte")) {
                        f.setByte(obj, (byte) cursor.getInt(index));
                    } else if (type.equals("byte[]")) {
                        f.set(obj, cursor.getBlob(index));
                    } else if (type.equals("List")) {
                        // A null or unreadable blob deserializes to null, and the field then keeps
                        // the value the constructor gave it.
                        Object object = deserialize(cursor.getBlob(index));
                        if (object != null)
                            f.set(obj, object);
                    } else if (type.equals("Map")) {
                        Object object = deserialize(cursor.getBlob(index));
                        if (object != null)
                            f.set(obj, object);
                    } else if (type.equals("Object")) {
                        Object object = deserialize(cursor.getBlob(index));
                        if (object != null)
                            f.set(obj, object);
                    }
                }
            }
            return obj;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据实体生成建表sql语句
     */
    public static String createTableSql(Class clazz) {
        StringBuilder sb = new StringBuilder();
        String tableName = getTableName(clazz);
        if (TextUtils.isEmpty(tableName)) {
            // A class without @Table yields an empty string instead of SQL.
            return "";
        }
        sb.append("CREATE TABLE IF NOT EXISTS " + tableName);
        sb.append("(");

        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            Column colunm = f.getAnnotation(Column.class);
            if (colunm == null) {
                continue;
            } else if (colunm.isId()) {
                // The id column is named _id whatever the field's own name is, which matches what
                // cursorToObject reads.
                sb.append("_id INTEGER PRIMARY KEY autoincrement,");
            } else {
                String column = colunm.name();
                String type = f.getType().getSimpleName();
                if (type.equals("int")) {
                    sb.append(column + " INTEGER,");
                }
                if (type.equals("long")) {
                    sb.append(column + " INTEGER,");
                } else if (type.equals("String")) {
                    sb.append(column + " TEXT,");
                } else if (type.equals("boolean")) {
                    sb.append(column + " INTEGER,");
                } else if (type.equals("double")) {
                    sb.append(column + " REAL,");
                } else if (type.equals("float")) {
                    sb.append(column + " REAL,");
                } else if (type.equals("byte")) {
                    sb.append(column + " INTEGER,");
                } else if (type.equals("byte[]")) {
                    sb.append(column + " BLOB,");
                } else if (type.equals("Map")) {
                    sb.append(column + " BLOB,");
                } else if (type.equals("List")) {
                    sb.append(column + " BLOB,");
                } else if (type.equals("Object")) {
                    sb.append(column + " BLOB,");
                }
            }
        }
        // Every column ends with a comma, so the last one is swapped for the closing ");". For an
        // id plus a String field named title, the builder holds "CREATE TABLE IF NOT EXISTS t(_id
        // INTEGER PRIMARY KEY autoincrement,title TEXT," and the method returns "...title TEXT);".
        sb.replace(sb.length() - 1, sb.length(), ");");
        return sb.toString();
    }


    public static String getTableName(Class clazz) {
        // Only the class's @Table annotation counts; a class without one gets "" rather than a
        // name derived from the class.
        Table table = (Table) clazz.getAnnotation(Table.class);

        if (table != null) {
            return table.name();
        }
        return "";
    }

    // 序列化
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        // Starts empty, so a failure returns a zero-length array rather than null.
        byte[] bytes = new byte[]{};
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // Passing null writes a null reference, which deserialize reads back as null. A value
            // that is not Serializable throws here and ends in the catch.
            oos.writeObject(object);
            bytes = baos.toByteArray();
            oos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            bytes = new byte[]{};
        }
        return bytes;
    }

    // 反序列化
    public static Object deserialize(byte[] bytes) {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            // A null array makes this constructor throw, so a NULL column value also ends in the
            // catch and yields null.
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            bais.close();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }
}
