/*
 * Abstract web fragment that, on fresh creation, shows progress and asks OAuthManager for an
 * access token, passing itself as the listener. While it lives, it locks the activity to portrait
 * when lockOrientation allows. It shows progress only until the first page finishes, filters page
 * titles before showing them, and routes phone, email and office-document links to other apps.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.managers.OAuthManager;

public abstract class BaseOAuthWebFragment extends BaseWebFragment implements
		OAuthManager.OAuthListener {

	/**
	 * Once true, later page starts no longer show progress.
	 */
	public boolean pageLoaded = false;
	public boolean useOAuth = true;
	/**
	 * Applied on resume when non-null and non-empty.
	 */
	public String pendingTitle;

	public boolean allowsTitleUpdate() {
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (lockOrientation()) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the portrait lock back to the user's orientation setting.
		if (lockOrientation()) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		pageLoaded = true;
	}

	@Override
	public void onPageStarted(WebView view, String url) {
		if (!pageLoaded) {
			this.showProgress();
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// Titles that look like URLs, empty titles, PDF views, and subclasses that return false
		// from allowsTitleUpdate all keep the current title.
		if (!title.startsWith("http://") && !title.startsWith("https://")
				&& !isShowingPDF() && allowsTitleUpdate() && !title.isEmpty()) {
			this.setTitle(title);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingTitle != null && pendingTitle.length() > 0)
			this.setTitle(pendingTitle);
	}

	public boolean lockOrientation() {
		return true;
	}

	@Override
	public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		// Skipped on restore, so a recreated fragment neither requests a new token nor shows
		// progress again.
		if (savedInstanceState == null) {
			this.webView.getSettings().setBuiltInZoomControls(false);
			// Show Progress
			this.showProgress();
			if (useOAuth) {
				OAuthManager.requestAccessToken(getActivity(),
						BaseOAuthWebFragment.this);
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("tel:")) {
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			return true;
		} else if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			startActivity(CommonWebViewClient.createEmailIntent(mt.getTo(),
					mt.getSubject(), mt.getBody(),
					mt.getCc()));
			return true;
		} else {
			// The URL is lowercased and matched at the end, so a link ending in Report.PDF opens
			// externally, while one ending in report.pdf?x=1 does not match and loads in the
			// WebView.
			if (url.toLowerCase().matches("^.*\\.(pdf|doc(x?)|ppt(x?)|xls(x?))$")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			} else {
				return false;
			}
		}
	}
}
