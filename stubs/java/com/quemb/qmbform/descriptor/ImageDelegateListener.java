// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

public interface ImageDelegateListener {
    void onPickImage(String path);
}
