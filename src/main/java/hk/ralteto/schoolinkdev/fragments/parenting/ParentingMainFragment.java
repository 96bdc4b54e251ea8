/*
 * Loads the parenting web page for the default user once an OAuth token arrives, passing the token
 * and that user's userID as query parameters; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.parenting;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ParentingMainFragment extends BaseOAuthWebFragment {

	@Override
	public void onTokenReceived(String token) {
		if (token != null) {
			AppUser currentUser = AppUser.getDefaultUser();

			String urlString = OAuthManager.getOAuthUrl(application) + String.format(
					"/parenting/index?access_token=%s&userID=%d",
					token,
					currentUser.userID);

			webView.loadUrl(urlString);
		}
	}
}
