/*
 * Shows a message whose reply is a form of questions, or a single "read" button when the message
 * has no reply fields, and sends the user's answers to the server. Once the message is bound, the
 * fragment loads the questions, then the existing replies, and only then builds the
 * QuestionAdapter from both lists. Sending runs from a click, through answer checks and a
 * confirmation dialog, to a POST whose endpoint depends on whether a payment option was chosen.
 * Answers typed so far survive pause and recreation through savedReplyValues and savedState, which
 * loadReplies applies once to the new adapter.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Relies on state set up by BaseMessageDetailFragment (message, user, messageType, customer,
 * application, tracker, container), and also acts as the click listener for its own buttons.
 */
public class FlexibleMessageDetailFragment extends BaseMessageDetailFragment {


    /**
     * Rebuilt on each successful questions load in server order, then handed to the adapter and
     * the confirm dialog, and walked in order when answers are checked.
     */
    protected ArrayList<MessageQuestions> questions;
    /**
     * Reset to an empty list before parsing, so a reply response that is not an array still yields
     * an empty list rather than stale entries.
     */
    protected ArrayList<MessageReplies> replies;

    protected LinearListView questionListView;
    /**
     * Stays null until loadReplies finishes; onPause and onSaveInstanceState check for null, but
     * the reply helpers assume it is already built.
     */
    protected QuestionAdapter questionAdapter;
    protected TextView expiryDateView;
    protected Button viewResultButton;
    protected Button viewNonReplyButton;
    protected Button sendReplyButton;
    protected Button readButton;
    protected TextView readExpiryDateView;

    /**
     * Set in onActivityCreated and read only for the "messagePassword" entry used by both reply
     * flows.
     */
    protected SharedPreferences preferences;
    /**
     * Holds the bundle given to onActivityCreated until loadReplies, which runs later after the
     * network calls, can restore answers from it once.
     */
    protected Bundle savedState = null;
    /**
     * Answers captured in onPause; they are applied after savedState in loadReplies, so they win
     * when both are present.
     */
    protected HashMap<Integer, String> savedReplyValues;



    /**
     * Checks payment rights of the user who owns the message, looked up by message.userID, not of
     * the current user field.
     */
    public boolean canUsePayment() {
        return AppUser.findUser(message.userID).canMakePayment();
    }

    /**
     * Turns answers keyed by adapter question key into [{"questionID":..., "replyValue":...}];
     * e.g. {1:"Yes"} gives one object whose questionID is the adapter's id for key 1. Entries
     * follow HashMap iteration order, not question order.
     */
    public JsonArray buildReplyArray(HashMap<Integer, String> replies) {
        JsonArray array = new JsonArray();

        for (Map.Entry<Integer, String> stringEntry : replies.entrySet()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("questionID", this.questionAdapter.getQuestionId(stringEntry.getKey()));
            obj.addProperty("replyValue", stringEntry.getValue());
            array.add(obj);
        }

        return array;
    }

    /**
     * Returns false at once when payment is not allowed; otherwise it returns true at the first
     * answer value that matches one of its question's payment items.
     */
    public boolean hasPaymentAnswer(HashMap<Integer, String> replies) {
        if (!canUsePayment()) {
            return false;
        }

        for (Map.Entry<Integer, String> entry : replies.entrySet()) {
            MessageQuestions question = questionAdapter.getQuestionAt(entry.getKey());
            String replyValue = entry.getValue();

            // Unanswered entries (null values) are skipped, so they can never trigger the payment
            // endpoint.
            if (replyValue != null) {
                if (question.getQuestionType().equals(MessageQuestions.QuestionType.multipleChoice)) {
                    // A multiple-choice answer is one string of choices joined by "--;;--"; e.g.
                    // "A--;;--B" splits into "A" and "B", and each is checked alone.
                    String[] values = replyValue.split("--;;--");
                    for (int i = 0; i < values.length; i++) {
                        if (question.hasPaymentItem(values[i]))
                            return true;
                    }
                } else {
                    if (question.hasPaymentItem(replyValue))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Always starts from attempt 0, so calling it from the retry dialog gives a fresh set of
     * automatic retries.
     */
    public void loadQuestions() {
        loadQuestionsWithRetry(0);
    }

    /**
     * Fetches the questions and retries failed requests every 500 ms; the attempt count is carried
     * in the recursive call rather than in a field.
     */
    public void loadQuestionsWithRetry(final int attempt) {
        if (application != null && application.isNetworkAvailable()) {
            // The progress shown here stays up through loadReplies and is hidden by whichever path
            // finishes the load.
            showProgress(false);

            AppManager.loadMessageQuestions(message.messageID, message.userID, new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    // Attempts 0 through 4 schedule another try, so a request that keeps failing
                    // is sent six times before the retry dialog appears.
                    if (attempt < 5) {
                        application.getExecutor().schedule(new Runnable() {
                            @Override
                            public void run() {
                                loadQuestionsWithRetry(attempt + 1);
                            }
                        }, 500, TimeUnit.MILLISECONDS);
                    } else {
                        hideProgress();
                        showRetryDialog();
                    }
                }

                @Override
                public void onResult(JsonElement element) {
                    // A response that is not an array goes straight to the retry dialog, with no
                    // automatic retry.
                    if (element.isJsonArray()) {
                        questions = new ArrayList<>();
                        JsonArray array = element.getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            MessageQuestions question = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageQuestions.class);
                            questions.add(question);
                        }

                        // Replies are fetched only after questions parse, because the adapter
                        // needs both lists.
                        loadReplies();

                    } else {
                        hideProgress();
                        showRetryDialog();
                    }
                }
            });
        } else {
            // Without network the retry dialog appears right away, and no progress indicator was
            // shown.
            showRetryDialog();
        }
    }

    /**
     * Fetches earlier replies by statusID, then builds the question list on the UI thread.
     */
    public void loadReplies() {
        AppManager.loadMessageReplies(message.statusID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // On failure only the progress is hidden; no adapter is built, so the question
                // list stays empty.
                hideProgress();
            }

            @Override
            public void onResult(JsonElement element) {
                replies = new ArrayList<>();

                // A null or non-array result still leads to an adapter built with an empty replies
                // list.
                if (element != null && element.isJsonArray()) {
                    JsonArray array = element.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        MessageReplies reply = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageReplies.class);
                        replies.add(reply);
                    }
                }

                // The adapter, views and saved answers are touched only inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateReplyControls();
                        questionAdapter = new QuestionAdapter(getActivity(), questionListView, questions, replies, canUsePayment());

                        // Saved-instance answers are consumed once and then cleared, so a later
                        // loadReplies does not put them back over newer input.
                        if (savedState != null && savedState.containsKey("replyValues")) {
                            questionAdapter.setAnswers((HashMap<Integer, String>) savedState.getSerializable("replyValues"));
                            savedState = null;
                        }
                        // Pause-time answers are applied second and cleared too, so they override
                        // any restored bundle values.
                        if (savedReplyValues != null) {
                            questionAdapter.setAnswers(savedReplyValues);
                            savedReplyValues = null;
                        }
                        questionListView.setAdapter(questionAdapter);
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Shows views tagged "reply" inside container, writes the expiry line or hides it, then
     * decides whether the list and send button take input.
     */
    public void updateReplyControls() {
        UIHelpers.showViewsByTag(container, "reply");

        if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
            expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
        } else {
            expiryDateView.setVisibility(View.GONE);
        }

        // Keep the question list disabled when the user cannot reply to this message type
        if (!user.canReplyMessage(message.messageTypeID)) {
            // Returns before touching sendReplyButton, so its state, text and listener stay as the
            // layout and tag pass left them.
            questionListView.setEnabled(false);
            return;
        }

        // Without earlier replies the form is open until actual expiry; once replied it also needs
        // message.isEditable(). E.g. replied, editable and not expired gives true; replied but not
        // editable gives false.
        boolean enabled;

        if (!message.hasUserReplies()) {
            enabled = !message.isActualExpired();
        } else {
            enabled = message.isEditable() && !message.isActualExpired();
        }

        // Everything is reset to disabled with no listener first, so running this again after the
        // message changes cannot leave a stale listener or an enabled list behind.
        questionListView.setEnabled(false);
        sendReplyButton.setVisibility(View.VISIBLE);
        sendReplyButton.setEnabled(false);
        sendReplyButton.setOnClickListener(null);
        if (enabled) {
            questionListView.setEnabled(true);
            sendReplyButton.setEnabled(true);
            sendReplyButton.setOnClickListener(this);
        } else if (message.hasUserReplies()) {
            sendReplyButton.setText(R.string.message_item_replied);
            sendReplyButton.setAlpha(0.3f);
        } else {
            sendReplyButton.setText(R.string.message_expired);
            sendReplyButton.setBackgroundColor(0xFFE1E1E1);
        }

    }

    /**
     * Simple-reply flow for readButton: it posts /api/replyMessage with only the status, message
     * and user ids (no answers), after a plain or password confirmation chosen at the end of the
     * method.
     */
    public void showReplyConfirmDialog() {
        final UIHelpers.ConfirmPasswordInterface confirmListener = new UIHelpers.ConfirmPasswordInterface() {
            @Override
            public void run() {
                onPasswordConfirmed(null);
            }

            @Override
            public void onPasswordConfirmed(EditText passwordField) {
                showProgress(false);

                final Map<String, String> params = new WeakHashMap<>();
                params.put("statusID", Integer.toString(message.statusID));
                params.put("messageID", Integer.toString(message.messageID));
                params.put("userID", Integer.toString(user.userID));

                String savedPassword = null;
                // The stored password is read only when the message type enables password
                // validation.
                if (messageType.enablePasswordValidation) {
                    savedPassword = preferences.getString("messagePassword", "");
                }

                // A typed password takes precedence and is sent as an MD5 hex digest, with the
                // keyboard closed; a stored value is sent unchanged.
                if (passwordField != null) {
                    params.put("password", APIHelper.md5Hex(passwordField.getText().toString()));
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                } else if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                    params.put("password", savedPassword);
                }

                APIHttpClient.post("/api/replyMessage", params, new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onException(int code, Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });
                        // Only when an exception is present does the code pick a dialog: 403 shows
                        // the reply error, 400 shows the missing-answer message, and any other
                        // code shows the network error. The "Reply" event with value 0 is sent in
                        // every case.
                        if (e != null) {
                            if (code == 403) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            } else if (code == 400) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            }

                            e.printStackTrace();
                        }

                        tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("Reply").setValue(0L).build());

                    }

                    @Override
                    public void onGetData(int code, JsonObject data) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });

                        // A non-200 code shows the network error, a 200 with success true shows
                        // the success dialog and reloads the message when it closes, and anything
                        // else shows the reply error. Each outcome sends "ReplyResult" with 1 only
                        // on success.
                        if (code != 200) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0L).build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);

                        } else if (data.get("success").getAsBoolean()) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(1L).build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new Runnable() {
                                @Override
                                public void run() {
                                    loadMessage();
                                }
                            });

                        } else {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0L).build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                        }
                    }
                });
            }
        };

        // When both the customer and the user require reply confirmation, a plain confirm is
        // enough only if validation is on and a password is stored; otherwise the password dialog
        // is shown. Without that requirement the plain confirm is always used.
        if (customer.replyMessageConfirm && user.isReplyConfirm()) {

            String savedPassword = preferences.getString("messagePassword", "");

            if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmListener);

            } else {
                UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, confirmListener);

            }
        } else {
            UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmListener);

        }
    }

    /**
     * Builds the reply JSON and the payment flag before any dialog opens; the listener captures
     * these finals, so edits made after this call are not sent.
     */
    public void submitReplies(HashMap<Integer, String> answers) {
        final JsonArray array = buildReplyArray(answers);
        final boolean hasPayment = hasPaymentAnswer(answers);

        final UIHelpers.ConfirmPasswordInterface confirmListener = new UIHelpers.ConfirmPasswordInterface() {
            @Override
            public void run() {
                onPasswordConfirmed(null);
            }

            @Override
            public void onPasswordConfirmed(EditText passwordField) {

                showProgress(false);

                final Map<String, String> params = new WeakHashMap<>();
                params.put("statusID", Integer.toString(message.statusID));
                params.put("messageID", Integer.toString(message.messageID));
                params.put("userID", Integer.toString(user.userID));
                // userReply "1" and the messageReplies JSON mark this as a form reply, unlike the
                // simple-reply post.
                params.put("userReply", "1");
                params.put("messageReplies", array.toString());

                // Read whatever the validation flag says, but used only when validation is enabled
                // and no password was typed.
                String savedPassword = preferences.getString("messagePassword", "");

                if (passwordField != null) {
                    params.put("password", APIHelper.md5Hex(passwordField.getText().toString()));
                    UIHelpers.hideKeyboard(getContext(), passwordField.getWindowToken());

                } else if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                    params.put("password", savedPassword);
                }

                // Replies that include a payment choice go to the payment-reply endpoint, all
                // others to the normal reply endpoint.
                APIHttpClient.post(hasPayment ? "/api/createPaymentReply" : "/api/replyMessage", params, new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onException(int code, Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });
                        if (e != null) {
                            if (code == 403) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            } else if (code == 400) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            }

                            e.printStackTrace();
                        }

                        tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("Reply").setValue(0L).build());

                    }

                    @Override
                    public void onGetData(int code, JsonObject data) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });

                        if (code != 200) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0L).build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);

                        } else if (data.get("success").getAsBoolean()) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(1L).build());

                            // After a successful payment reply, the payment web page is pushed
                            // instead of a dialog; otherwise the success text depends on
                            // modifyBeforeDeadline, and closing the dialog reloads the message.
                            if (hasPayment) {
                                MessagePaymentWebFragment frag = MessagePaymentWebFragment.newInstance(message);
                                pushFragment(frag);

                            } else {
                                UIHelpers.showMessageDialog(getActivity(),
                                        R.string.message_reply_success_title,
                                        message.modifyBeforeDeadline ? R.string.message_reply_success_message2 : R.string.message_reply_success_message,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                loadMessage();
                                            }
                                        });
                            }
                        } else {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0L).build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                        }
                    }
                });
            }
        };




        // The dialog fragment gets the reply JSON, statusID and questions through its arguments,
        // while the listener is set directly on the instance.
        final Bundle args = new Bundle();
        args.putString("replyArray", array.toString());
        args.putInt("statusID", message.statusID);
        args.putSerializable("questions", questions);

        ReplyConfirmDialogFragment fragment = new ReplyConfirmDialogFragment();
        fragment.setArguments(args);
        fragment.setConfirmListener(confirmListener);
        fragment.show(getFragmentManager(), "ReplyConfirmDialogFragment");
    }

    /**
     * Retry calls loadQuestions again from attempt 0; cancel pops this fragment.
     */
    public void showRetryDialog() {
        UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message, new Runnable() {
            @Override
            public void run() {
                loadQuestions();
            }
        }, new Runnable() {
            @Override
            public void run() {
                popFragment();
            }
        });
    }

    /**
     * Applies only to users allowed to reply on simple-reply messages. Not replied and expired
     * gives a disabled expired button; not replied and open gives a clickable button with the
     * type's simple-reply name; replied gives a faded "replied" label with no listener.
     */
    public void setupSimpleReplyButton() {
        if (user.canReplyMessage(message.messageTypeID)) {
            if (message.isSimpleReply) {

                if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                    readExpiryDateView.setVisibility(View.VISIBLE);
                    readExpiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                } else {
                    readExpiryDateView.setVisibility(View.GONE);
                }

                if (!message.hasSimpleReplied() && message.isActualExpired()) {
                    readButton.setText(R.string.message_expired);
                    readButton.setBackgroundColor(0xFFE1E1E1);
                    readButton.setVisibility(View.VISIBLE);
                    readButton.setEnabled(false);
                    readButton.setOnClickListener(null);
                } else {
                    readButton.setEnabled(true);
                    readButton.setVisibility(View.VISIBLE);
                    readButton.setText(messageType.getSimpleReplyName());

                    if (!message.hasSimpleReplied()) {
                        readButton.setOnClickListener(this);
                    } else {
                        readButton.setText(R.string.message_item_replied);
                        readButton.setAlpha(0.3f);
                        readButton.setOnClickListener(null);
                    }

                }
            }
        }
    }

    /**
     * The result and non-reply buttons are shown and wired together, only when the user may view
     * status for this message type.
     */
    public void setupViewButtons() {
        if (user.canViewStatus(message.messageTypeID)) {
            viewResultButton.setVisibility(View.VISIBLE);
            viewResultButton.setOnClickListener(this);
            viewNonReplyButton.setOnClickListener(this);
            viewNonReplyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only cancelling does anything: the dialog is dismissed and the view switches to
     * MainFragment; onResult and run are left empty.
     */
    @Override
    public void showPasswordInputDialog() {

        UIHelpers.MessageListTabInputPasswordInterface inputListener = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void onResult(JsonElement data) {
            }

            @Override
            public void onCancel(Dialog dialog) {

                dialog.dismiss();

                Fragment fragment = new hk.ralteto.schoolinkdev.fragments.MainFragment();
                switchFragment(fragment);
            }

            @Override
            public void run() {
            }
        };

        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), inputListener);

    }

    /**
     * Routes by reply kind. A flexible message loads its body, then either the question form or
     * the simple-reply button; any other message is handed to MessageDetailFragment with the same
     * arguments.
     */
    @Override
    public void onMessageBound() {

        if (message.isFlexibleReply) {

            loadBody();

            if (message.hasReplyFields()) {
                loadQuestions();
                setupViewButtons();
            } else {
                setupViewButtons();
                setupSimpleReplyButton();
            }

        } else {
            // Switch to MessageDetailFragment in case this message is not flexible reply type
            Fragment fragment = new MessageDetailFragment();
            fragment.setArguments(getArguments());
            switchFragment(fragment);

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept for loadReplies rather than used here, because the adapter does not exist yet.
        savedState = savedInstanceState;

        preferences = PreferenceHelper.getSharedPreferences(getActivity());
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first so the base class can still handle its own view ids.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.viewResultButton: {

                Fragment fragment = new hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("messageID", message.messageID);
                fragment.setArguments(bundle);
                pushFragment(fragment);

                break;
            }
            case R.id.sendReplyButton: {

                // Answers are checked in question order and stop at the first empty one with a
                // toast naming that question. E.g. if question 2 of 3 is empty, its toast shows,
                // question 3 is not checked, and nothing is sent.
                HashMap<Integer, String> answers = questionAdapter.getAnswers();

                boolean validationPass = true;

                for (MessageQuestions q : questions) {
                    // Answers are looked up by questionNumber, so the adapter's answer keys must
                    // match question numbers.
                    String ans = answers.get(q.questionNumber);
                    if (ans.isEmpty()) {
                        validationPass = false;
                        // Choice questions ask the user to select options; every other type asks
                        // for an answer.
                        if (q.getQuestionType() == MessageQuestions.QuestionType.singleChoice || q.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
                            UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " \"" + q.questionTitle + "\"");
                        } else {
                            UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_answer_question) + " \"" + q.questionTitle + "\"");
                        }
                        break;
                    }
                }

                if (!validationPass) {
                    return;
                }


                submitReplies(answers);

                break;
            }
            case R.id.viewNonReplyButton: {

                Fragment fragment = new hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("messageID", message.messageID);
                fragment.setArguments(bundle);
                pushFragment(fragment);

                break;
            }
            // Starts the simple-reply confirmation; the listener is set only while that reply is
            // still allowed.
            case R.id.readButton: {
                showReplyConfirmDialog();
                break;
            }
        }
    }


    /**
     * Inflating with a null root keeps the view from being attached to container; the annotation
     * silences the lint warning this causes.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_flexible_detail, null);
    }

    /**
     * Snapshot of the current answers, re-applied by the next loadReplies so a reload after
     * returning keeps the user's input.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (questionAdapter != null) {
            savedReplyValues = questionAdapter.getAnswers();
        }
    }


    /**
     * Only delegates; answers are restored by loadReplies, not here.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stores answers under "replyValues", the key loadReplies reads back through savedState, and
     * stores the message type id when a message is loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (questionAdapter != null)
            outState.putSerializable("replyValues", questionAdapter.getAnswers());

        if (message != null)
            outState.putInt("messageTypeID", message.messageTypeID);
    }

    /**
     * Finds the views used by the reply and simple-reply setup, which must exist before
     * updateReplyControls or setupSimpleReplyButton runs, then styles the two action buttons.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        expiryDateView = (TextView) view.findViewById(R.id.expiryDate);
        readExpiryDateView = (TextView) view.findViewById(R.id.readExpiryDate);
        questionListView = (LinearListView) view.findViewById(R.id.questionListView);
        sendReplyButton = (Button) view.findViewById(R.id.sendReplyButton);
        viewNonReplyButton = (Button) view.findViewById(R.id.viewNonReplyButton);
        viewResultButton = (Button) view.findViewById(R.id.viewResultButton);
        readButton = (Button) view.findViewById(R.id.readButton);

        UIHelpers.setButtonStyle(sendReplyButton, getContext());
        UIHelpers.setButtonStyle(readButton, getContext());
    }
}
