package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * Has no view of its own: it replaces itself with the first screen that the stored state calls
 * for. No default customer, or one whose login page asks for the domain (type 3, as after
 * LoginFragment's retypeDomain), opens the school picker; a signed-in user gets the landing page;
 * otherwise the customer's login page type picks the password gate, the information page or the
 * login form.
 */
public class StartupFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;

        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());
        // Login page type 3 leads to the picker only when nobody is signed in. A signed-in user
        // still reaches the landing page below.
        if (customer == null || (customer.loginPageType == 3 && AppUser.getDefaultUser() == null)) {
            switchFragment(new SelectCustomerFragment());
            return;
        }

        if (AppUser.getDefaultUser() != null) {
            // The sliding menu is enabled only for a signed-in user.
            enableSlidingMenu();
            // The same landing rule as BaseActionBarActivity.checkBackToMainPage.
            if (!customer.isDefaultLandingPage()) {
                switchFragment(new AppMenuFragment());
            } else if (customer.hasSendMessageModule()) {
                // The cast requires the host activity to be a BaseActionBarActivity.
                switchFragment(((BaseActionBarActivity) getActivity()).getMainFragment());
            } else {
                switchFragment(new AboutSchoolFragment());
            }
        } else if (customer.loginPageType == 1) {
            switchFragment(new PasswordAccessFragment());
        } else if (customer.loginPageType == 2) {
            switchFragment(new InformationFragment());
        } else {
            // Every login page type other than 1, 2 and 3 ends here. Type 3 never reaches this
            // branch, because without a user it went to the picker.
            switchFragment(new LoginFragment());
        }
    }
}
