/*
 * Loads the activity events page into the inherited web view once an OAuth token arrives. The URL
 * is built from the OAuth host, the token and the default user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.activities;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Fragment to show activity events
 */
public class ActivityMainFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        // A null token returns early, so no page is requested.
        if (token == null) {
            return;
        }

        AppUser user = AppUser.getDefaultUser();

        String host = OAuthManager.getOAuthUrl(application);

        String loadingUrl = host +
                String.format("/activity/events?access_token=%s&userID=%d", token, user.userID);

        webView.loadUrl(loadingUrl);
    }
}
