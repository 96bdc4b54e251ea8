// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a SELECT or DELETE on one Model's table. The app's SQL fragments are used as given;
 * their "?" values are bound as parameters (a boolean as 1/0, a Model as its id). Each where()/and()
 * adds its clause with AND; orderBy()/groupBy() replace the earlier value.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final String mColumns;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<Object>();
    private String mGroupBy;
    private String mOrderBy;
    private Integer mLimit;
    private Integer mOffset;

    /** columns is null for a DELETE. */
    From(Class<? extends Model> type, String columns) {
        mType = type;
        mColumns = columns;
    }

    public From where(String clause) {
        appendClause(mWhere, clause);
        return this;
    }

    public From where(String clause, Object... args) {
        appendClause(mWhere, clause);
        addArguments(mArguments, args);
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        mOffset = offset;
        return this;
    }

    /** Runs the query and returns its rows as models; a DELETE returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.get(mType);
        List<T> result = new ArrayList<T>();
        if (mColumns == null) {
            String sql = "DELETE FROM " + info.getName() + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
            ActiveAndroid.getDatabase().execSQL(sql, mArguments.toArray());
            // A DELETE gives an empty list in this stub, whereas ActiveAndroid's execute() returns
            // null for a DELETE.
            return result;
        }
        Cursor cursor = query(toSelectSql(info, mLimit));
        try {
            while (cursor.moveToNext()) {
                // Each row builds a new instance here, whereas ActiveAndroid reuses the instance
                // it has cached for that class and id and only reloads its fields.
                result.add((T) info.fromCursor(mType, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The first row, or null. */
    public <T extends Model> T executeSingle() {
        Integer limit = mLimit;
        mLimit = 1;
        try {
            List<T> list = execute();
            return list.isEmpty() ? null : list.get(0);
        } finally {
            mLimit = limit;
        }
    }

    /** The number of rows the SELECT returns (groups, when grouped). */
    public int count() {
        Cursor cursor = query("SELECT COUNT(*) FROM (" + toSelectSql(TableInfo.get(mType), mLimit) + ")");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String toSelectSql(TableInfo info, Integer limit) {
        StringBuilder sql = new StringBuilder("SELECT " + (mColumns != null ? mColumns : "*") + " FROM " + info.getName());
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null || mOffset != null) {
            sql.append(" LIMIT ").append(limit != null ? limit : -1);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }

    private Cursor query(String sql) {
        final Object[] args = mArguments.toArray();
        return ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    // Arguments are bound with their own types in this stub, whereas ActiveAndroid
                    // turns each argument into its string form before binding it.
                    DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    static void appendClause(StringBuilder where, String clause) {
        if (where.length() > 0) {
            where.insert(0, '(').append(") AND (").append(clause).append(')');
        } else {
            where.append(clause);
        }
    }

    static void addArguments(List<Object> list, Object[] args) {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                list.add(((Boolean) arg) ? 1 : 0);
            } else if (arg instanceof Model) {
                list.add(((Model) arg).getId());
            } else {
                list.add(arg);
            }
        }
    }
}
