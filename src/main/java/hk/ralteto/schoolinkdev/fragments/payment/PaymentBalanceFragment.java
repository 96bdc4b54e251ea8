/*
 * Shows one user's payment history in a web view once an OAuth token arrives. The user comes from
 * the userID argument and is looked up again on each token.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentBalanceFragment extends BaseOAuthWebFragment {

	private AppUser user;

	@Override
	public void onTokenReceived(String token) {
		if (token != null) {
			Bundle bundle = getArguments();
			user = AppUser.findUser(bundle.getInt("userID"));

			String urlString = OAuthManager.getOAuthUrl(application) + String.format(
					"/payment/history?access_token=%s&userID=%d",
					token,
					user.userID);

			webView.loadUrl(urlString);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.menu_account_balance);
	}

	/**
	 * Answers false to the base class's allowsTitleUpdate hook; the title itself is set from a
	 * string resource in onResume.
	 */
	@Override
	public boolean allowsTitleUpdate() {
		return false;
	}
}
