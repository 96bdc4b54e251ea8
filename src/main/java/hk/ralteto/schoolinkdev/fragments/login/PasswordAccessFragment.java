/*
 * Guards a customer's login page with a shared password. The typed password is passed through
 * APIHelper.sha1Hex and sent to the grant-access endpoint, and a successful response replaces this
 * screen with the login screen. Views are bound in onViewCreated, which runs before
 * onActivityCreated; the listeners are attached there, along with the current customer's logo,
 * name, background colour and optional buttons. While a request is pending the login button stays
 * disabled. On failure a dialog is shown, the button is re-enabled and the stored default customer
 * ID is set to 0. Each outcome is reported to analytics with value 1 for success or 0 for failure.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

public class PasswordAccessFragment extends BaseFragment implements View.OnClickListener {

    public View rootView;
    public ScrollView loginContainer;
    public ImageView schoolLogo;
    public ImageButton vendorLogoButton;
    public TextView loginTitle;
    public EditText passwordField;
    public Button loginButton;
    public Button aboutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_access, container, false);
    }

    /**
     * Submit the password to server
     */
    public void submitPassword() {
        // Disabling the button first stops a second tap from sending another request before this
        // one finishes; only the failure path enables it again.
        loginButton.setEnabled(false);
        showProgress();
        Map<String, String> data = new WeakHashMap<>();
        // The request body carries only the APIHelper.sha1Hex result for the field's text, under
        // the key loginPagePassword.
        data.put("loginPagePassword", APIHelper.sha1Hex(passwordField.getText().toString()));
        APIHttpClient.post("/api/grantLoginPageAccess", data, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PasswordAccess").setAction("Result").setValue(1L).build());
                // Views may only be touched on the main thread, so hiding progress and navigating
                // are posted there with runOnUiThread. This path uses switchFragment, not the
                // pushFragment used for the about screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        switchFragment(new LoginFragment());
                    }
                });
            }

            @Override
            public void onException(int statusCode, Exception e) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PasswordAccess").setAction("Result").setValue(0L).build());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();
                        // A failed attempt also sets the stored default customer ID to 0, so the
                        // earlier customer choice is no longer kept as the default.
                        CustomerInfo.setDefaultCustomerID(application, 0);
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tracker.setScreenName("PasswordAccess");
        loginButton.setOnClickListener(this);
        // The about button gets a listener here whether or not a customer is set, so it stays
        // tappable when there is none; the customer flags below may hide it instead.
        aboutButton.setOnClickListener(this);
        if (application.getCurrentCustomer() != null) {
            // The logo is requested only when customerLogo is non-null and non-empty; otherwise
            // schoolLogo keeps the layout's image.
            if (application.getCurrentCustomer().customerLogo != null && !application.getCurrentCustomer().customerLogo.isEmpty()) {
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getActivity(), application.getCurrentCustomer().customerLogo), schoolLogo,
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build());
            }
            // The vendor logo becomes clickable only when the customer's flag allows it; when
            // hidden with GONE, it also takes up no layout space.
            if (!application.getCurrentCustomer().showRalteToLogo)
                vendorLogoButton.setVisibility(View.GONE);
            else
                vendorLogoButton.setOnClickListener(this);
            if (!application.getCurrentCustomer().showAboutButtonInApp)
                aboutButton.setVisibility(View.GONE);
            else
                aboutButton.setOnClickListener(this);
            loginTitle.setText(application.getCurrentCustomer().getName());
            // loginPageColor is a string that UIHelpers.getColorFromString turns into a colour,
            // painted behind the scrolling login form.
            loginContainer.setBackgroundColor(UIHelpers.getColorFromString(application.getCurrentCustomer().loginPageColor));
        }
        // The app background is applied whether or not a customer is set.
        UIHelpers.setAppBackground(getActivity(), rootView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        loginContainer = view.findViewById(R.id.loginContainer);
        schoolLogo = view.findViewById(R.id.schoolLogo);
        vendorLogoButton = view.findViewById(R.id.ralteToLogo);
        loginTitle = view.findViewById(R.id.loginTitle);
        passwordField = view.findViewById(R.id.password);
        loginButton = view.findViewById(R.id.loginButton);
        aboutButton = view.findViewById(R.id.aboutButton);
        UIHelpers.setButtonStyle(loginButton, getContext());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginButton)
            submitPassword();
        else if (id == R.id.aboutButton)
            pushFragment(new AboutSchoolFragment());
        else if (id == R.id.ralteToLogo) {
            // The vendor logo opens an external web page through an ACTION_VIEW intent, handled by
            // whatever app can show it.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.vendor.example"));
            startActivity(i);
        }
    }
}
