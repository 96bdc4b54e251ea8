// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener {
    void onDataSourceLoaded(List<?> items);
}
