/*
 * Loads the homework web page for the user whose ID was passed in the arguments. The query also
 * carries the default user's ID and the access token, and a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.homework;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class HomeworkWebFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            String url;
            // The "userID" argument is set by the caller; the result of findUser is used without a
            // null check.
            AppUser appUser = AppUser.findUser(getArguments().getInt("userID"));
            AppUser defaultUser = AppUser.getDefaultUser();
            url = OAuthManager.getOAuthUrl(application) + String.format("/homework/index?userID=%d&defaultUserID=%s&access_token=%s", appUser.userID, defaultUser.userID, token);
            webView.loadUrl(url);
        }
    }
}
