// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

/** A required row that has no value. */
public class RowValidationError {
    private final RowDescriptor mRowDescriptor;

    public RowValidationError(RowDescriptor rowDescriptor) {
        mRowDescriptor = rowDescriptor;
    }

    public RowDescriptor getRowDescriptor() {
        return mRowDescriptor;
    }
}
