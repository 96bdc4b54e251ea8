// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * A row of the table named by the subclass's @Table, with the automatic Id column. Two models are
 * equal when they have the same class and the same saved id.
 */
public abstract class Model {
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row, or updates it when the model already has an id. A broken UNIQUE or
     * NOT NULL constraint saves nothing and gives -1, as SQLiteDatabase.insert does: the chat's two
     * pushes may insert the same new message at once, and neither handler catches.
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info = TableInfo.get(getClass());
        android.content.ContentValues values = info.toValues(this);
        if (mId != null) {
            if (db.update(info.getName(), values, TableInfo.ID + " = ?", new String[]{mId.toString()}) > 0) {
                return mId;
            }
            // Unlike ActiveAndroid, an update that matches no row falls back to an insert that
            // keeps the same id.
            values.put(TableInfo.ID, mId);
        }
        mId = db.insert(info.getName(), null, values);
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            TableInfo info = TableInfo.get(getClass());
            ActiveAndroid.getDatabase().delete(info.getName(), TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return mId != null && other != null && other.getClass() == getClass() && mId.equals(((Model) other).mId);
    }

    @Override
    public int hashCode() {
        return (mId != null) ? getClass().hashCode() * 31 + mId.hashCode() : super.hashCode();
    }
}
