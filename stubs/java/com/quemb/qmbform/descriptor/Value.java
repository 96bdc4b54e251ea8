// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

public class Value<T> {
    private final T mValue;

    public Value(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }
}
