/*
 * Opens the booking timetable web page once the OAuth base fragment delivers an access token. The
 * URL is built from the OAuth base URL, the token and the default user's ID. A null token leaves
 * the web view unloaded.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingTimetableFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // For example, token "abc" and user ID 7 give the OAuth base URL followed by
            // "/booking/timetable?access_token=abc&userID=7".
            String url = OAuthManager.getOAuthUrl(application) + String.format("/booking/timetable?access_token=%s&userID=%d", token, user.userID);
            // The access token is kept out of the log
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean lockOrientation() {
        return false;
    }
}
