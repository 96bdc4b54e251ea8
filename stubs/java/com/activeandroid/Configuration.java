// A small working stand-in for ActiveAndroid (com.activeandroid), written from the app's calls.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The database file, its version and the Model classes whose tables ActiveAndroid creates. */
public final class Configuration {
    private final Context mContext;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final List<Class<? extends Model>> mModelClasses;

    private Configuration(Builder builder) {
        mContext = builder.mContext;
        mDatabaseName = builder.mDatabaseName;
        mDatabaseVersion = builder.mDatabaseVersion;
        mModelClasses = new ArrayList<Class<? extends Model>>(builder.mModelClasses);
    }

    public Context getContext() {
        return mContext;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    public List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public static class Builder {
        private final Context mContext;
        /**
         * These defaults are fixed in this stub, while ActiveAndroid's builder also falls back to
         * the manifest's meta-data for the database name and version.
         */
        private String mDatabaseName = "Application.db";
        private int mDatabaseVersion = 1;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<Class<? extends Model>>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            mContext = (app != null) ? app : context;
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            mDatabaseVersion = databaseVersion;
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            for (Class<? extends Model> modelClass : modelClasses) {
                mModelClasses.add(modelClass);
            }
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
