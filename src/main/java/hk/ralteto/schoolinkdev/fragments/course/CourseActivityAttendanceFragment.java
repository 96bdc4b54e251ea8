/*
 * Builds the course-activity page address from the OAuth base URL, the received access token and
 * the default user's ID, then loads it in the inherited web view once a token arrives. A null
 * token leaves the page unloaded.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class CourseActivityAttendanceFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) +
                    String.format("/courseActivity/mainMenu?access_token=%s&userID=%d", token, defaultUser.userID);

            // Keep the access token out of the log
            Slog.log(token.isEmpty() ? url : url.replace(token, "<token>"));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_activities);
    }
}
