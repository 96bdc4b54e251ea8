/*
 * Opens a web page, once an OAuth token is available, for adding a new chat group or editing the
 * one passed in. The page reports completion by navigating to a "chat:onGroupUpdated:" URL. The
 * fragment intercepts that URL, refetches the user's chat groups and closes itself.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.os.Bundle;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

public class ModifyChatGroupFragment extends BaseOAuthWebFragment {
    public static ModifyChatGroupFragment newInstance(ChatGroups chatGroup) {
        Bundle args = new Bundle();

        // A null group leaves the arguments empty, which later selects the add page instead of the
        // edit page.
        if (chatGroup != null) {
            args.putSerializable("chatGroup", chatGroup);
        }

        ModifyChatGroupFragment fragment = new ModifyChatGroupFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public ChatGroups chatGroup = null;

    @Override
    public void onTokenReceived(String token) {
        String pageUrl;

        // A null token loads nothing.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            if (getArguments().containsKey("chatGroup")) {
                chatGroup = (ChatGroups) getArguments().getSerializable("chatGroup");
            }

            // No group means the add page; otherwise the edit path carries the group ID. Both pass
            // the token and user ID as query parameters.
            if (chatGroup == null) {
                pageUrl = OAuthManager.getOAuthUrl(application);
                pageUrl = pageUrl + String.format("/chat/addChatGroup?access_token=%s&userID=%d", token, user.userID);
            } else {
                pageUrl = OAuthManager.getOAuthUrl(application);
                pageUrl = pageUrl + String.format("/chat/editChatGroup/%d/?access_token=%s&userID=%d", chatGroup.groupID, token, user.userID);
            }

            // The token is masked before the URL is logged.
            Slog.log(pageUrl.replace(token, "***"));

            webView.loadUrl(pageUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only "chat:onGroupUpdated:" is handled: the WebView does not navigate, and the fragment
        // pops after the group refetch whether or not it succeeds. Any other URL returns false and
        // loads normally.
        if (url.startsWith("chat:")) {
            url = url.replace("chat:", "");

            if (url.startsWith("onGroupUpdated:")) {
                showProgress();

                ChatManager.fetchChatGroups(AppUser.getDefaultUser().userID, new AppManager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        popFragment();
                    }

                    @Override
                    public void onFailure() {
                        hideProgress();
                        popFragment();
                    }
                });

                return true;
            }
        }

        return false;
    }
}
