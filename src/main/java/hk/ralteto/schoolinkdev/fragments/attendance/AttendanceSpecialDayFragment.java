/*
 * Loads the special day attendance page into the inherited web view after an OAuth token arrives,
 * passing the token and the default user's ID in the query, and sets the title again on every
 * resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceSpecialDayFragment extends BaseOAuthWebFragment {
    
    public AttendanceSpecialDayFragment() {
        super();
    }
    
    @Override
    public void onTokenReceived(String token) {
        // When the token is null nothing is built, logged or loaded for that delivery.
        if(token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format(
                    "/attendance/specialDay?access_token=%s&userID=%d",
                    token, user.userID
            );
            // Keep the access token out of the log
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        setTitle(R.string.attendance_menu_all_special_day);
    }
}
