/*
 * Base class for text validators. A subclass decides whether a text passes in validate, and the
 * constructor looks up the failure message once from a string resource through the given Context,
 * so getMessage returns that fixed text.
 */
package com.evtenex.android.common.libs.validator;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class AbstractValidator {

    private Context context;
    private int messageId;
    private Drawable icon;
    private String message;

    public AbstractValidator(Context context, int messageId) {
        this.context = context;
        this.messageId = messageId;
        this.message = context.getString(messageId);
    }

    /**
     * Returns false when the text is rejected. It may instead throw ValidatorException, and
     * Validate then shows that exception's message in place of getMessage.
     */
    public abstract boolean validate(String text) throws ValidatorException;

    public Drawable getIcon() {
        return icon;
    }

    public String getMessage() {
        return message;
    }
}
