// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.interfaces;

import com.quemb.qmbform.descriptor.RowDescriptor;

/** Asked before a row of a multi-value section is deleted; running the completion deletes it. */
public interface MultiValueListener {
    void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable completion);
}
