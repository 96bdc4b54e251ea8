/*
 * Shows a single booking page, chosen by the "pageID" argument, in the inherited web view, with
 * built-in zoom controls turned on. A page whose type is "link" loads its link directly. Any other
 * type renders the page's stored content, wrapped with padding, against the API base URL so that
 * relative references resolve on the server.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.webkit.WebSettings;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingPagesFragment extends BaseWebFragment {

    private BookingPages page;

    public BookingPagesFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        page = BookingPages.findPage(args.getInt("pageID"));
        setTitle(page.getPageTitle());
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);

        // Only the exact type string "link" selects URL mode; the result is stored in the
        // inherited loadFromLink field.
        loadFromLink = page.type.equals("link");

        if (loadFromLink) {
            String link = page.getPageLink();
            webView.loadUrl(link);
        } else {
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
        }
    }
}
