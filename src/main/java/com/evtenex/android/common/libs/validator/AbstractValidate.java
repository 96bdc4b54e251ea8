/*
 * Base type whose subclasses answer validate() with true or false.
 */
package com.evtenex.android.common.libs.validator;

public abstract class AbstractValidate {

    public abstract boolean validate();
}
