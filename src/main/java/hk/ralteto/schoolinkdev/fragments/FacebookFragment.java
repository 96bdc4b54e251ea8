package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;

/**
 * The school's Facebook page, from the "FB_URL" argument. Links on it stay in the web view.
 */
public class FacebookFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;
        setTitle(R.string.facebook_page_title);
        loadFromLink = true;
        // Loads only on first creation, not when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            webView.loadUrl(getArguments().getString("FB_URL"));
        }
    }
}
