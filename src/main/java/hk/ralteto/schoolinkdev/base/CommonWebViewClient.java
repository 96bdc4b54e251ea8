package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

/**
 * The WebViewClient the app's web screens and message bodies extend. It handles no link itself:
 * super.shouldOverrideUrlLoading answers false, so each screen's own tel:, mailto: and file
 * handling runs. It also builds the mail intent those screens send mailto: links to.
 */
public class CommonWebViewClient extends WebViewClient {

    protected final BaseFragment fragment;

    public CommonWebViewClient(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A mail composer for the given fields; a null field is left out.
     */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        // ACTION_SENDTO with a bare mailto: URI offers only mail apps, and the addresses travel as
        // extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (to != null) {
            // EXTRA_EMAIL and EXTRA_CC take String arrays, so each single address is wrapped in
            // one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }
}
