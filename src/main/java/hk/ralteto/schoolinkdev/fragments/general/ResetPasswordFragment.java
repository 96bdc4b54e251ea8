/*
 * Opens the password-reset web page once an access token arrives and closes the fragment when the
 * page navigates to the completion URL. When a default user exists, its ID is added to the query.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ResetPasswordFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, so the web view stays blank.
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String url;
            if (defaultUser != null) {
                url = OAuthManager.getOAuthUrl(application) + String.format("/resetPassword/index?access_token=%s&userID=%d", token, defaultUser.userID);
            } else {
                url = OAuthManager.getOAuthUrl(application) + String.format("/resetPassword/index?access_token=%s", token);
            }
            // Keep the access token out of the log
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The method always returns false, so the WebView still loads every URL, including the
        // completion one, while popping.
        if (url.equals("selnonor://completeResetPassword")) {
            popFragment();
        }
        return false;
    }
}
