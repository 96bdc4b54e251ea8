/*
 * Validates a Form holding one TextView with a not-empty validator, first empty and then filled,
 * and checks the result and the error the field shows each time.
 */
package com.evtenex.android.common.libs.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;


import com.evtenex.android.common.libs.validator.validator.NotEmptyValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidateTest {

    @Test
    public void emptyFieldFailsWithThePinnedMessageAndFilledOnePasses() {
        Context context = RuntimeEnvironment.getApplication();
        TextView field = new TextView(context);
        Validate validate = new Validate(field);
        validate.addValidator(new NotEmptyValidator(context));
        Form form = new Form();
        form.addValidate(validate);

        assertFalse(form.validate());
        // The error is compared as a string, pinning the exact message.
        assertEquals("This field is required", field.getError().toString());

        // The same form is validated again, so a pass must also clear the error left by the
        // failure.
        field.setText("Sports day");
        assertTrue(form.validate());
        assertNull(field.getError());
    }
}
