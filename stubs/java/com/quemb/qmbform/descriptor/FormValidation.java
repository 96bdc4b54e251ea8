// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class FormValidation {
    private final List<RowValidationError> mRowValidationErrors = new ArrayList<RowValidationError>();

    /** Lists, in form order, each required row whose value is missing, null or an empty string. */
    FormValidation(FormDescriptor form) {
        for (SectionDescriptor section : form.getSections()) {
            for (RowDescriptor row : section.getRows()) {
                Value<?> value = row.getValue();
                Object v = value == null ? null : value.getValue();
                if (row.getRequired() && (v == null || "".equals(v))) {
                    mRowValidationErrors.add(new RowValidationError(row));
                }
            }
        }
    }

    public List<RowValidationError> getRowValidationErrors() {
        return mRowValidationErrors;
    }
}
