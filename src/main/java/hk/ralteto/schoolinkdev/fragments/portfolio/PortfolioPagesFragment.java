/*
 * Shows one portfolio page, looked up by the "pageID" argument, in the inherited web view with
 * zoom controls enabled.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PortfolioPagesFragment extends BaseWebFragment
{
	private PortfolioPages page;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		page = PortfolioPages.findPage(getArguments().getInt("pageID"));

		setTitle(page.getPageTitle());

		webView.getSettings().setBuiltInZoomControls(true);

		// Pages of type "link" load their URL directly. Any other type renders the page's stored
		// HTML with padding added, using the API root as base URL so relative links and images
		// resolve there.
		loadFromLink = page.type.equals("link");
		if (loadFromLink)
		{
			String pageLink = page.getPageLink();
			webView.loadUrl(pageLink);
		}
		else
		{
			webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
		}
	}
}
