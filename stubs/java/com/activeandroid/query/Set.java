// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/** UPDATE <table> SET <set> [WHERE <where>], with the values bound as parameters. */
public final class Set {
    private final Update mUpdate;
    private final String mSet;
    private final List<Object> mArguments = new ArrayList<Object>();
    private final StringBuilder mWhere = new StringBuilder();

    public Set(Update update, String set, Object... args) {
        mUpdate = update;
        mSet = set;
        From.addArguments(mArguments, args);
    }

    public Set where(String where, Object... args) {
        From.appendClause(mWhere, where);
        From.addArguments(mArguments, args);
        return this;
    }

    public void execute() {
        String table = TableInfo.get(mUpdate.mType).getName();
        String sql = "UPDATE " + table + " SET " + mSet + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
        ActiveAndroid.getDatabase().execSQL(sql, mArguments.toArray());
    }
}
