/*
 * Opens a web page of a student's attendance records, signed in with an OAuth token; the student
 * comes from the "studentUserID" argument and the viewer is the default user.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StudentRecordsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing and leaves the web view blank.
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            AppUser student = AppUser.findUser(getArguments().getInt("studentUserID"));
            String url = OAuthManager.getOAuthUrl(application) + String.format("/attendance/studentRecords?access_token=%s&userID=%d&studentUserID=%d", token, defaultUser.userID, student.userID);
            // The token is masked before the URL is logged.
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_check_records);
    }
}
