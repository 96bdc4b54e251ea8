/*
 * Loads the user-comments form in the web view once an OAuth token arrives, adding the token and
 * the default user's ID as query parameters; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class UserCommentsFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            this.webView.loadUrl(OAuthManager.getOAuthUrl(this.application) + String.format("/userComments/form?access_token=%s&userID=%d", token, user.userID));
        }
    }
}
