package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class TeacherLeaveMainFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String access_token) {
        if (access_token != null) {
            AppUser appUser = AppUser.getDefaultUser();
            String URL = OAuthManager.getOAuthUrl(application)+ String.format("/teacherLeaveReact/index?userID=%d&access_token=%s", appUser.userID, access_token);

            // When arguments exist, the "leaveReactUrl" string is appended after the base query,
            // so it must start with "&" or a path the page expects.
            Bundle arguments = getArguments();
            if (arguments != null) {
                // getString returns null for a missing key, which String concatenation turns into
                // the text "null" at the end of the URL.
                URL = OAuthManager.getOAuthUrl(application) + String.format("/teacherLeaveReact/index?userID=%d&access_token=%s", appUser.userID, access_token) + arguments.getString("leaveReactUrl");
            }
            Slog.log(URL);
            webView.loadUrl(URL);
        }
    }
}
