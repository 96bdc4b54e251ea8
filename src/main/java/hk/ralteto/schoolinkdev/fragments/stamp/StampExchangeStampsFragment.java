/*
 * Loads the stamp exchange page once an OAuth token arrives, adding the token and the default
 * user's ID to the OAuth base URL. The user ID is taken from AppUser.getDefaultUser(), not from
 * the fragment's arguments. A null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampExchangeStampsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format("/stamp/exchangeStamps?access_token=%s&userID=%d", token, user.userID);
            // Keep the access token out of the log
            Slog.log(url.replace(token, "<token>"));
            webView.loadUrl(url);
        }
    }
}
