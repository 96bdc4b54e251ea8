/*
 * Loads the student stamp search page once an OAuth token arrives, sending the token and the
 * default user's ID as query parameters. A null token leaves the web view unloaded.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampSearchStudentsFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format("/stamp/searchStudentStamps?access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(url);
        }
    }
}
