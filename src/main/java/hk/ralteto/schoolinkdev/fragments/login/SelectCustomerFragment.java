/*
 * Hosts a web page where the user picks a customer, and stores that choice when the page calls
 * back into the app. Once an access token arrives, the selection page is loaded with the token as
 * a query parameter. The page then calls selectCustomer through the JavaScript bridge with the
 * customer data. That data is saved as a parent customer with its sub-customers and user types and
 * made the default and current customer. The next screen is then chosen from the parent's login
 * page type.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

public class SelectCustomerFragment extends BaseOAuthWebFragment {

    /**
     * Load the customer selection page with the received access token
     */
    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, so the web view stays on its current page.
        if (token != null) {
            String url = OAuthManager.getOAuthUrl(application) + String.format("/selectCustomer/index?access_token=%s#/", token);
            Slog.log(url);
            webView.loadUrl(url);
        }
    }

    /**
     * Show progress on start loading again
     */
    @Override
    public void onPageStarted(WebView view, String url) {
        showProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        disableSlidingMenu();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Being called from the webpage of when a customer is selected
     */
    @JavascriptInterface
    public void selectCustomer(Object customersObj) {
        try {
            showProgress();
            // The bridge argument is cast to an org.json object and reparsed through its string
            // form into a Gson tree; a wrong type throws ClassCastException, which the catch
            // absorbs.
            final org.json.JSONObject customersJWT = (org.json.JSONObject) customersObj;
            JsonObject customers = (JsonObject) JsonParser.parseString(customersJWT.toString());
            // The previous default is read before it is overwritten below, so the final choice can
            // tell when the same customer is picked again.
            CustomerInfo currentDefaultCustomer = CustomerInfo.getDefaultCustomer(application);
            CustomerInfo parent = CustomerInfo.saveCustomerInfo(customers, 0);
            // A missing appUserTypes key makes get return null and getAsJsonArray throw, which
            // ends the method in the catch without switching screens.
            AppUserTypes.handleJSONArray(application, customers.get("appUserTypes").getAsJsonArray());
            // clearSubCustomers runs before the loop so the stored sub-customers come only from
            // this response; an absent or non-array subCustomers field leaves none saved.
            CustomerInfo.clearSubCustomers(parent.customerID);
            JsonArray subCustomers = customers.has("subCustomers") && customers.get("subCustomers").isJsonArray() ? customers.getAsJsonArray("subCustomers") : null;
            if (subCustomers != null) {
                for (int i = 0; i < subCustomers.size(); i++) {
                    JsonObject subCustomer = subCustomers.get(i).getAsJsonObject();
                    CustomerInfo.saveCustomerInfo(subCustomer, parent.customerID);
                    AppUserTypes.handleJSONArray(application, subCustomer.get("appUserTypes").getAsJsonArray());
                }
            }
            // Switch default customer
            CustomerInfo.setDefaultCustomerID(getActivity(), parent.customerID);
            application.setCurrentCustomer(parent);
            // Picking the current default again always opens the login screen, whatever its type.
            // Otherwise type 0 opens login, 1 the password screen and 2 the information screen,
            // and any other value leaves this screen shown. For example, a newly chosen customer
            // with loginPageType 1 gets PasswordAccessFragment.
            hideProgress();

            // Change the shown fragment based on the selected customer login type
            if (currentDefaultCustomer != null && currentDefaultCustomer.customerID == parent.customerID)
                switchFragment(LoginFragment.newInstance(parent));
            else if (parent.loginPageType == 0)
                switchFragment(LoginFragment.newInstance(parent));
            else if (parent.loginPageType == 1)
                switchFragment(new PasswordAccessFragment());
            else if (parent.loginPageType == 2)
                switchFragment(new InformationFragment());

        } catch (Exception ex) {
            // Any exception in the steps above is only printed, and no screen switch happens.
            ex.printStackTrace();
        }

    }
}
