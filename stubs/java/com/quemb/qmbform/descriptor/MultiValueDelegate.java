// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

/** Told of every row added to a multi-value section, so it can set the row up. */
public interface MultiValueDelegate {
    void onAddedRow(RowDescriptor rowDescriptor);
}
