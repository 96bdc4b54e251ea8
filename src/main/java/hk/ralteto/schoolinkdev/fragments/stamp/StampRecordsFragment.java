/*
 * Loads the myStamps page for the user whose ID is passed under "userID" in the arguments, looking
 * that user up when the token arrives. The title comes from the public title field, which the
 * caller sets before pushing and which onResume applies each time. A null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampRecordsFragment extends BaseOAuthWebFragment {
    public String title;
    private AppUser user;

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            user = AppUser.findUser(getArguments().getInt("userID"));

            String url = OAuthManager.getOAuthUrl(application) + String.format("/stamp/myStamps?access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(title);
    }

    @Override
    public boolean allowsTitleUpdate() {
        return false;
    }
}
