/*
 * Maps annotated entity classes onto SQLite tables by reflection. Each public operation is
 * synchronized and goes through table(), which creates the class's table the first time this
 * instance touches it. Writes read the @Column fields into ContentValues through toValues, and
 * reads fill a new instance per cursor row through readField. The isId column keys updates,
 * lookups and deletes. Reflection and SQLite errors are wrapped as DbException, and a DbException
 * already thrown passes on unchanged.
 */
package live.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's local database of entities (downloads, games, download events). Each class marked
 * with @Table gets a table made on first use; its @Column fields are the columns and the isId
 * field is the primary key. Every failure is thrown as DbException.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "drararia_data";
    private static final int DB_VERSION = 1;

    /**
     * Tables this instance has already created, so the CREATE statement runs once per table per
     * instance. A new instance starts empty and reissues it, which is harmless because of IF NOT
     * EXISTS.
     */
    private final Set<String> createdTables = new HashSet<>();

    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made when a class is first used.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts a new row; fails when a row with the same id exists.
     */
    public synchronized void save(Object entity) throws DbException {
        insert(entity, SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * Inserts the row, or replaces the row that has the same id.
     */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        insert(entity, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the named columns (all columns when none are named) of the row with the entity's id.
     */
    public synchronized void update(Object entity, String... columns) throws DbException {
        try {
            Class<?> type = entity.getClass();
            ContentValues values = toValues(entity, columns);
            Field id = idField(type);
            // toValues always includes the id, so it is removed here to keep the key from being
            // rewritten; it is used only in the WHERE clause. For update(entity, "state"), only
            // the state column of the row with that id is written.
            values.remove(id.getAnnotation(Column.class).name());
            table(type).update(tableName(type), values, idColumn(type) + "=?",
                    new String[]{String.valueOf(id.get(entity))});
        } catch (DbException e) {
            // Caught first so that a DbException is not wrapped inside another.
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * The row with this id, or null.
     */
    public synchronized <T> T findById(Class<T> type, Object id) throws DbException {
        // The id is bound as text; SQLite's column affinity lets the text "5" match an INTEGER id
        // of 5.
        List<T> rows = query(type, idColumn(type) + "=?", new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every row in insertion order; an empty list when there is none.
     */
    public synchronized <T> List<T> findAll(Class<T> type) throws DbException {
        return query(type, null, null);
    }

    /**
     * Deleting an id that has no row changes nothing and does not fail.
     */
    public synchronized void deleteById(Class<?> type, Object id) throws DbException {
        try {
            table(type).delete(tableName(type), idColumn(type) + "=?", new String[]{String.valueOf(id)});
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private void insert(Object entity, int conflict) throws DbException {
        try {
            Class<?> type = entity.getClass();
            long row = table(type).insertWithOnConflict(tableName(type), null, toValues(entity), conflict);
            // insertWithOnConflict reports failure as -1. That result, or any exception it throws,
            // becomes a DbException, and with CONFLICT_ABORT a duplicate id fails here.
            if (row == -1) {
                throw new DbException("insert into " + tableName(type) + " failed");
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> type, String selection, String[] args) throws DbException {
        List<T> result = new ArrayList<>();
        // Rows are ordered by rowid, and try-with-resources closes the cursor even when reading
        // fails. When the id is an INTEGER PRIMARY KEY, SQLite uses it as the rowid, so rows come
        // back in id order.
        try (Cursor cursor = table(type).query(tableName(type), null, selection, args, null, null, "rowid")) {
            List<Field> fields = columnFields(type);
            while (cursor.moveToNext()) {
                // Needs an accessible no-argument constructor. Fields with no column or a NULL
                // value keep whatever that constructor gives them.
                T entity = type.newInstance();
                for (Field field : fields) {
                    // getColumnIndex gives -1 for a field that has no column in the table, and
                    // that field is skipped.
                    int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                    if (index >= 0 && !cursor.isNull(index)) {
                        readField(entity, field, cursor, index);
                    }
                }
                result.add(entity);
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * The database, with the class's table made if it is not there yet.
     */
    private SQLiteDatabase table(Class<?> type) throws DbException {
        SQLiteDatabase db = getWritableDatabase();
        String name = tableName(type);
        // An existing table is left as it is, whatever columns it already has.
        if (!createdTables.contains(name)) {
            // For an int id field and a String name field, both marked @Column, this builds
            // something like CREATE TABLE IF NOT EXISTS "t" ("id" INTEGER PRIMARY KEY,"name"
            // TEXT), with every name quoted.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + name + "\" (");
            for (Field field : columnFields(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append('"').append(column.name()).append("\" ").append(sqlType(field.getType()));
                if (column.isId()) {
                    sql.append(" PRIMARY KEY");
                }
                sql.append(',');
            }
            // Turns the trailing comma into the closing parenthesis.
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
            createdTables.add(name);
        }
        return db;
    }

    private static String tableName(Class<?> type) throws DbException {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new DbException(type.getName() + " has no @Table");
        }
        return table.name();
    }

    private static Field idField(Class<?> type) throws DbException {
        for (Field field : columnFields(type)) {
            // The first field marked isId wins, and subclass fields are checked before superclass
            // ones.
            if (field.getAnnotation(Column.class).isId()) {
                return field;
            }
        }
        throw new DbException(type.getName() + " has no id column");
    }

    private static String idColumn(Class<?> type) throws DbException {
        return "\"" + idField(type).getAnnotation(Column.class).name() + "\"";
    }

    /**
     * The @Column fields of the class and its superclasses.
     */
    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks up to just below Object so inherited columns are included; setAccessible lets
        // private fields be read and written.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(Column.class) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        // Every other type, including int, long, boolean and short, is declared INTEGER.
        return "INTEGER";
    }

    private static ContentValues toValues(Object entity, String... only) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columnFields(entity.getClass())) {
            String name = field.getAnnotation(Column.class).name();
            // When names are given, unlisted fields are skipped but the id is always kept, because
            // update needs its value.
            if (only.length > 0 && !contains(only, name) && !field.getAnnotation(Column.class).isId()) {
                continue;
            }
            Object value = field.get(entity);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0 and read back as true for any nonzero value.
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof byte[]) {
                values.put(name, (byte[]) value);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                // Any other object is written as its toString text.
                values.put(name, value.toString());
            }
        }
        return values;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void readField(Object entity, Field field, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        // A field whose type matches none of these branches is left unset.
        if (type == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getInt(index) != 0);
        } else if (type == short.class || type == Short.class) {
            field.set(entity, cursor.getShort(index));
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (type == byte[].class) {
            field.set(entity, cursor.getBlob(index));
        }
    }
}
