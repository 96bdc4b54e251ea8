// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

public interface OnFormRowChangeListener {
    void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);
}
