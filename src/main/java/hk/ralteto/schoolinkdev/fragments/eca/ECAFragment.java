/*
 * When the inherited OAuth web fragment delivers an access token, builds the ECA index URL from
 * the OAuth base URL, the token and the default user's id, logs it, and loads it in the inherited
 * web view.
 */
package hk.ralteto.schoolinkdev.fragments.eca;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ECAFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String accessToken) {
        // A null token loads nothing.
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            // For example, with base URL B, token T and userID 42, the URL is
            // B/eca/index?access_token=T&userID=42.
            String ecaUrl = OAuthManager.getOAuthUrl(application)
                    + String.format("/eca/index?access_token=%s&userID=%d",
                    accessToken,
                    user.userID);
            // The access token is masked before logging
            Slog.log(ecaUrl.replace(accessToken, "***"));
            super.webView.loadUrl(ecaUrl);
        }
    }
}
