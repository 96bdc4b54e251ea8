// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener {
    void onFormRowClick(FormItemDescriptor descriptor);
}
