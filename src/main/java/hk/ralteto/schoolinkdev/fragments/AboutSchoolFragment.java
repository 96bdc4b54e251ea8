package hk.ralteto.schoolinkdev.fragments;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The school's about page. It is also opened before login (login and password screens), so the
 * user ID is only added when a default user exists.
 */
public class AboutSchoolFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String url;
            if (defaultUser != null) {
                url = OAuthManager.getOAuthUrl(application) + String.format("/aboutSchool/index?access_token=%s&userID=%d", token, defaultUser.userID);
            } else {
                url = OAuthManager.getOAuthUrl(application) + String.format("/aboutSchool/index?access_token=%s", token);
            }
            // The token is masked before logging, so the logged URL never carries it.
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }
}
