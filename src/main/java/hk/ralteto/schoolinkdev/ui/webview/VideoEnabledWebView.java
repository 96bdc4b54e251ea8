package hk.ralteto.schoolinkdev.ui.webview;

import android.content.Context;
import android.util.AttributeSet;

import wendu.dsbridge.DWebView;

/**
 * The app's web view: a DSBridge web view whose page (and any video in it) can be paused and
 * resumed with its screen. Full-screen video is handled by VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends DWebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pairs with resumeWebView. WebView.onPause does not stop the page's JavaScript.
     */
    public void pauseWebView() {
        onPause();
    }

    public void resumeWebView() {
        onResume();
    }
}
