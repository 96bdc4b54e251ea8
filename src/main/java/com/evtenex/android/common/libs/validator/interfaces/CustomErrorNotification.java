/*
 * Lets a caller handle Validate results itself. While it is set, onFailure replaces the TextView
 * error display.
 */
package com.evtenex.android.common.libs.validator.interfaces;

import com.evtenex.android.common.libs.validator.Validate;

public interface CustomErrorNotification {

    void onSuccess(Validate validate);

    void onFailure(Validate validate);
}
