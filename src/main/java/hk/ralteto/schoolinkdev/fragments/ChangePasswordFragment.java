/*
 * The form checks locally that the new password is not empty and matches the confirmation. It then
 * posts the default user's ID with MD5 hex digests of the old and new passwords to
 * /api/changePassword. The button stays disabled and progress shows until either callback answers,
 * and both callbacks move to the UI thread before touching views. showSkipButton decides two
 * things: whether Skip is shown in onViewCreated, and where finish leads. It must therefore be set
 * before the view is created.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

/**
 * Form to change the default user's password. Passwords are sent as md5Hex, as at login. Right
 * after login (showSkipButton set) the user may skip it, and either way goes on to the landing
 * page; opened from the settings it returns there when done.
 */
public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set by the opener right after login. When true, Skip is shown and finish goes to the landing
     * page instead of popping back.
     */
    public boolean showSkipButton = false;

    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button changePasswordButton;
    private Button skipButton;

    public void changePassword() {
        String newPassword = newPasswordField.getText().toString();
        // For example, "abc" against a confirmation of "abd", or an empty new password, shows the
        // mismatch dialog and sends nothing. The old password field is not checked here.
        if (newPassword.isEmpty() || !newPassword.equals(confirmPasswordField.getText().toString())) {
            UIHelpers.showMessageDialog(getActivity(), R.string.change_password_title, R.string.change_password_mismatch, null);
            return;
        }
        UIHelpers.hideKeyboard(getActivity(), newPasswordField.getWindowToken());
        // Disabling the button keeps repeat taps from sending more requests while one is in
        // flight. Both callbacks enable it again.
        changePasswordButton.setEnabled(false);
        showProgress();

        FormBody.Builder builder = new FormBody.Builder();
        // Assumes a default user exists, as it does after login or from the settings.
        builder.add("userID", Integer.toString(AppUser.getDefaultUser().userID));
        // Both passwords are hashed in the same way, so the server compares digests and never
        // receives plain text.
        builder.add("oldPassword", APIHelper.md5Hex(oldPasswordField.getText().toString()));
        builder.add("newPassword", APIHelper.md5Hex(newPassword));

        APIHttpClient.post("/api/changePassword", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                // The success flag is read before switching threads, so only a final boolean is
                // passed into the UI runnable.
                final boolean success = response.get("success").getAsBoolean();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        changePasswordButton.setEnabled(true);
                        // Only after a success, and only once the dialog's button is pressed, does
                        // the screen leave through finish. On failure the user stays on the form
                        // to try again.
                        if (success) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.change_password_title, R.string.change_password_success, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            UIHelpers.showMessageDialog(getActivity(), R.string.change_password_title, R.string.change_password_failed, null);
                        }
                    }
                });
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // A network error also puts the button and progress back, so the form can be sent
                // again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        changePasswordButton.setEnabled(true);
                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                });
            }
        });
    }

    /**
     * Leaves the screen: to the landing page after login, otherwise back to the opener.
     */
    public void finish() {
        // The same flag that showed Skip marks the after-login flow, so both Skip and a successful
        // change lead to the landing page.
        if (showSkipButton) {
            goToLanding();
        } else {
            popFragment();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // One listener serves both buttons, told apart by view ID.
        if (id == R.id.changePasswordButton) {
            changePassword();
        } else if (id == R.id.skipButton) {
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        oldPasswordField = (EditText) view.findViewById(R.id.oldPassword);
        newPasswordField = (EditText) view.findViewById(R.id.newPassword);
        confirmPasswordField = (EditText) view.findViewById(R.id.confirmPassword);
        changePasswordButton = (Button) view.findViewById(R.id.changePasswordButton);
        skipButton = (Button) view.findViewById(R.id.skipButton);

        changePasswordButton.setOnClickListener(this);
        UIHelpers.setButtonStyle(changePasswordButton, getContext());
        // Skip gets its listener only when it is shown, so a hidden Skip button has no click
        // handler.
        if (showSkipButton) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.change_password_title);
    }
}
