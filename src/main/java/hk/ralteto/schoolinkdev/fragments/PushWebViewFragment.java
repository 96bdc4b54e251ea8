/*
 * When the OAuth token arrives, opens a web page built from the OAuth base URL plus the "path"
 * argument, adding the token and the default user's ID as query parameters; nothing loads if the
 * token or the path is null.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PushWebViewFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String accessToken) {
        String path = (String) getArguments().getSerializable("path");
        if (accessToken != null && path != null) {

            AppUser user = AppUser.getDefaultUser();

            String query = String.format("?access_token=%s&defaultUserID=%d&userID=%d", accessToken, user.userID, user.userID);

            String loadUrl = OAuthManager.getOAuthUrl(application);
            // The query goes before the '#' part: "a/b#c" becomes base + "a/b" + query + "#c"; the
            // -1 limit keeps an empty part, so "a/b#" still ends with "#".
            if (path.contains("#")) {
                String[] pathParts = path.split("#", -1);
                loadUrl = loadUrl + pathParts[0] + query + "#" + pathParts[1];
            } else
                loadUrl = loadUrl + path + query;

            // the full URL carries the access token, so only the path is logged
            Slog.log(path);
            webView.loadUrl(loadUrl);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
