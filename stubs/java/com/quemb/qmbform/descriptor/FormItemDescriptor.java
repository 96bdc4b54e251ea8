// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

public abstract class FormItemDescriptor {
    protected String mTag;
    protected String mTitle;

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }
}
