/*
 * Shows the default user's acknowledged emergency records in the inherited web view. The page URL
 * is built from the OAuth base URL, the received access token and the user id, and is loaded once
 * the token arrives; the title is set on resume.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class EmergencyAcknowledgedRecordsFragment extends BaseOAuthWebFragment {
    /**
     * Reports that title updates are not allowed; onResume sets the title explicitly instead.
     */
    @Override
    public boolean allowsTitleUpdate() {
        return false;
    }

    @Override
    public void onTokenReceived(String accessToken) {
        // With a null token the web view is left unloaded.
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            // With base URL B, token T and userID 7, this gives
            // B/emergency/acknowledgedRecords?access_token=T&userID=7.
            String eaUrl = OAuthManager.getOAuthUrl(application)
                    + String.format("/emergency/acknowledgedRecords?access_token=%s&userID=%d",
                    accessToken,
                    user.userID);
            // The access token is masked before logging
            Slog.log(eaUrl.replace(accessToken, "***"));
            super.webView.loadUrl(eaUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.emergency_receiving_record);
    }
}
