/*
 * Opens the current user's bookings web page once the OAuth base fragment delivers an access
 * token. The URL carries the token and the default user's ID, and a null token loads nothing. The
 * fragment returns false from allowsTitleUpdate and instead sets its own fixed title on every
 * resume.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MyBookingsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // For example, token "abc" and user ID 7 give the OAuth base URL followed by
            // "/booking/myBookings?access_token=abc&userID=7".
            String url = OAuthManager.getOAuthUrl(application) + String.format("/booking/myBookings?access_token=%s&userID=%d", token, user.userID);
            // The access token is kept out of the log
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean lockOrientation() {
        return false;
    }

    @Override
    public boolean allowsTitleUpdate() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reapplies the fixed title each time the fragment comes back to the front.
        setTitle(R.string.booking_menu_my_bookings);
    }
}
