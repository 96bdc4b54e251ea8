/*
 * Opens a payment page for one message in a web view once an OAuth access token is available.
 * newInstance stores the message in the arguments, and onViewCreated reads it back into the
 * message field. onTokenReceived then builds the page URL from the token, the default user and the
 * message's statusID. The page's JavaScript can call backToMessage to leave the screen.
 */
package hk.ralteto.schoolinkdev.fragments.messages.payment;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class MessagePaymentWebFragment extends CommonPaymentFragment {

    public Messages message;

    /**
     * Stores the message as a Serializable under "message", the key onViewCreated reads back.
     */
    public static MessagePaymentWebFragment newInstance(Messages message) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", message);

        MessagePaymentWebFragment fragment = new MessagePaymentWebFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser currentUser = AppUser.getDefaultUser();

            // For token abc, user 7 and status 3, this appends
            // /messagePayment/index?access_token=abc&defaultUserID=7&statusID=3 to the OAuth base
            // URL. It reads message, which onViewCreated fills from the arguments.
            String urlString = OAuthManager.getOAuthUrl(application) + String.format(
                "/messagePayment/index?access_token=%s&defaultUserID=%d&statusID=%d",
                            token,
                            currentUser.userID,
                    message.statusID);

            // the access token is masked so it never reaches the log
            Slog.log(urlString.replace(token, "***"));
            webView.loadUrl(urlString);
        }
    }

    // called from the page's JavaScript to return to the message
    @JavascriptInterface
    public Object backToMessage(Object obj)
    {
        // popFragment is called first, and obj is then returned unchanged to the calling script.
        popFragment();
        return obj;
    }



    @Override
    public void onViewCreated(View view,@ Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = (Messages) getArguments().get("message");
    }
}
