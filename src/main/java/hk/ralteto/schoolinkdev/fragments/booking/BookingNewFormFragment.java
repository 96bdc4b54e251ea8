/*
 * Opens the web form for a new booking, signed in with an OAuth token and the default user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingNewFormFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing; before logging, the token is masked in the URL.
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format("/bookings/new?userID=%d&access_token=%s", defaultUser.userID, token);
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }
}
