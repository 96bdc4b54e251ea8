// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** SELECT of all columns, or of the given column list, from a Model's table. */
public final class Select {
    private final String mColumns;

    public Select() {
        this("*");
    }

    public Select(String columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, mColumns);
    }
}
