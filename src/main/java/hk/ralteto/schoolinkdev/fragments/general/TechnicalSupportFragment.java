/*
 * Reuses ForgetPasswordFragment's confirmation, submission, progress handling and channel-based
 * field hiding for a technical support request. It inflates its own layout, which adds one
 * technical support input. buildFormBody sends that input as an extra form value, and
 * getEnquiryType changes the enquiry type to "technical".
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import okhttp3.FormBody;

public class TechnicalSupportFragment extends ForgetPasswordFragment implements View.OnClickListener {
    private EasyTextInputLayout technicalSupportInput;

    @Override
    public FormBody.Builder buildFormBody() {
        // The parent adds the shared fields and the enquiryType, then this method appends its own
        // field, so the request carries all eight values.
        FormBody.Builder builder = super.buildFormBody();
        builder.add("technicalSupport", technicalSupportInput.getEditText().getText().toString());
        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every inherited input is reassigned because the parent's onActivityCreated and
        // buildFormBody dereference them. This layout must therefore contain all the same ids as
        // the parent layout.
        View view = inflater.inflate(R.layout.fragment_technical_support, container, false);
        studentNameInput = (EasyTextInputLayout) view.findViewById(R.id.studentName);
        studentClassInput = (EasyTextInputLayout) view.findViewById(R.id.studentClass);
        parentNameInput = (EasyTextInputLayout) view.findViewById(R.id.parentName);
        parentMobileInput = (EasyTextInputLayout) view.findViewById(R.id.parentMobilePhone);
        parentEmailInput = (EasyTextInputLayout) view.findViewById(R.id.parentEmail);
        usernameInput = (EasyTextInputLayout) view.findViewById(R.id.username);
        submitButton = (Button) view.findViewById(R.id.submitButton);
        technicalSupportInput = (EasyTextInputLayout) view.findViewById(R.id.technicalSupport);
        UIHelpers.setButtonStyle(submitButton, getContext());
        return view;
    }

    @Override
    public void onResume() {
        // The parent's onResume sets its own title first; this call then replaces it.
        super.onResume();
        setTitle(R.string.login_fragment_technical_support_button);
    }

    @Override
    public String getEnquiryType() {
        return "technical";
    }
}
