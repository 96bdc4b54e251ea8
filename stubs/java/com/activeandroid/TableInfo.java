// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
// The table of one Model class: its name, its @Column fields, and the copying between a model and
// a row. Columns take String, boolean, int, long, float, double and their boxed forms.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<Class<?>, TableInfo>();
    private static final java.util.Set<String> CREATED = new HashSet<String>();

    private final String mName;
    private final List<Field> mFields = new ArrayList<Field>();
    private final List<String> mColumns = new ArrayList<String>();

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        mName = (table != null) ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mFields.add(field);
                    mColumns.add(column.name().isEmpty() ? field.getName() : column.name());
                }
            }
        }
    }

    /** The table of a Model class; creates it in the open database the first time it is used. */
    public static synchronized TableInfo get(Class<?> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        // In this stub a table is created on first use in each opened database, whereas
        // ActiveAndroid creates its model tables when its database helper creates the database.
        if (!CREATED.contains(info.mName)) {
            ActiveAndroid.getDatabase().execSQL(info.createSql());
            CREATED.add(info.mName);
        }
        return info;
    }

    static synchronized void forgetCreatedTables() {
        CREATED.clear();
    }

    public String getName() {
        return mName;
    }

    private String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mName + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(mColumns.get(i)).append(' ').append(sqlType(field.getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        // This stub rejects any other field type when building the table, while ActiveAndroid also
        // maps further types, among them Model references stored as their id and enums.
        throw new IllegalArgumentException("Unsupported @Column type " + type.getName());
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                Object value = mFields.get(i).get(model);
                String column = mColumns.get(i);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, ((Boolean) value) ? 1 : 0);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Float) {
                    values.put(column, (Float) value);
                } else {
                    values.put(column, (Double) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** Builds a model of the given class from the cursor's current row; absent columns are left as they are. */
    public <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            int idIndex = cursor.getColumnIndex(ID);
            if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                model.setId(cursor.getLong(idIndex));
            }
            for (int i = 0; i < mFields.size(); i++) {
                int index = cursor.getColumnIndex(mColumns.get(i));
                if (index < 0) {
                    continue;
                }
                Field field = mFields.get(i);
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == float.class || t == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else {
                    field.set(model, cursor.getDouble(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
