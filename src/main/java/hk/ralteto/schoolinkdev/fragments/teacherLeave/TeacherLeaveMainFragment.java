/*
 * Loads the teacher leave web page for the default user once a non-null access token is passed in,
 * and logs the final URL before loading it.
 */
package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class TeacherLeaveMainFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser appUser = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application)+ String.format("/teacherLeaveReact/index?userID=%d&access_token=%s", appUser.userID, accessToken);

            // If the fragment has arguments, their leaveReactUrl value is appended as a suffix to
            // the same base URL.
            Bundle arguments = getArguments();
            if (arguments != null) {
                url = OAuthManager.getOAuthUrl(application) + String.format("/teacherLeaveReact/index?userID=%d&access_token=%s", appUser.userID, accessToken) + arguments.getString("leaveReactUrl");
            }
            Slog.log(url);
            webView.loadUrl(url);
        }
    }
}
