// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** DELETE of the rows of a Model's table that match the From's WHERE clause. */
public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
