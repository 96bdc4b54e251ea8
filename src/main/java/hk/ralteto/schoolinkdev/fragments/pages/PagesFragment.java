/*
 * Shows one page, found by the pageID argument, in a web view with built-in zoom controls. A page
 * of type "link" loads its URL directly. Any other page has its stored content wrapped in padded
 * HTML and loaded with the API base URL, so relative links and images in that content resolve
 * against the API host.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PagesFragment extends BaseWebFragment {

    private Pages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        page = Pages.findPage(getArguments().getInt("pageID"));
        setTitle(page.getPageTitle());

        webView.getSettings().setBuiltInZoomControls(true);

        loadFromLink = page.type.equals("link");

        if (loadFromLink) {
            String urlString = page.getPageLink();
            webView.loadUrl(urlString);
        }
        else {
            String baseURL = APIHttpClient.getAbsoluteUrl("");
            webView.loadDataWithBaseURL(baseURL,
                    UIHelpers.getHTMLWithPadding(page.getPageContent()),
                    "text/html",
                    "UTF-8",
                    "");
        }
    }
}
