/*
 * The activity resolves its user and record from the launching intent, shows the dialog at once
 * and then asks OAuthManager for an access token. The token comes back through onTokenReceived,
 * which loads the page into the dialog's web view. Dismissing the dialog finishes the activity,
 * and onDestroy dismisses a dialog that is still showing.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * The alert an emergency push opens (extras userID, 0 for the signed-in user, and recordID): a
 * dialog over whatever is on screen showing the received-emergencies page for that record, where
 * it is read and acknowledged. Close dismisses it.
 */
public class ReceiveEmergencyActivity extends Activity implements OAuthManager.OAuthListener {

    /**
     * Built in showDialog; the Close button and the dismiss listener both act on it.
     */
    private Dialog dialog;
    /**
     * Set in showDialog and read by onTokenReceived, which skips loading while it is null.
     */
    private WebView webView;
    private int recordID;
    private AppUser user;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.attachLanguage(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        int userID = getIntent().getIntExtra("userID", 0);
        // A missing or zero userID extra falls back to the default user, so pushes for the
        // signed-in user can leave the extra out.
        user = userID != 0 ? AppUser.findUser(userID) : AppUser.getDefaultUser();
        // showDialog reads user.getName(), so a null user must end the activity before the dialog
        // is built.
        if (user == null) {
            finish();
            return;
        }
        // A missing extra leaves recordID at 0, which is still sent in the URL.
        recordID = getIntent().getIntExtra("recordID", 0);
        APIHttpClient.getInstance().loadConfig(getApplicationContext());
        showDialog();
        // The token is requested after showDialog so that webView already exists when the token
        // arrives.
        OAuthManager.requestAccessToken(this, this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showDialog() {
        dialog = new Dialog(this);
        // Back and touches outside do not close the dialog; only Close or onDestroy dismiss it.
        dialog.setCancelable(false);
        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        dialog.findViewById(R.id.layout).setBackgroundColor(UIHelpers.getTopBarColor(this));
        ((TextView) dialog.findViewById(R.id.messageTitle)).setText(R.string.menu_emergency);
        ((TextView) dialog.findViewById(R.id.messageSubTitle)).setText(user.getName());

        webView = dialog.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links inside this web view instead of passing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());

        dialog.findViewById(R.id.openButton).setVisibility(View.GONE);
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Every way the dialog closes ends the activity, so no empty background screen is left
        // behind.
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
        // With a null token nothing loads and the dialog stays open with an empty page.
        if (token != null && webView != null) {
            // For example, token "abc", userID 12 and recordID 34 give the base URL followed by
            // /emergency/acknowledgedRecords?access_token=abc&userID=12&recordID=34.
            webView.loadUrl(OAuthManager.getOAuthUrl(this)
                    + String.format("/emergency/acknowledgedRecords?access_token=%s&userID=%d&recordID=%d",
                    token, user.userID, recordID));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its activity's window. The dismiss
        // listener then calls finish() on an activity that is already being destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
