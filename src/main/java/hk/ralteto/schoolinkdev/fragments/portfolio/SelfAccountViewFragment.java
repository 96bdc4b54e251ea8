/*
 * Once an OAuth token arrives, loads the self-account description page at /portfolio/description
 * for student viewUserID as seen by loginUserID. It matches the English variant except for the
 * path and the fixed title.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SelfAccountViewFragment extends BaseOAuthWebFragment
{
	/**
	 * Both IDs stay 0 when the fragment has no arguments bundle, and 0 is then sent in the URL.
	 */
	int loginUserID;
	int viewUserID;

	@Override
	public void onTokenReceived(String token) {
		if (token != null)
		{
			Bundle bundle = getArguments();
			if (bundle!= null)
			{
				loginUserID = bundle.getInt("loginUserID");
				viewUserID = bundle.getInt("viewUserID");
			}
			String url = OAuthManager.getOAuthUrl(application) +
					                     String.format("/portfolio/description?userID=%d&studentUserID=%d&access_token=%s", loginUserID, viewUserID, token);

			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(R.string.portfolio_self_account_chi);
	}
	/**
	 * Returning false tells the base class this fragment does not accept title updates, so the
	 * string set in onResume stays.
	 */
	@Override
	public boolean allowsTitleUpdate()
	{
		return false;
	}
}
