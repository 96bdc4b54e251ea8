/*
 * Once the inherited OAuth flow delivers an access token, loads the teacher approval page for the
 * default user, passing both the token and the user ID as query parameters.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioTeacherApprovalFragment extends BaseOAuthWebFragment {

	@Override
	public void onTokenReceived(String token) {
		// A null token leaves the web view unloaded.
		if (token != null)
		{
			AppUser defaultUser = AppUser.getDefaultUser();
			String url = OAuthManager.getOAuthUrl(application) + String.format("/portfolio/teacherApproval?access_token=%s&userID=%d", token, defaultUser.userID);
			webView.loadUrl(url);
		}
	}

}
