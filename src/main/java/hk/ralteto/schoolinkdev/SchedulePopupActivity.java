/*
 * The activity shows the dialog as soon as it is created, then requests an access token through
 * OAuthManager. When onTokenReceived gets the token, it loads the substitutions page for the
 * default user and the given change. Open starts the app's launch intent flagged for the schedule
 * screen and then dismisses the dialog. Every dismissal finishes this activity, and onDestroy
 * dismisses a dialog that is still showing.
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
import android.webkit.WebViewClient;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * The popup a schedule push opens (extra substituteScheduleID): a dialog like the message popup,
 * showing the teacher's substitutions page for that change. Open shows the schedule screen in the
 * app; Close dismisses.
 */
public class SchedulePopupActivity extends Activity implements OAuthManager.OAuthListener {

    private Dialog dialog;
    private WebView webView;
    /**
     * A missing extra leaves this at 0, which is still sent in the URL.
     */
    private int substituteScheduleID;
    private AppUser user;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.attachLanguage(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // Unlike the emergency alert, this popup ignores any userID extra and always uses the
        // default user.
        user = AppUser.getDefaultUser();
        // With no signed-in user there is no page to show, so the activity ends before any dialog
        // is built.
        if (user == null) {
            finish();
            return;
        }
        substituteScheduleID = getIntent().getIntExtra("substituteScheduleID", 0);
        APIHttpClient.getInstance().loadConfig(getApplicationContext());
        showDialog();
        // The token is requested after showDialog so that webView is set when the callback runs.
        OAuthManager.requestAccessToken(this, this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showDialog() {
        dialog = new Dialog(this);
        // Only Open, Close or onDestroy dismiss the dialog; Back and outside touches do not.
        dialog.setCancelable(false);
        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        dialog.findViewById(R.id.layout).setBackgroundColor(UIHelpers.getTopBarColor(this));
        ((TextView) dialog.findViewById(R.id.messageTitle)).setText(R.string.menu_schedule);
        ((TextView) dialog.findViewById(R.id.messageSubTitle)).setText(R.string.schedule_new_substitution_title);

        webView = dialog.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        // Open relaunches the app through its own launch intent, with OPEN_FROM_SCHEDULE telling
        // it to go to the schedule screen. Dismissing afterwards finishes this popup through the
        // dismiss listener.
        dialog.findViewById(R.id.openButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.putExtra("OPEN_FROM_SCHEDULE", true);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Every dismissal finishes the activity, whichever button caused it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onTokenReceived(String token) {
        // A null token leaves the dialog open with an empty web view.
        if (token != null && webView != null) {
            // For example, token "abc", userID 12 and substituteScheduleID 7 give the base URL
            // followed by
            // /schedule/mySubstitutions?access_token=abc&userID=12&substituteScheduleID=7.
            webView.loadUrl(OAuthManager.getOAuthUrl(this)
                    + String.format("/schedule/mySubstitutions?access_token=%s&userID=%d&substituteScheduleID=%d",
                    token, user.userID, substituteScheduleID));
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so it does not outlive the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
