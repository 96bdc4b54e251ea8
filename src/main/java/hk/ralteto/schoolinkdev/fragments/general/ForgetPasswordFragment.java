/*
 * Collects student, parent and account details from a form and submits them as a contact request,
 * then shows the outcome in a dialog. onCreateView binds the inputs. onActivityCreated hides
 * whichever contact field the configured delivery channel does not use and wires the button. A
 * click asks for confirmation, then sends the fields from buildFormBody through
 * AppManager.contactCustomer and pops the fragment once the success dialog is dismissed.
 * Subclasses reuse this flow by supplying their own layout, form fields and enquiry type.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

import okhttp3.FormBody;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Protected so a subclass that inflates its own layout can bind them; they stay null until
     * onCreateView runs, and later methods dereference them.
     */
    protected EasyTextInputLayout studentNameInput;
    protected EasyTextInputLayout studentClassInput;
    protected EasyTextInputLayout parentNameInput;
    protected EasyTextInputLayout parentMobileInput;
    protected EasyTextInputLayout parentEmailInput;
    protected EasyTextInputLayout usernameInput;
    protected Button submitButton;

    /**
     * Reads the current text of every input, including a field hidden by the delivery channel. It
     * returns the builder instead of a built body so an override can append more fields.
     */
    public FormBody.Builder buildFormBody() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("studentName", studentNameInput.getEditText().getText().toString());
        builder.add("studentClass", studentClassInput.getEditText().getText().toString());
        builder.add("parentName", parentNameInput.getEditText().getText().toString());
        builder.add("mobilePhone", parentMobileInput.getEditText().getText().toString());
        builder.add("email", parentEmailInput.getEditText().getText().toString());
        builder.add("username", usernameInput.getEditText().getText().toString());
        // Taken from the overridable getEnquiryType, so each subclass sends its own type with the
        // same field set.
        builder.add("enquiryType", getEnquiryType());
        return builder;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // ADJUST_PAN pans the window so the focused field stays above the keyboard; onDestroy
        // replaces this mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // "Email" hides the mobile field and "Mobile Number" hides the email field, while any
        // other value, such as "Both", leaves both visible; the setting must be non-null because
        // equals is called on it.
        if (application.getSettings().forgetPasswordDeliveryChannel.equals("Email")) {
            parentMobileInput.setVisibility(View.GONE);
        }
        if (application.getSettings().forgetPasswordDeliveryChannel.equals("Mobile Number")) {
            parentEmailInput.setVisibility(View.GONE);
        }
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the submit button is handled; other ids fall through the switch and do nothing.
            case R.id.submitButton: {
                UIHelpers.showConfirmDialog(getActivity(), R.string.contact_form_submit_title, R.string.contact_form_submit_message, new Runnable() {
                    @Override
                    public void run() {
                        // Progress is shown before the request and hidden in both callbacks, so
                        // either outcome clears it.
                        showProgress();
                        AppManager.contactCustomer(buildFormBody(), new AppManager.CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                hideProgress();
                                // Popping waits until the dialog is dismissed, so the user reads
                                // the message before the screen closes.
                                final Runnable onDialogDismissed = new Runnable() {
                                    @Override
                                    public void run() {
                                        ForgetPasswordFragment.this.popFragment();
                                    }
                                };

                                // Any channel other than "Both" or "Email" gets the phone message,
                                // including "Mobile Number" and unrecognised values.
                                if (application.getSettings().forgetPasswordDeliveryChannel.equals("Both")) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title,R.string.contact_form_success_message_both, onDialogDismissed);
                                } else if (application.getSettings().forgetPasswordDeliveryChannel.equals("Email")) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title,R.string.contact_form_success_message_email, onDialogDismissed);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title,R.string.contact_form_success_message_phone, onDialogDismissed);
                                }
                            }

                            @Override
                            public void onFailure() {
                                hideProgress();
                                // A null dismiss action keeps the fragment open with its entered
                                // values, so the user can submit again.
                                UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_error_title, R.string.contact_form_error_message, null);
                            }
                        });
                    }
                });
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        studentNameInput = (EasyTextInputLayout) view.findViewById(R.id.studentName);
        studentClassInput = (EasyTextInputLayout) view.findViewById(R.id.studentClass);
        parentNameInput = (EasyTextInputLayout) view.findViewById(R.id.parentName);
        parentMobileInput = (EasyTextInputLayout) view.findViewById(R.id.parentMobilePhone);
        parentEmailInput = (EasyTextInputLayout) view.findViewById(R.id.parentEmail);
        usernameInput = (EasyTextInputLayout) view.findViewById(R.id.username);
        submitButton = (Button) view.findViewById(R.id.submitButton);
        UIHelpers.setButtonStyle(submitButton, getContext());
        return view;
    }

    @Override
    public void onDestroy() {
        // Switching to SOFT_INPUT_STATE_HIDDEN here replaces the ADJUST_PAN mode set in
        // onActivityCreated.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is restored when the user returns from a
        // fragment pushed on top.
        setTitle(R.string.login_fragment_forget_password_button);
    }

    /**
     * Overridden by subclasses to change the enquiryType form value.
     */
    public String getEnquiryType() {
        return "forgetPassword";
    }
}
