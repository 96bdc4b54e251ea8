/*
 * Shows a message's reply form with up to five reply slots, checks the answers and posts them.
 * After the message is bound, onMessageBound runs three steps in order. showReplyFields builds
 * each slot as radio choices, a numeric range or free text. updateReplyState then locks the slots
 * and shows past answers when the message is answered, expired or not open to this user, and
 * finally finishMessageBinding runs. The send button reads every present slot with readReply and
 * stops at the first missing answer. confirmAndSubmitReply then confirms, with or without a
 * password, and posts to /api/replyMessage. On success it saves the answers to the local record
 * and reruns updateReplyState. message, messageType, user, customer and container come from the
 * base class.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class MessageDetailFragment extends BaseMessageDetailFragment implements View.OnClickListener {



    private TextView expiryDateView;
    /**
     * Slot containers 1 to 5 pair with the message's reply, reply2 … reply5 fields of the same
     * number.
     */
    private LinearLayout replyLayout1;
    private LinearLayout replyLayout2;
    private LinearLayout replyLayout3;
    private LinearLayout replyLayout4;
    private LinearLayout replyLayout5;
    private Button sendReplyButton;

    protected Button viewResultButton;

    protected Button viewNonReplyButton;

    /**
     * The order matters. fillReply checks the radio button whose label equals the saved answer, so
     * the options built in showReplyFields must exist before updateReplyState runs.
     */
    @Override
    public void onMessageBound(){
        this.showReplyFields();
        this.updateReplyState();
        this.finishMessageBinding();
    }
    /**
     * The button's label is both the value sent as the answer and the text fillReply matches, so
     * labels must be exact.
     */
    public void addRadioOption(RadioGroup radioGroup, String radioText){
        RadioButton radioButton = new RadioButton(getActivity());
        radioButton.setText(radioText);
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        radioGroup.addView(radioButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // The base class gets the click first, for the views it handles.
        super.onClick(view);
        int viewID = view.getId();
        if (viewID == R.id.viewResultButton){
            Fragment viewResultFragment = new ViewResultFragment();
            Bundle bundle = new Bundle();
            // The result screen is told which message to show only through the "messageID"
            // argument.
            bundle.putInt("messageID", this.message.messageID);
            viewResultFragment.setArguments(bundle);
            this.pushFragment(viewResultFragment);
        } else if (viewID == R.id.sendReplyButton){
            // Absent slots stay "", so the request always carries all five userReply keys.
            String reply = "";
            String reply2 = "";
            String reply3 = "";
            String reply4 = "";
            String reply5 = "";
            if (message.hasReplyField1()) {
                reply = readReply(this.replyLayout1, message.replyType, message.replyTitle);
                // readReply has already shown a toast or field error, so the whole send is
                // abandoned. Later slots are not checked on this tap.
                if (reply == null) {
                    return;
                }
            }
            if (message.hasReplyField2()) {
                reply2 = readReply(this.replyLayout2, message.reply2Type, message.reply2Title);
                if (reply2 == null) {
                    return;
                }
            }
            if (message.hasReplyField3()) {
                reply3 = readReply(this.replyLayout3, message.reply3Type, message.reply3Title);
                if (reply3 == null) {
                    return;
                }
            }
            if (message.hasReplyField4()) {
                reply4 = readReply(this.replyLayout4, message.reply4Type, message.reply4Title);
                if (reply4 == null) {
                    return;
                }
            }
            if (message.hasReplyField5()) {
                reply5 = readReply(this.replyLayout5, message.reply5Type, message.reply5Title);
                if (reply5 == null) {
                    return;
                }
            }
            this.confirmAndSubmitReply(reply, reply2, reply3, reply4, reply5);
        } else if (viewID == R.id.viewNonReplyButton){
            Fragment viewNonReplyFragment = new ViewNonReplyFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("messageID", this.message.messageID);
            viewNonReplyFragment.setArguments(bundle);
            this.pushFragment(viewNonReplyFragment);
        }
    }
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail, null);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        replyLayout1 = view.findViewById(R.id.replyContainer1);
        replyLayout2 = view.findViewById(R.id.replyContainer2);
        replyLayout3 = view.findViewById(R.id.replyContainer3);
        replyLayout4 = view.findViewById(R.id.replyContainer4);
        replyLayout5 = view.findViewById(R.id.replyContainer5);
        expiryDateView = view.findViewById(R.id.expiryDate);
        viewResultButton = view.findViewById(R.id.viewResultButton);
        viewNonReplyButton = view.findViewById(R.id.viewNonReplyButton);
        sendReplyButton = view.findViewById(R.id.sendReplyButton);
        // Only the send button is styled; the result and non-reply buttons keep their layout
        // styling.
        UIHelpers.setButtonStyle(sendReplyButton, this.getContext());
    }

    /**
     * Shows a saved answer read-only. For radio types, every option is disabled and only those
     * whose label equals reply get checked; a null or unmatched reply leaves none checked. For
     * free text, the text is filled and the field disabled. Other types are left untouched.
     */
    public void fillReply(LinearLayout replyLayout, String type, String reply) {

        if (type.equals("multipleChoice") || type.equals("number")) {
            RadioGroup radioGroup = (RadioGroup) replyLayout.findViewById(R.id.replyRadioGroup);

            for (int i = 0; i < radioGroup.getChildCount(); i ++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                radioButton.setEnabled(false);
                if (radioButton.getText().toString().equals(reply)) {
                    radioButton.setChecked(true);
                }
            }
        } else if (type.equals("freeText")) {
            EditText editText = (EditText) replyLayout.findViewById(R.id.replyField);
            editText.setText(reply);
            editText.setEnabled(false);
        }
    }

    public String readReply (LinearLayout replyLayout, String type, String title) {
        if (type.equals("multipleChoice") || type.equals("number")) {
            RadioGroup radioGroup = replyLayout.findViewById(R.id.replyRadioGroup);
            // With nothing checked the id is -1, and findViewById(-1) gives null, so the toast
            // path runs.
            RadioButton selectedRadioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (selectedRadioButton != null) {
                return selectedRadioButton.getText().toString();
            } else {
                UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) +
                        " " + title);
                return null;
            }
        } else if (type.equals("freeText")) {
            EditText et = replyLayout.findViewById(R.id.replyField);
            // Any non-empty text passes, including text made only of spaces.
            if (et.getText().length() > 0) {
                return et.getText().toString();
            } else {
                et.setError(this.getString(R.string.message_detail_required_field));
                return null;
            }
        }
        // Any other type gives null, which onClick treats as a missing answer, so nothing is sent.
        return null;
    }

    /**
     * Builds the form. Every homework message gets the expiry row, reply types or not. A reply
     * form is built only when the message type allows replies and the message defines at least one
     * slot. Otherwise all views tagged "reply" are hidden.
     */
    public void showReplyFields() {
        viewResultButton.setOnClickListener(this);
        viewNonReplyButton.setOnClickListener(this);

        if (message.isHomework) {
            UIHelpers.showViewsByTag(container, "expiry");
            // A null or empty expiryDate hides the date line rather than showing a blank label.
            if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                expiryDateView.setText(this.getString(R.string.message_expiry_date) + " " +
                        message.getExpiryDate(this.getString(R.string.expiry_date_format)));
            } else {
                expiryDateView.setVisibility(View.GONE);
            }
        }
        // The expiry tag is shown again here, so a reply form shows its deadline even when the
        // message is not homework.
        if (messageType.replyField && this.message.hasReplyFields()) {
            UIHelpers.showViewsByTag(container,"expiry");
            UIHelpers.showViewsByTag(container,"reply");
            if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                expiryDateView.setText(this.getString(R.string.message_expiry_date) + " " +
                        message.getExpiryDate(this.getString(R.string.expiry_date_format)));
            } else {
                expiryDateView.setVisibility(View.GONE);
            }

            // Each slot is built only if the message defines it, and its container is hidden
            // otherwise, so unused slots take no space.
            if (this.message.hasReplyField1()) {
                setupReplySection(replyLayout1, this.message.replyTitle, this.message.replyType,
                        this.message.replyNumberStart, this.message.replyNumberEnd,
                        this.message.replyOption1, this.message.replyOption2,
                        this.message.replyOption3, this.message.replyOption4, this.message.replyOption5);
            } else {
                replyLayout1.setVisibility(View.GONE);
            }

            if (this.message.hasReplyField2()) {
                setupReplySection(replyLayout2, this.message.reply2Title, this.message.reply2Type,
                        this.message.reply2NumberStart, this.message.reply2NumberEnd,
                        this.message.reply2Option1, this.message.reply2Option2,
                        this.message.reply2Option3, this.message.reply2Option4, this.message.reply2Option5);
            } else {
                replyLayout2.setVisibility(View.GONE);
            }
            if (this.message.hasReplyField3()) {
                setupReplySection(replyLayout3, this.message.reply3Title, this.message.reply3Type,
                        this.message.reply3NumberStart, this.message.reply3NumberEnd,
                        this.message.reply3Option1, this.message.reply3Option2,
                        this.message.reply3Option3, this.message.reply3Option4, this.message.reply3Option5);
            } else {
                replyLayout3.setVisibility(View.GONE);
            }
            if (this.message.hasReplyField4()) {
                setupReplySection(replyLayout4, this.message.reply4Title, this.message.reply4Type,
                        this.message.reply4NumberStart, this.message.reply4NumberEnd,
                        this.message.reply4Option1, this.message.reply4Option2,
                        this.message.reply4Option3, this.message.reply4Option4, this.message.reply4Option5);
            } else {
                replyLayout4.setVisibility(View.GONE);
            }
            if (this.message.hasReplyField5()) {
                setupReplySection(replyLayout5, this.message.reply5Title, this.message.reply5Type,
                        this.message.reply5NumberStart, this.message.reply5NumberEnd,
                        this.message.reply5Option1, this.message.reply5Option2,
                        this.message.reply5Option3, this.message.reply5Option4, this.message.reply5Option5);
            } else {
                replyLayout5.setVisibility(View.GONE);
            }
        } else {
            UIHelpers.hideViewsByTag(container, "reply");
        }
    }

    /**
     * The form is locked if the user has replied, the message has expired, or the user may not
     * reply to this type. Then each present slot shows the stored answer read-only, and the send
     * button loses its listener and is disabled. If expired, the button reads "expired". If
     * replied or not allowed, it is hidden instead. Status buttons become visible for users who
     * may view status, whether or not the form is locked. Nothing here hides them again.
     */
    public void updateReplyState() {

        if (messageType.replyField && this.message.hasReplyFields()) {
            if (this.message.hasUserReplies() || this.message.isExpired() ||
                    !user.canReplyMessage(this.message.messageTypeID)) {
                if (this.message.hasReplyField1()) {
                    fillReply(replyLayout1, this.message.replyType,
                            this.message.userReply);
                }

                if (this.message.hasReplyField2()) {
                    fillReply(replyLayout2, this.message.reply2Type,
                            this.message.userReply2);
                }
                if (this.message.hasReplyField3()) {
                    fillReply(replyLayout3, this.message.reply3Type,
                            this.message.userReply3);
                }
                if (this.message.hasReplyField4()) {
                    fillReply(replyLayout4, this.message.reply4Type,
                            this.message.userReply4);
                }
                if (this.message.hasReplyField5()) {
                    fillReply(replyLayout5, this.message.reply5Type,
                            this.message.userReply5);
                }
                sendReplyButton.setOnClickListener(null);
                sendReplyButton.setEnabled(false);
                if (this.message.isExpired()) {
                    sendReplyButton.setText(R.string.message_expired);
                    sendReplyButton.setBackgroundColor(0xffE1E1E1);
                }

                if (this.message.hasUserReplies() || !user.canReplyMessage(this.message.messageTypeID)) {
                    sendReplyButton.setVisibility(View.GONE);
                }
            }
            // Called again after a good submit, so the status buttons can appear without
            // rebinding.
            if (user.canViewStatus(this.message.messageTypeID)) {
                viewResultButton.setVisibility(View.VISIBLE);
                viewNonReplyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only cancelling the password prompt does something: it closes the dialog and leaves to
     * MainFragment. The other callbacks are empty here.
     */
    @Override
    public void showPasswordInputDialog () {
        UIHelpers.MessageListTabInputPasswordInterface listener = new UIHelpers.MessageListTabInputPasswordInterface () {
            @Override
            public void onCancel(Dialog dialog) {

                dialog.dismiss();
                switchFragment(new MainFragment());
            }

            @Override
            public void run () {

            }

            @Override
            public void onResult(final JsonElement response) {

            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), listener);
    }

    /**
     * Posts the five answers after the user confirms. One listener serves both dialogs. The
     * password dialog passes its input field, while the plain confirm calls run(), which forwards
     * null, so no password key is sent.
     */
    public void confirmAndSubmitReply(final String answer1, final String answer2, final String answer3,
                                      final String answer4, final String answer5) {
        UIHelpers.ConfirmPasswordInterface listener = new UIHelpers.ConfirmPasswordInterface() {
            @Override
            public void run() {
                this.onPasswordConfirmed(null);
            }

            @Override
            public void onPasswordConfirmed(EditText input) {
                // send reply request
                showProgress();
                // Ids and all five answers go as form variables. userID here is the signed-in
                // user's, not the message's.
                Map<String,String> vars = new WeakHashMap<>();
                vars.put("statusID", Integer.toString(message.statusID));
                vars.put("messageID", Integer.toString(message.messageID));
                vars.put("userID", Integer.toString(user.userID));
                vars.put("userReply", answer1);
                vars.put("userReply2", answer2);
                vars.put("userReply3", answer3);
                vars.put("userReply4", answer4);
                vars.put("userReply5", answer5);
                if (input != null) {
                    // The password is sent as the MD5 hex of the typed text, never in plain form,
                    // and the keyboard is closed.
                    vars.put("password", APIHelper.md5Hex(input.getText().toString()));
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }

                APIHttpClient.post("/api/replyMessage", vars, new APIHttpClient.FutureCallback<JsonObject>(){
                    @Override
                    public void onGetData (final int httpStatus, final JsonObject response) {
                        // Progress is hidden on the UI thread whatever the outcome.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                hideProgress();
                            }
                        });

                        // A submit counts as successful only if the HTTP status is 200 and the
                        // body's "success" flag is true.
                        if (httpStatus == HttpURLConnection.HTTP_OK) {
                            if (response.get("success").getAsBoolean()) {
                                // Updating and saving the local record, then pointing message at
                                // it, makes hasUserReplies true. The updateReplyState call below
                                // then locks the form.
                                Messages msg = Messages.findMessage(message.messageID, message.userID);
                                if (msg != null){
                                    msg.userReply = answer1;
                                    msg.userReply2 = answer2;
                                    msg.userReply3 = answer3;
                                    msg.userReply4 = answer4;
                                    msg.userReply5 = answer5;
                                    msg.save();
                                    message = msg;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) getActivity()).fetchMessages(true);
                                        updateReplyState();
                                    }
                                });
                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title,
                                        R.string.message_reply_error_message, null);
                            }
                        } else {
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title,
                                    R.string.network_error_message, null);
                        }
                    }

                    @Override
                    public void onException (final int statusCode, final Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                hideProgress();
                            }
                        });
                        // A null exception only hides progress, with no dialog.
                        if (exception != null) {
                            // 403 maps to the reply-error dialog, and 400 to the missing-answer
                            // dialog. Any other code is shown as a network error.
                            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title,
                                        R.string.message_reply_error_message, null);
                            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title,
                                        R.string.message_reply_missing_answer_message, null);

                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title,
                                        R.string.network_error_message, null);
                            }
                            exception.printStackTrace();
                        }
                    }
                });
            }
        };

        // The password dialog is used only when both the customer setting and the user's own
        // setting require it.
        if (customer.replyMessageConfirm && user.isReplyConfirm()) {
            UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title,
                    R.string.message_detail_password_confirm_message, listener);
        } else {
            UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title,
                    R.string.message_detail_confirm_message, listener);
        }

    }

    /**
     * Adds one option per integer from start to end inclusive. For example, start 1 and end 5
     * gives "1" to "5", and start greater than end gives none. Old options are cleared first, so
     * rebinding does not double them.
     */
    public void addNumberOptions (final LinearLayout layout, int start, int end) {
        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.replyRadioGroup);
        radioGroup.removeAllViews();
        for (int i=start; i<=end; i++) {
            addRadioOption(radioGroup, Integer.toString(i));
        }
    }

    /**
     * Empty strings are skipped, so a gap in the options closes up and the rest keep their order.
     */
    public void addChoiceOptions (final LinearLayout layout, String option1, String option2,
                                  String option3, String option4, String option5) {
        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.replyRadioGroup);
        radioGroup.removeAllViews();
        if (!option1.equals("")){
            addRadioOption(radioGroup, option1);
        }
        if (!option2.equals("")){
            addRadioOption(radioGroup, option2);
        }
        if (!option3.equals("")){
            addRadioOption(radioGroup, option3);
        }
        if (!option4.equals("")){
            addRadioOption(radioGroup, option4);
        }
        if (!option5.equals("")){
            addRadioOption(radioGroup, option5);
        }
    }

    /**
     * Fills one slot's title and input. Multiple choice and number keep the radio group and hide
     * the text field, while free text hides the radio group. Any other type hides neither. The
     * send listener is attached here, so the button is live only when at least one slot is built,
     * and updateReplyState may still remove it.
     */
    public void setupReplySection (LinearLayout layout, String replyTitle, String typeName, int numberStart, int numberEnd,
                                   String option1, String option2, String option3, String option4, String option5){
        TextView titleView = layout.findViewById(R.id.replyTitle);
        titleView.setText(replyTitle);
        sendReplyButton.setOnClickListener(this);
        if (typeName.equals ("multipleChoice")) {
            UIHelpers.hideViewsByTag(layout, "reply_text");
            addChoiceOptions(layout, option1, option2, option3, option4, option5);
        } else if (typeName.equals("freeText")) {
            UIHelpers.hideViewsByTag(layout, "reply_radio");
        } else if (typeName.equals("number")) {
            UIHelpers.hideViewsByTag(layout, "reply_text");
            addNumberOptions(layout, numberStart, numberEnd);
        }
    }
}
