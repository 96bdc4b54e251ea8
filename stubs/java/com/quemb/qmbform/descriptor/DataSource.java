// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

/** Supplies the items of a selector row when it is tapped. */
public interface DataSource<T> {
    void loadData(DataSourceListener listener);
}
