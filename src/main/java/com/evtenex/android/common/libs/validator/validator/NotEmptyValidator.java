/*
 * Rejects null or zero-length text through TextUtils.isEmpty and reports the validator_empty
 * string resource. Text of only spaces, such as " ", has length one and passes.
 */
package com.evtenex.android.common.libs.validator.validator;

import android.content.Context;
import android.text.TextUtils;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.common.libs.validator.R$string;

public class NotEmptyValidator extends AbstractValidator {
    private static final int emptyMessageId = R$string.validator_empty;

    public NotEmptyValidator(Context context) {
        super(context, emptyMessageId);
    }

    @Override
    public boolean validate(String text) {

        return !TextUtils.isEmpty(text);
    }

}
