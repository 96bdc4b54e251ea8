/*
 * Loads the leave application web page for the default user once an access token arrives. That
 * user's ID is sent as both userID and defaultUserID, and the token is masked before the URL is
 * logged.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class LeaveApplicationWebFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, so the web view stays blank.
        if (token != null) {
            String url;
            AppUser defaultUser = AppUser.getDefaultUser();
            url = OAuthManager.getOAuthUrl(application) + String.format("/leave/index?access_token=%s&defaultUserID=%d&userID=%d", token, defaultUser.userID, defaultUser.userID);
            // Keep the access token out of the log
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }
}
