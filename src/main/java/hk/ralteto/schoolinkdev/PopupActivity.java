/*
 * Shows one stored message in a dialog for a given user. The user and message IDs come from the
 * intent extras. When the message is not stored locally, it is fetched and shown in the onSuccess
 * callback. Open starts the app's launch intent with extras naming the message and user; Close, or
 * any other dismissal, finishes the activity. The base context is wrapped with the saved language
 * before it is attached.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PopupActivity extends Activity implements AppManager.CompletionCallback {

    private Dialog dialog;
    private WebView webView;
    private int messageId;
    private int userId;
    private Messages message;
    private AppUser user;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping before super means the activity's resources resolve in the saved language.
        base = MyContextWrapper.attachLanguage(base);
        super.attachBaseContext(base);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // With no default user, the activity finishes at once and reads no extras.
        if (AppUser.getDefaultUser() != null) {
            // Missing extras fall back to 0.
            userId = getIntent().getIntExtra("userID", 0);
            messageId = getIntent().getIntExtra("messageID", 0);

            message = Messages.findMessage(messageId, userId);
            if (message != null)
                showDialog();
            else {
                APIHttpClient.getInstance().loadConfig(getApplicationContext());
                AppManager.fetchMessageForUser(messageId, userId, this);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSuccess() {
        // onSuccess carries no data, so the message is read again from local storage. If it is
        // still null, or the activity finished while waiting, the activity closes.
        message = Messages.findMessage(messageId, userId);
        if (message != null && !isFinishing())
            showDialog();
        else
            finish();

    }

    @Override
    public void onFailure() {
        finish();

    }

    /**
     * This may run from the fetch callback, so the dialog is built inside runOnUiThread. The user
     * lookup happens on the calling thread.
     */
    public void showDialog() {
        user = AppUser.findUser(userId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new Dialog(PopupActivity.this);
                // Because the dialog is not cancelable, Back and outside touches do not close it;
                // only its buttons do.
                dialog.setCancelable(false);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog);

                RelativeLayout topLayout = dialog.findViewById(R.id.layout);
                topLayout.setBackgroundColor(UIHelpers.getTopBarColor(getApplicationContext()));

                webView = dialog.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);

                ((TextView) dialog.findViewById(R.id.messageTitle)).setText(message.getTitle());
                ((TextView) dialog.findViewById(R.id.messageSubTitle)).setText(user.getName());
                // Set Button Click Listener for Open Button
                dialog.findViewById(R.id.openButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss also triggers the dismiss listener, which calls finish a second
                        // time.
                        finish();
                        dialog.dismiss();

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);
                        bundle.putInt("Message", messageId);
                        bundle.putInt("USER", userId);


                        // This takes the launch intent of this app's own package, and the bundle
                        // carries the message and user IDs to it.
                        Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        mainActivityIntent.putExtras(bundle);

                        startActivity(mainActivityIntent);
                    }
                });
                // Set Button Click Listener for Close Button
                dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        dialog.dismiss();
                    }
                });

                // Every dismissal path ends the activity, so it never stays open without its
                // dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                // The HTML is loaded after show, with the API base URL as its base, so relative
                // links in the message resolve against the API host.
                dialog.show();

                // Load the message HTML relative to the API base URL
                webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
            }
        });
    }
}
