/*
 * Groups several field validations and runs them all together as one form check.
 */
package com.evtenex.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private List<AbstractValidate> validates = new ArrayList<>();

    public void addValidate(AbstractValidate validate) {
        validates.add(validate);
    }

    public boolean validate() {
        boolean valid = true;

        for (AbstractValidate validate : validates) {
            // The non-short-circuit &= still calls every later validate after a failure, so each
            // field sets its own error.
            valid &= validate.validate();
        }

        return valid;
    }
}
