package hk.ralteto.schoolinkdev.fragments.messages;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Web page listing who has not replied to the message in the "messageID" argument, seen by the
 * default user.
 */
public class ViewNonReplyFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // Without a token nothing is loaded and the page stays blank.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthUrl(application) + String.format("/message/viewNonReply?access_token=%s&messageID=%d&userID=%d",
                    token, getArguments().getInt("messageID"), user.userID);
            // The token is masked before logging. The page is opened for the default user, not the
            // message's recipient.
            Slog.log(url.replace(token, "***"));
            webView.loadUrl(url);
        }
    }
}
