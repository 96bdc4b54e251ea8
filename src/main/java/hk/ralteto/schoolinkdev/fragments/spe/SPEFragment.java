/*
 * Loads the /spe/index web page once an OAuth token arrives, passing the token and the default
 * user's ID as query parameters. The logged URL has the token replaced, and a null token loads
 * nothing.
 */
package hk.ralteto.schoolinkdev.fragments.spe;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class SPEFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format("/spe/index?access_token=%s&userID=%d", token, user.userID);
            // Keep the access token out of the log
            Slog.log(url.replace(token, "<token>"));
            webView.loadUrl(url);
        }
    }
}
