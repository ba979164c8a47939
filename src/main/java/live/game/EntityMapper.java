/*
 * Maps plain objects to SQLite rows by reflection over fields carrying @Column, using the table
 * named by the class's @Table annotation. toContentValues and fromCursor convert in each
 * direction, and createTableSql builds the matching schema. All three pick a column type from the
 * field's simple type name, so a type missing from their lists is silently left out. Map and
 * Object fields go through Java serialization into BLOBs via serialize and deserialize. The
 * id-marked field maps to an autoincrement _id column, whatever name its @Column gives.
 */
package live.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.drararia.custom_library.publiccache.Column;
import com.drararia.custom_library.publiccache.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

/**
 * 通过 @Table / @Column 注解在实体对象与数据库之间做反射映射.
 */
public class EntityMapper {

    /**
     * Skips the id field, so SQLite assigns _id on insert and an update never overwrites it. A
     * reflection failure is logged, and the values built up to that field are returned.
     */
    public static ContentValues toContentValues(Object poj) {
        ContentValues values = new ContentValues();
        try {
            Field[] fields = poj.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column != null && !column.isId()) {
                    String fieldName = column.name();
                    String fieldType = field.getType().getSimpleName();
                    // Type names come from getSimpleName, so a boxed Integer or a HashMap field
                    // matches no branch and is not stored.
                    if (fieldType.equals("int")) {
                        values.put(fieldName, field.getInt(poj));
                    } else if (fieldType.equals("long")) {
                        values.put(fieldName, field.getLong(poj));
                    } else if (fieldType.equals("String")) {
                        values.put(fieldName, (String) field.get(poj));
                    } else if (fieldType.equals("boolean")) {
                        values.put(fieldName, field.getBoolean(poj));
                    } else if (fieldType.equals("double")) {
                        values.put(fieldName, field.getDouble(poj));
                    } else if (fieldType.equals("float")) {
                        values.put(fieldName, field.getFloat(poj));
                    } else if (fieldType.equals("byte")) {
                        values.put(fieldName, field.getByte(poj));
                    } else if (fieldType.equals("byte[]")) {
                        values.put(fieldName, (byte[]) field.get(poj));
                    }else if (fieldType.equals("Map")){
                        // The serialized bytes go into a BLOB column; a value that can't be
                        // serialized is stored as an empty array.
                        values.put(fieldName, serialize(field.get(poj)));
                    }else if (fieldType.equals("Object")){
                        values.put(fieldName, serialize(field.get(poj)));
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            LogUtils.error("DBBean  makeContentValues:" + ex.getMessage());
        } catch (IllegalAccessException aex) {
            LogUtils.error("DBBean    makeContentValues:" + aex.getMessage());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public static Object fromCursor(Cursor cursor, Class poj) {
        try {
            Object object = poj.newInstance();
            Field[] fields = poj.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    String fieldName = column.name();
                    String fieldType = field.getType().getSimpleName();
                    if (column.isId()) {
                        // The id is always read from _id, regardless of the annotation's name. An
                        // int id field gets the long cast down, so 4294967297 would become 1.
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        if (fieldType.equals("int")) {
                            field.setInt(object, (int) id);
                        } else {
                            field.setLong(object, id);
                        }
                    } else {
                        int colIndex = cursor.getColumnIndex(fieldName);
                        // This int test stands apart from the chain below, but "int" matches none
                        // of that chain's branches, so each field is still set only once.
                        if (fieldType.equals("int")) {
                            field.setInt(object, cursor.getInt(colIndex));
                        }
                        if (fieldType.equals("long")) {
                            field.setLong(object, cursor.getLong(colIndex));
                        } else if (fieldType.equals("String")) {
                            field.set(object, cursor.getString(colIndex));
                        } else if (fieldType.equals("boolean")) {
                            // Booleans are stored as INTEGER, so any non-zero value reads back as
                            // true.
                            field.setBoolean(object, cursor.getInt(colIndex) != 0);
                        } else if (fieldType.equals("double")) {
                            field.setDouble(object, cursor.getDouble(colIndex));
                        } else if (fieldType.equals("float")) {
                            field.setFloat(object, cursor.getFloat(colIndex));
                        } else if (fieldType.equals("byte")) {
                            field.setByte(object, (byte) cursor.getInt(colIndex));
                        } else if (fieldType.equals("byte[]")) {
                            field.set(object, cursor.getBlob(colIndex));
                        }else if (fieldType.equals("Map")){
                            field.set(object, deserialize(cursor.getBlob(colIndex)));
                        }else if (fieldType.equals("Object")){
                            field.set(object, deserialize(cursor.getBlob(colIndex)));
                        }
                    }
                }
            }
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createTableSql(Class poj) {
        StringBuilder builder = new StringBuilder();
        String tableName = getTableName(poj);
        if (TextUtils.isEmpty(tableName)) {
            return "";
        }
        builder.append("CREATE TABLE IF NOT EXISTS " + tableName);
        builder.append("(");

        Field[] fields = poj.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            if(column!=null){
                if (column.isId()) {
                    builder.append("_id INTEGER PRIMARY KEY autoincrement,");
                    continue;
                }
                String column_type = field.getType().getSimpleName();
                String column_name = column.name();
                // As in fromCursor, the separate int test can't also hit a later branch, so one
                // column definition is emitted per field.
                if (column_type.equals("int")) {
                    builder.append(column_name + " INTEGER,");
                }
                if (column_type.equals("long")) {
                    builder.append(column_name + " INTEGER,");
                } else if (column_type.equals("String")) {
                    builder.append(column_name + " TEXT,");
                } else if (column_type.equals("boolean")) {
                    builder.append(column_name + " INTEGER,");
                } else if (column_type.equals("double")) {
                    builder.append(column_name + " REAL,");
                } else if (column_type.equals("float")) {
                    builder.append(column_name + " REAL,");
                } else if (column_type.equals("byte")) {
                    builder.append(column_name + " INTEGER,");
                } else if (column_type.equals("byte[]")) {
                    builder.append(column_name + " BLOB,");
                }else if (column_type.equals("Map")){
                    builder.append(column_name + " BLOB,");
                }else if (column_type.equals("Object")){
                    builder.append(column_name + " BLOB,");
                }
            }
        }
        // Swaps the trailing comma after the last column definition for the closing ");".
        builder.replace(builder.length() - 1, builder.length(), ");");
        return builder.toString();
    }

    public static String getTableName(Class clz) {
        Table tab = (Table) clz.getAnnotation(Table.class);
        if (tab != null) {
            return tab.name();
        }
        return "";
    }

    /**
     * Java serialization of the whole object graph. Any failure, such as a value that isn't
     * Serializable, prints the error and yields an empty array.
     */
    public static byte[] serialize(Object obj) {
        try {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            byte[] bytes = out.toByteArray();
            os.close();
            out.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return  new byte[]{};
        }
    }

    /**
     * Inverse of serialize; returns null on any failure. The empty array serialize produces on
     * failure has no stream header, so it reads back as null.
     */
    public static Object deserialize(byte[] bytes) {
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bytesIn);
            Object obj = ois.readObject();
            bytesIn.close();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
