/*
 * Loads a web page for reordering portfolio report sections once an OAuth token arrives. The URL
 * is built from the fragment arguments and the token. Title changes from the page are refused, and
 * each resume sets the title from a string resource.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class ManageReportOrderFragment extends BaseOAuthWebFragment {

    /**
     * Stays zero if no arguments bundle is supplied.
     */
    int loginUserId;
    int viewUserId;

    @Override
    public boolean allowsTitleUpdate() {
        return false;
    }

    @Override
    public void onTokenReceived(String token) {
        // With a null token, nothing is loaded into the web view.
        if (token != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                loginUserId = bundle.getInt("loginUserID");
                viewUserId = bundle.getInt("viewUserID");
            }
            // The two ids fill the %d slots and the token is sent as the access_token query
            // parameter, all appended to the base URL from OAuthManager.
            String link = OAuthManager.getOAuthUrl(application) + String.format("/portfolio/reorderReportSections?defaultUserID=%d&userID=%d&access_token=%s",
                    loginUserId,
                    viewUserId,
                    token);
            Slog.log(link);
            // Get Data
            webView.loadUrl(link);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_manage_report_order);
    }

}
