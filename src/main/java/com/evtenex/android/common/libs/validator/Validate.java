/*
 * Checks one TextView's current text against its validators in the order they were added, and
 * stops at the first one that rejects or throws. A failure goes to the CustomErrorNotification if
 * one is set; otherwise it goes to the view's error message and icon.
 */
package com.evtenex.android.common.libs.validator;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.evtenex.android.common.libs.validator.interfaces.CustomErrorNotification;

import java.util.ArrayList;
import java.util.List;

public class Validate extends AbstractValidate {
	private List<AbstractValidator> validators = new ArrayList<>();
	private TextView textView;
	private CustomErrorNotification errorNotification;

	public Validate(TextView textView) {
		this.textView = textView;
	}

	private void showError(String message, Drawable drawable) {
		// The icon overload is used only when the validator supplies a drawable; otherwise the
		// view keeps its default error indicator.
		if (drawable != null) {
			textView.setError(message, drawable);
		} else {
			textView.setError(message);
		}
	}
	
	@Override
	public boolean validate() {
		for (AbstractValidator validator : validators) {
			try {
				if (!validator.validate(textView.getText().toString())) {
					if (errorNotification != null) {
						errorNotification.onFailure(this);
					} else {
						showError(validator.getMessage(), validator.getIcon());
					}
					return false;
				}

				if (errorNotification != null) {
					// This fires after each passing validator, so three passing validators give
					// three onSuccess calls.
					errorNotification.onSuccess(this);
				}
			} catch (ValidatorException e) {
				e.printStackTrace();

				if (errorNotification != null) {
					errorNotification.onFailure(this);
				} else {
					showError(e.getMessage(), validator.getIcon());
				}

				return false;
			}
		}

		// The error is cleared only when every validator passed; with no validators this runs at
		// once and returns true.
		textView.setError(null);

		return true;
	}
	
	public void addValidator(AbstractValidator validator){
		this.validators.add(validator);
	}
}
