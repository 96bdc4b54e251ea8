/*
 * Shows a server page in the inherited web view once an OAuth token arrives. The URL is built from
 * the OAuth base URL, the default user's ID and the token, and the title is set again on each
 * resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceActivityFragment extends BaseOAuthWebFragment {
    
    public AttendanceActivityFragment() {
        super();
    }
    
    @Override
    public void onTokenReceived(String token) {
        // A null token builds no URL and loads nothing. Note that here userID comes before
        // access_token in the query.
        if(token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format(
                    "/attendance/away?userID=%d&access_token=%s",
                    user.userID, token
            );
            // Keep the access token out of the log
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        setTitle(R.string.attendance_menu_activity);
    }
}
