/*
 * Loads the class payment page for the default user in a web view once an OAuth token arrives, and
 * sets the account balance title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentClassFragment extends BaseOAuthWebFragment {

	@Override
	public void onTokenReceived(String token) {
		if (token != null) {
			AppUser currentUser = AppUser.getDefaultUser();

			String urlString = OAuthManager.getOAuthUrl(application) + String.format(
					"/payment/class?access_token=%s&userID=%d",
					token,
					currentUser.userID);

			webView.loadUrl(urlString);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.menu_account_balance);
	}

	/**
	 * Answers false to the base class's allowsTitleUpdate hook, as PaymentBalanceFragment does.
	 */
	@Override
	public boolean allowsTitleUpdate() {
		return false;
	}
}
