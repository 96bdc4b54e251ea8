/*
 * Builds the confirmation dialog shown before a reply is sent for the message found by the
 * "statusID" argument. It uses either a plain confirm layout or a password-entry layout. For
 * non-simple replies it lists the questions with the given answers. Confirm passes the result to
 * the listener set through setConfirmListener, which must be set before confirm is tapped; with no
 * listener, confirm only closes the dialog.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ReplySummaryAdapter;
import hk.ralteto.schoolinkdev.base.BaseDialogFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class ReplyConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Called on confirm: onPasswordConfirmed receives the password field when one is shown,
     * otherwise run is called.
     */
    private UIHelpers.ConfirmPasswordInterface confirmListener;

    public void setConfirmListener(UIHelpers.ConfirmPasswordInterface confirmListener) {
        this.confirmListener = confirmListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(getActivity());
        AppUser appUser = AppUser.getDefaultUser();
        final Messages messages = Messages.findByStatus(getArguments().getInt("statusID"));

        MessageTypes messageType = messages.getMessageType();

        // "questions" is a serialized list and "replyArray" a JSON string; both feed the reply
        // summary adapter.
        ArrayList questions = (ArrayList)getArguments().getSerializable("questions");
        final JsonArray replyArray = APIHttpClient.parseForJsonArray(getArguments().getString("replyArray"));

        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(getActivity());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView;
        final EditText passwordField;
        // A password is asked for only when both the customer-level and user-level reply-confirm
        // settings are on. Even then, a message type with password validation and a non-empty
        // saved "messagePassword" gets the plain confirm layout. For example, validation on but
        // nothing saved shows the password field.
        if(customerInfo.replyMessageConfirm && appUser.isReplyConfirm()) {
            String password = sharedPreferences.getString("messagePassword", "");
            if(messageType.enablePasswordValidation && !password.equals("")) {
                // A null passwordField tells the confirm handler to call run instead of
                // onPasswordConfirmed.
                passwordField = null;
                dialogView = inflater.inflate(R.layout.ui_reply_dialog_confirm, null);
            } else {
                dialogView = inflater.inflate(R.layout.ui_reply_dialog_password, null);

                TextView passwordTitle = (TextView) dialogView.findViewById(R.id.passwordTitle);
                passwordTitle.setTextColor(UIHelpers.getTopBarTextColor(getActivity()));
                passwordTitle.setBackgroundColor(UIHelpers.getTopBarColor(getActivity()));

                passwordField = (EditText) dialogView.findViewById(R.id.password);
                passwordField.setHint(R.string.message_detail_password_confirm_message);
            }
        } else {
            passwordField = null;
            dialogView = inflater.inflate(R.layout.ui_reply_dialog_confirm, null);
        }

        // Both layouts provide the title, cancel and confirm views looked up below, so this code
        // serves either one.
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
        titleTextView.setTextColor(UIHelpers.getTopBarTextColor(getActivity()));
        titleTextView.setBackgroundColor(UIHelpers.getTopBarColor(getActivity()));

        // Only full reply forms get the summary list; the message owner's payment permission is
        // passed so the adapter can account for payment answers.
        if(messages.hasReplyFields() && !messages.isSimpleReply) {
            final LinearListView questionListView = (LinearListView) dialogView.findViewById(R.id.questionListView);
            AppUser user = AppUser.findUser(messages.userID);
            questionListView.setAdapter(new ReplySummaryAdapter(getActivity(),
                    questions, replyArray, user.canMakePayment()));
        }

        dialogBuilder.setView(dialogView);

        final Dialog alertDialog = dialogBuilder.create();
        // Removes the window's own title bar, since each layout draws its own coloured title.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button confirmButton = (Button) dialogView.findViewById(R.id.confirmButton);
        confirmButton.setBackgroundColor(UIHelpers.getButtonColor(getActivity()));
        confirmButton.setTextColor(UIHelpers.getButtonTextColor(getActivity()));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(confirmListener != null && passwordField != null) {
                    confirmListener.onPasswordConfirmed(passwordField);
                } else if(confirmListener != null) {
                    confirmListener.run();
                }
                // Closes the dialog after the listener call on every path, including when no
                // listener is set.
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }
}
