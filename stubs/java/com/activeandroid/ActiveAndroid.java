// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
// It keeps one SQLite database (android.database.sqlite) opened by initialize().
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static volatile SQLiteOpenHelper sHelper;
    private static Context sContext;
    private static String sDatabaseName;

    private ActiveAndroid() {
    }

    /**
     * Opens the configured database and creates the tables of the listed Model classes that do
     * not exist yet. A second call for the same application and file only adds missing tables;
     * a call for another application (a new test) or file reopens.
     */
    public static synchronized void initialize(Configuration configuration) {
        Context context = configuration.getContext();
        String name = configuration.getDatabaseName();
        boolean same = sHelper != null && sContext == context
                && (name == null ? sDatabaseName == null : name.equals(sDatabaseName));
        if (!same) {
            if (sHelper != null) {
                sHelper.close();
            }
            TableInfo.forgetCreatedTables();
            sContext = context;
            sDatabaseName = name;
            sHelper = new SQLiteOpenHelper(context, name, null, configuration.getDatabaseVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                // Upgrades run nothing here, whereas ActiveAndroid runs the migration scripts
                // under assets/migrations.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            TableInfo.get(type);
        }
    }

    /** The open database; throws when initialize() has not been called. */
    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper helper = sHelper;
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize() has not been called");
        }
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
