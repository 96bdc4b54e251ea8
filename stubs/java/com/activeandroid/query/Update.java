// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** The table of an UPDATE; the SET and WHERE clauses are given to a Set. */
public final class Update {
    final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }
}
