/*
 * Once a token arrives, loads the learning logbook page into the inherited web view, with the
 * token and the default user's ID appended to the OAuth base URL and logged; a null token loads
 * nothing.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioLearningLogbookFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if(token != null) {
            AppUser currentUser = AppUser.getDefaultUser();
            String urlStr = OAuthManager.getOAuthUrl(application) + String.format("/portfolio/learningLogbook?access_token=%s&userID=%d", token, currentUser.userID);
            Slog.log(urlStr);
            webView.loadUrl(urlStr);
        }
    }
}
