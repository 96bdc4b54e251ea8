/*
 * Opens the substitution schedule web page for the default user. Once the base class hands over an
 * OAuth token, the token and that user's ID are appended as query parameters to the OAuth base
 * URL, and the result is loaded into the web view.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MySubstitutionFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        // A null token means nothing is loaded and the web view keeps whatever it showed before.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format("/schedule/mySubstitutions?access_token=%s&userID=%d", token, user.userID);
            // Keep the access token out of the log
            Slog.log(url.replace(token, "<token>"));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.schedule_my_substitution);
    }

    @Override
    public boolean allowsTitleUpdate() {
        return false;
    }
}
