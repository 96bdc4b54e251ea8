/*
 * Opens the web page for marking one lesson's attendance. newInstance stores the lesson data as a
 * JSON string in the arguments. Once a token arrives, onTokenReceived parses it back and puts its
 * groupID, date and periodTime into the page URL along with the token and the default user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AttendanceMarkingFragment extends BaseOAuthWebFragment {
    
    public AttendanceMarkingFragment() {
        super();
    }
    
    /**
     * The object is kept as text because a Bundle has no slot for a JsonObject. It must hold
     * groupID as an int and date and periodTime as strings, or onTokenReceived fails while
     * building the URL.
     */
    public static AttendanceMarkingFragment newInstance(JsonObject item) {
        Bundle args = new Bundle();
        args.putString("item", item.toString());
        AttendanceMarkingFragment fragment = new AttendanceMarkingFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            JsonObject item = APIHttpClient.parseForJsonObject(getArguments().getString("item"));
            String url = OAuthManager.getOAuthUrl(application) + String.format(
                    "/attendance/takeAttendance?access_token=%s&userID=%d&groupID=%d&date=%s&periodTime=%s",
                    token, user.userID, item.get("groupID").getAsInt(), item.get("date").getAsString(), item.get("periodTime").getAsString()
            );
            // Keep the access token out of the log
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
