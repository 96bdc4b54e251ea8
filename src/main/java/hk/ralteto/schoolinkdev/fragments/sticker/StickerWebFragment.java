/*
 * Builds the sticker page URL from the OAuth base URL, the given access token and the default
 * user's ID, and loads it in the inherited web view. It does nothing when the token is null.
 */
package hk.ralteto.schoolinkdev.fragments.sticker;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StickerWebFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser appUser = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application)+ String.format("/sticker/index?access_token=%s&defaultUserID=%d", accessToken, appUser.userID);
            webView.loadUrl(url);
        }
    }
}
