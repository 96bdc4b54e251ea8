// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

/** Picks an image for an "image" row and hands its path to the listener. */
public interface ImageDelegate {
    void pickImage(ImageDelegateListener listener);
}
