/*
 * Shows one startup page, found by the pageID argument, in a web view with built-in zoom controls.
 * A page of type "link" loads its URL directly. Any other page has its content wrapped in padded
 * HTML and loaded with the API base URL, against which relative URLs in that content resolve.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class StartupPageFragment extends BaseWebFragment {

    private StartupPage page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        page = StartupPage.findPage(getArguments().getInt("pageID"));
        setTitle(page.getPageTitle());

        webView.getSettings().setBuiltInZoomControls(true);

        // The choice is also kept in the inherited loadFromLink flag.
        loadFromLink = page.type.equals("link");

        if (loadFromLink) {
            String urlString = page.getPageLink();
            webView.loadUrl(urlString);
        } else {
            String baseURL = APIHttpClient.getAbsoluteUrl("");
            webView.loadDataWithBaseURL(baseURL,
                    UIHelpers.getHTMLWithPadding(page.getPageContent()),
                    "text/html",
                    "UTF-8",
                    "");
        }
    }
}
