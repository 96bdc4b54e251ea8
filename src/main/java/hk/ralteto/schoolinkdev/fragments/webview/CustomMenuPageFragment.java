/*
 * Shows the page described by a serialized side menu entry in the inherited web view.
 * onViewCreated reads the menu back from the arguments before calling the parent, and an external
 * URL turns OAuth off. With OAuth off, onActivityCreated loads the menu's URL directly with no
 * token. Otherwise the page is the OAuth base URL plus the menu's token-bearing API URL.
 */
package hk.ralteto.schoolinkdev.fragments.webview;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class CustomMenuPageFragment extends CommonPaymentFragment
{

	public MobileSideMenu sideMenu;
	
	/**
	 * Stores the menu in a Bundle so it can be read back by onViewCreated.
	 */
	public static CustomMenuPageFragment newInstance(MobileSideMenu menu)
	{
		Bundle bundle = new Bundle();
        bundle.putSerializable("menu", menu);

        CustomMenuPageFragment f = new CustomMenuPageFragment();
        f.setArguments(bundle);
        return f;
	}
	
	public CustomMenuPageFragment()
	{
	}

	@Override
	public void onTokenReceived(String accessToken) {
		AppUser user = AppUser.getDefaultUser();
		String urlString = OAuthManager.getOAuthUrl(application) + sideMenu.getApiUrl(accessToken, user);
		webView.loadUrl(urlString);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (!useOAuth) {
			AppUser user = AppUser.getDefaultUser();
			String urlString = sideMenu.getApiUrl(null, user);
			webView.loadUrl(urlString);
		}
		
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		
		if (getArguments() != null)
		{
			sideMenu = (MobileSideMenu) getArguments().getSerializable("menu");
		}

		if (sideMenu != null && sideMenu.isExternalURL())
		{
			useOAuth = false;
		}
		// Called only after sideMenu and useOAuth are set, so both are ready when
		// onActivityCreated runs later in the lifecycle.
		super.onViewCreated(view, savedInstanceState);
	}
}
