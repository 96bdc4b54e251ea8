/*
 * A checked exception that carries only the message it is given.
 */
package com.evtenex.android.common.libs.validator;

public class ValidatorException extends Exception {

    public ValidatorException(String message) {
        super(message);
    }
}
