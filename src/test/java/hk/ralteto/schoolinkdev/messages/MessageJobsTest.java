/*
 * Runs the message screens end to end as a parent, a student and a teacher against the StandIn
 * server, whose data a test edits with addMessage and setMessage and reads back from its JSON
 * snapshot. Screens are reached as a user reaches them, through the drawer, the app menu grid and
 * list rows, by helpers that wait through AppDriver until the screen, list or row exists. After
 * editing server data a test calls sync, a pause and resume, so the app fetches again before a
 * list is read. Reply tests check both the screen state and the status and reply rows StandIn
 * stored.
 */
package hk.ralteto.schoolinkdev.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.nekocode.badge.BadgeDrawable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.SendMessageSelectFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The message jobs (circulars) as a parent, a student or a teacher runs them against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    /**
     * User ids as StandIn knows them: the parent, one child and the teacher; lists are found by
     * the user id of their tab.
     */
    private static final int PARENT = 1002, SIU_MING = 1003, TEACHER = 1001;
    /**
     * Message type ids, used as a list's MessageType argument and as the type given to
     * StandIn.addMessage.
     */
    private static final int CIRCULARS = 1, REPLY_SLIPS = 2;

    // ---- the screens ----

    @Test
    public void mainScreenHasATabPerShownUserAndPerMessageTypeWithUnreadCounts() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        app.waitForScreen(MainFragment.class);
        // The tab labels fill in after sign-in, so the wait returns the screen's texts only once
        // both a user count and a type count show.
        List<String> texts = app.waitFor("the tabs", () -> {
            List<String> t = AppDriver.texts(app.shown().getView());
            return t.contains("Wong Siu Ming (4)") && t.contains("Reply slips (1)") ? t : null;
        });
        // the parent's own tab is hidden by the user type; each child has its own
        assertTrue(texts.toString(), texts.contains("Wong Siu Fong (2)"));
        // The parent's name is checked against the whole text list as one string, so it must
        // appear in no label at all.
        assertFalse(texts.toString(), texts.toString().contains("Wong Mei Ling"));
        assertTrue(texts.toString(), texts.contains("Circulars (3)"));

        // reading a message lowers the counts of the user and of the type
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "Sports day");
        app.waitForScreen(MessageDetailFragment.class);
        app.activity.onBackPressed();
        app.settle();
        // Reading one message lowers both counts by one, four to three for the child and three to
        // two for circulars.
        app.waitFor("the lowered counts", () -> AppDriver.withText(app.shown().getView(), "Wong Siu Ming (3)") != null
                && AppDriver.withText(app.shown().getView(), "Circulars (2)") != null);
    }

    @Test
    public void messageListShowsReplyStateAndTakesNewMessagesOnRefresh() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        MessageListFragment list = list(app, SIU_MING, CIRCULARS);
        ListView rows = rows(list);
        // Waits until the list has loaded, using a row the seeded data contains, before rows are
        // read.
        waitForRow(app, rows, "Swimming gala");
        View sportsDay = row(rows, "Sports day");
        assertEquals(View.VISIBLE, sportsDay.findViewById(R.id.redDot).getVisibility());
        assertEquals("School Office", ((TextView) sportsDay.findViewById(R.id.senderName)).getText().toString());
        // An open reply with no answer shows the not-replied badge; the gala's badge shows it
        // expired.
        assertEquals(app.activity.getString(R.string.message_item_not_replied), badge(sportsDay));
        assertEquals(app.activity.getString(R.string.message_expired), badge(row(rows, "Swimming gala")));

        // the office sends a reply slip with no deadline; a pull on the list fetches it
        int id = StandIn.addMessage(CIRCULARS, "Library week", "<p>Books</p>", new int[]{SIU_MING});
        // setMessage values are JSON text, so strings carry their own quotes while numbers such as
        // "1" do not.
        StandIn.setMessage(id, "replyType", "\"freeText\"");
        StandIn.setMessage(id, "replyTitle", "\"Favourite book\"");
        // Calls the list's refresh listener directly, as a pull on the list would, since
        // Robolectric has no touch gesture for it.
        refresher(list).onRefresh();
        app.settle();
        waitForRow(app, rows, "Library week");
        // The new message sits at position 0, so the list shows it first.
        assertEquals("Library week", ((TextView) row(rows, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(app.activity.getString(R.string.message_item_not_replied), badge(row(rows, "Library week")));
    }

    @Test
    public void listSortTypesShowRepliedNotRepliedAndBookmarkedMessages() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        // Marking message 5003 as a flexible reply and syncing makes its detail open as the
        // flexible screen.
        StandIn.setMessage(5003, "isFlexibleReply", "1");
        sync(app);
        // the student acknowledges the photo day and bookmarks the swimming gala
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "School photo day");
        app.waitForScreen(FlexibleMessageDetailFragment.class);
        app.tap(R.id.readButton);
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        // Two positive presses: the confirmation of the acknowledgement, then the success dialog.
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        app.activity.onBackPressed();
        app.settle();
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "Swimming gala");
        app.waitForScreen(MessageDetailFragment.class);
        // messageMark toggles the bookmark on the shown message.
        app.tap(R.id.messageMark);
        app.activity.onBackPressed();
        app.settle();

        // sorted opens a fresh list with each sort type: only the acknowledged photo day counts as
        // replied, no message is left not replied, and the bookmark alone puts the gala under
        // marked.
        assertEquals(Arrays.asList("School photo day"), sorted(app, "replied"));
        assertEquals(Arrays.asList(), sorted(app, "notreplied"));
        assertEquals(Arrays.asList("Swimming gala"), sorted(app, "marked"));
    }

    @Test
    public void familyCopyPickerOpensTheCopyOfTheChosenChild() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openAppMenu(app, "Circulars");
        // the parent's own list merges the children's copies: one row a message
        ListView rows = rows(list(app, PARENT, CIRCULARS));
        waitForRow(app, rows, "Sports day");
        // Three rows, one per message, though each child holds its own copy.
        assertEquals(3, rows.getAdapter().getCount());
        openRow(app, rows, "Sports day");
        // Opening a message held by more than one child shows a picker of the children, two here.
        ParentSelectMessageShowUserFragment picker = app.waitForScreen(ParentSelectMessageShowUserFragment.class);
        ListView users = picker.getView().findViewById(android.R.id.list);
        assertEquals(2, users.getAdapter().getCount());
        openRow(app, users, "Wong Siu Fong");
        MessageDetailFragment detail = app.waitForScreen(MessageDetailFragment.class);
        // The detail header names the chosen child and classes, showing which copy opened.
        app.waitFor("the copy of Siu Fong", () -> AppDriver.texts(detail.getView()).contains("Wong Siu Fong - P5A, P3B"));
        // The settle lets the read report reach StandIn before its status rows are read.
        app.settle();
        assertEquals(1, status(9002).get("read").getAsInt());
        // Only the opened copy is marked read; the other stays unread.
        assertEquals(0, status(9001).get("read").getAsInt());

        // for a type with a password, the picker asks for it on resume: given, the picker stays; cancelled, the main screen
        StandIn.addMessage(REPLY_SLIPS, "Parents' day", "<p>Come along</p>", new int[]{SIU_MING, 1004});
        sync(app);
        openAppMenu(app, "Reply slips");
        openRow(app, rows(list(app, PARENT, REPLY_SLIPS)), "Parents' day");
        app.waitForScreen(ParentSelectMessageShowUserFragment.class);
        // A pause and resume raises the message password prompt over the picker.
        app.controller.pause().resume();
        // field takes the first text input of the dialog, the password.
        field(app.dialog()).setText("parent123");
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.shown() instanceof ParentSelectMessageShowUserFragment);
        app.controller.pause().resume();
        // Cancelling the prompt leaves the picker for the main screen.
        pressButton(app, DialogInterface.BUTTON_NEGATIVE);
        app.waitForScreen(MainFragment.class);
    }

    @Test
    public void messageDetailShowsTheMessageOpensAttachmentsAndKeepsABookmark() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        // Gives message 5001 a second attachment; sync makes the app fetch the change.
        StandIn.setMessage(5001, "filePath2", "\"/admin/files/images/photo-sports-1.png\"");
        StandIn.setMessage(5001, "originalFileName2", "\"team-photo.png\"");
        sync(app);
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "Sports day");
        MessageDetailFragment detail = app.waitForScreen(MessageDetailFragment.class);
        // The detail fills in after the screen appears, so the wait returns the texts once the
        // title shows.
        List<String> texts = app.waitFor("the message", () -> {
            List<String> t = AppDriver.texts(detail.getView());
            return t.contains("Sports day") ? t : null;
        });
        assertTrue(texts.toString(), texts.contains("Wong Siu Ming - P5A, P3B"));
        assertTrue(texts.toString(), texts.contains("School Office"));
        // The reference number is matched with any digits in its middle part.
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.matches("Ref\\. No\\.: EPS/\\d+/001")));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("sports-day.pdf", "team-photo.png")));
        // The body is loaded as HTML data into the fragment's bodyWebView.
        assertTrue(shadowOf(detail.bodyWebView).getLastLoadDataWithBaseURL().data.contains("Sports day is on Friday"));
        app.settle();
        assertEquals(1, status(9001).get("read").getAsInt());

        // bookmark on: a star in the list; off again
        app.tap(R.id.messageMark);
        // While bookmarked, the mark's text is the active-bookmark sign followed by the marked
        // label.
        assertEquals(app.activity.getString(R.string.bookmark_active) + app.activity.getString(R.string.message_item_marked),
                ((TextView) detail.getView().findViewById(R.id.messageMark)).getText().toString());
        app.activity.onBackPressed();
        app.settle();
        ListView rows = rows(list(app, SIU_MING, CIRCULARS));
        // The list row shows the same sign in its star view, and an empty star once the bookmark
        // is off.
        assertEquals(app.activity.getString(R.string.bookmark_active), ((TextView) row(rows, "Sports day").findViewById(R.id.star)).getText().toString());
        openRow(app, rows, "Sports day");
        app.waitForScreen(MessageDetailFragment.class);
        app.tap(R.id.messageMark);
        app.activity.onBackPressed();
        app.settle();
        assertEquals("", ((TextView) row(rows(list(app, SIU_MING, CIRCULARS)), "Sports day").findViewById(R.id.star)).getText().toString());

        // the PDF opens in the viewer, the photo downloads and goes to a viewer app
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "Sports day");
        MessageDetailFragment again = app.waitForScreen(MessageDetailFragment.class);
        // Attachments appear after the detail loads, so the wait comes before tapping the first
        // one.
        app.waitFor("the attachments", () -> AppDriver.texts(again.getView()).contains("sports-day.pdf"));
        app.tap(R.id.messageAttachment1);
        PdfReaderFragment pdf = app.waitForScreen(PdfReaderFragment.class);
        // The viewer URL is decoded so the file URL nested in its query can be matched as plain
        // text.
        String viewer = URLDecoder.decode(app.loadedUrl(pdf.getView().findViewById(R.id.webView)), "UTF-8");
        assertTrue(viewer, viewer.contains("/js/pdfjs-2.8/web/viewer.html?file=https://web.school.test/en/files/messages/5001/sports-day.pdf?access_token="));
        app.activity.onBackPressed();
        app.settle();
        app.waitForScreen(MessageDetailFragment.class);
        app.tap(R.id.messageAttachment2);
        // The photo first downloads, so the wait repeats until Robolectric has recorded the
        // started viewer intent.
        Intent view = app.waitFor("the photo viewer", () -> shadowOf(app.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://hk.selnonor.cwkeagles.provider", view.getData().toString().replaceAll("(//[^/]*)/.*", "$1"));
        // The download lands in the cache directory under the attachment's original name, and must
        // not be empty.
        assertTrue(new File(app.activity.getCacheDir(), "team-photo.png").length() > 0);
    }

    // ---- replies ----

    @Test
    public void classicReplySendsTheFieldsSignedWithThePassword() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "Sports day");
        MessageDetailFragment detail = app.waitForScreen(MessageDetailFragment.class);
        // The reply fields appear after the detail loads, so the wait is for the question text.
        app.waitFor("the reply fields", () -> AppDriver.withText(detail.getView(), "Will your child take part?"));

        // a choice is needed before anything is sent
        app.tap(R.id.sendReplyButton);
        // The toast names the unanswered question after the select-options prompt.
        assertEquals(app.activity.getString(R.string.message_detail_select_options) + " Will your child take part?", ShadowToast.getTextOfLatestToast());
        app.tap("Yes");
        ((EditText) detail.getView().findViewById(R.id.replyContainer2).findViewById(R.id.replyField)).setText("Peanuts");
        app.tap(R.id.sendReplyButton);
        // Sending asks for the password in a dialog; its positive press sends the reply.
        field(app.dialog()).setText("parent123");
        pressButton(app, DialogInterface.BUTTON_POSITIVE);

        JsonObject status = status(9001);
        // Status 9001 stores the choice and the free text as userReply and userReply2.
        assertEquals("Yes", status.get("userReply").getAsString());
        assertEquals("Peanuts", status.get("userReply2").getAsString());
        // Once sent, the send button hides and the field is disabled.
        app.waitFor("the sent state", () -> detail.getView().findViewById(R.id.sendReplyButton).getVisibility() == View.GONE);
        assertFalse(detail.getView().findViewById(R.id.replyContainer2).findViewById(R.id.replyField).isEnabled());
    }

    @Test
    public void flexibleReplyAsksEveryQuestionConfirmsWithThePasswordAndSendsTheAnswers() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        FlexibleMessageDetailFragment detail = openTripReply(app);
        // "Drink" depends on an earlier answer: disabled at first and after "No", enabled only
        // after "Yes".
        assertFalse("the lunch order waits for the answer it depends on", AppDriver.withText(detail.getView(), "Drink").isEnabled());
        app.tap("No");
        assertFalse(AppDriver.withText(detail.getView(), "Drink").isEnabled());
        app.tap("Yes");
        AppDriver.withText(detail.getView(), "Drink").performClick();
        app.settle();
        answerTheTextQuestions(detail);

        // the summary; a wrong password is refused by the server
        app.tap(R.id.sendReplyButton);
        // The confirmation dialog lists the answers given, including the typed date.
        Dialog confirm = app.dialog();
        List<String> summary = AppDriver.texts(confirm.getWindow().getDecorView());
        assertTrue(summary.toString(), summary.containsAll(Arrays.asList("Yes", "Drink", "2030-01-15")));
        ((EditText) confirm.findViewById(R.id.password)).setText("wrong");
        // A wrong password goes to the server, which answers with the reply error dialog and
        // stores no answers for status 9003.
        confirm.findViewById(R.id.confirmButton).performClick();
        app.settle();
        assertEquals(app.activity.getString(R.string.message_reply_error_title), dialogTitle(app));
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(replies(9003).isEmpty());

        app.tap(R.id.sendReplyButton);
        confirm = app.dialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("parent123");
        confirm.findViewById(R.id.confirmButton).performClick();
        app.settle();
        // The right password stores the answers and shows the second success message.
        assertEquals(app.activity.getString(R.string.message_reply_success_message2), dialogMessage(app));
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        // Answers are stored one per question as questionID=value, in question order.
        assertEquals(Arrays.asList("7001=Yes", "7002=Drink", "7003=9123 4567", "7004=2030-01-15", "7005=10:30", "7006=Thank you"), replies(9003));

        // the reply can still be changed before the deadline: the answers come back, editable
        app.waitFor("the sent answers", () -> {
            // The wait passes only when the stored "Drink" comes back both checked and enabled.
            View drink = AppDriver.withText(app.shown().getView(), "Drink");
            return drink != null && ((CompoundButton) drink).isChecked() && drink.isEnabled();
        });
    }

    @Test
    public void simpleReplyAcknowledgesTheMessage() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        StandIn.setMessage(5003, "isFlexibleReply", "1");
        sync(app);
        openRow(app, rows(list(app, SIU_MING, CIRCULARS)), "School photo day");
        FlexibleMessageDetailFragment detail = app.waitForScreen(FlexibleMessageDetailFragment.class);
        // The acknowledge button appears after the detail loads.
        app.waitFor("the acknowledge button", () -> AppDriver.withText(detail.getView(), "Acknowledge"));
        app.tap("Acknowledge");
        // Acknowledging first asks for confirmation, then reports success.
        assertEquals(app.activity.getString(R.string.message_detail_confirm_message), dialogMessage(app));
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.activity.getString(R.string.message_reply_success_message), dialogMessage(app));
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        // A non-empty replyTime is the server's record of the acknowledgement.
        assertFalse(status(9004).get("replyTime").getAsString().isEmpty());
        app.waitFor("the replied state", () -> AppDriver.withText(app.shown().getView(), app.activity.getString(R.string.message_item_replied)));
    }

    @Test
    public void replyWithAPaymentItemOpensThePaymentPageAndStaysUnpaid() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        // A new reply slip addressed only to the parent, so it sits in the parent's own list.
        int id = StandIn.addMessage(REPLY_SLIPS, "Lunch order", "<p>Order lunch for the trip</p>", new int[]{PARENT});
        StandIn.setMessage(id, "isFlexibleReply", "1");
        StandIn.setMessage(id, "hasQuestions", "1");
        // messageQuestions is lenient JSON: one single-choice question whose options are split by
        // the --;;-- marker, with a payment amount on "Lunch box".
        StandIn.setMessage(id, "messageQuestions", "[{questionID: 7101, questionNumber: 1, questionTitle: 'Lunch for the trip', questionType: 'singleChoice',"
                + " questionData: 'Lunch box--;;--None', dependQuestion: 0, dependValue: '', uniqueAnswerChecking: 0, paymentItems: {'Lunch box': 25.5}}]");
        sync(app);
        // the parent's own copy, in the parent's list of reply slips
        openAppMenu(app, "Reply slips");
        openRow(app, rows(list(app, PARENT, REPLY_SLIPS)), "Lunch order");
        FlexibleMessageDetailFragment detail = app.waitForScreen(FlexibleMessageDetailFragment.class);
        app.waitFor("the question", () -> AppDriver.withText(detail.getView(), "Lunch box"));
        app.tap("Lunch box");
        app.tap(R.id.sendReplyButton);
        Dialog confirm = app.dialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("parent123");
        confirm.findViewById(R.id.confirmButton).performClick();
        app.settle();

        // A priced answer makes the send open the payment page after the reply is stored.
        MessagePaymentWebFragment payment = app.waitForScreen(MessagePaymentWebFragment.class);
        WebView page = payment.getView().findViewById(R.id.webView);
        String url = app.loadedUrl(page);
        // The status id of a message added in this test is looked up by message and user.
        int statusID = status(id, PARENT).get("statusID").getAsInt();
        // The payment URL carries the access token, the parent's id as defaultUserID and the
        // status id.
        assertTrue(url, url.matches("https://web.school.test/en/messagePayment/index\\?access_token=\\w+&defaultUserID=1002&statusID=" + statusID));
        assertTrue(AppDriver.fetch(url).contains("Message payment"));
        // The answer was stored before any payment; the payment state stays pending.
        assertEquals(Arrays.asList("7101=Lunch box"), replies(statusID));
        assertEquals("pending", status(id, PARENT).get("_payment").getAsString());

        // the page hands the user back to the message; nothing was paid
        app.callBridge(page, "app.backToMessage", new JSONObject());
        app.waitForScreen(FlexibleMessageDetailFragment.class);
        assertEquals("pending", status(id, PARENT).get("_payment").getAsString());
    }

    // ---- the other screens ----

    @Test
    public void teacherSeesResultsAndNonRepliesOfAMessageWithNoDeadline() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // A circular sent to the teacher and user 1006, with a free-text reply and no deadline.
        int id = StandIn.addMessage(CIRCULARS, "Staff survey", "<p>Tell us</p>", new int[]{TEACHER, 1006});
        StandIn.setMessage(id, "replyType", "\"freeText\"");
        StandIn.setMessage(id, "replyTitle", "\"Comments\"");
        sync(app);
        openRow(app, rows(list(app, TEACHER, CIRCULARS)), "Staff survey");
        MessageDetailFragment detail = app.waitForScreen(MessageDetailFragment.class);
        // The result buttons show on the teacher's copy once the detail loads.
        app.waitFor("the result buttons", () -> detail.getView().findViewById(R.id.viewResultButton).getVisibility() == View.VISIBLE);
        // With no deadline the send button stays enabled.
        assertTrue(detail.getView().findViewById(R.id.sendReplyButton).isEnabled());

        app.tap(R.id.viewResultButton);
        ViewResultFragment results = app.waitForScreen(ViewResultFragment.class);
        String url = app.loadedUrl(results.getView().findViewById(R.id.webView));
        // The results URL carries the message id and the teacher's user id.
        assertTrue(url, url.matches("https://web.school.test/en/message/viewResult\\?access_token=\\w+&messageID=" + id + "&userID=1001"));
        assertTrue(AppDriver.fetch(url).contains("Reply results"));
        app.activity.onBackPressed();
        app.settle();
        app.waitForScreen(MessageDetailFragment.class);
        app.tap(R.id.viewNonReplyButton);
        ViewNonReplyFragment nonReplies = app.waitForScreen(ViewNonReplyFragment.class);
        url = app.loadedUrl(nonReplies.getView().findViewById(R.id.webView));
        assertTrue(url, url.matches("https://web.school.test/en/message/viewNonReply\\?access_token=\\w+&messageID=" + id + "&userID=1001"));
    }

    @Test
    public void sendMessageSelectionOpensTheSendPageOfTheChosenType() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // what the drawer's "send message" item (menu type 2) opens
        ((BaseActionBarActivity) app.activity).switchContent(new SendMessageSelectFragment());
        app.settle();
        SendMessageSelectFragment select = app.waitForScreen(SendMessageSelectFragment.class);
        ListView types = select.getView().findViewById(android.R.id.list);
        // Choosing "Reply slips" opens the send page of type 2, matching REPLY_SLIPS.
        openRow(app, types, "Reply slips");
        WebView page = app.waitFor("the send page", () -> app.shown().getView().findViewById(R.id.webView));
        String url = app.loadedUrl(page);
        assertTrue(url, url.startsWith("https://web.school.test/en/message/send/2?access_token="));
        assertTrue(AppDriver.fetch(url).contains("Send a message"));
    }

    @Test
    public void messageTypePasswordIsAskedOnResumeAndSignsTheReplies() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openAppMenu(app, "Reply slips");
        app.waitForScreen(MessageListTabFragment.class);

        // cancelled: the list is left
        app.controller.pause().resume();
        assertEquals(app.activity.getString(R.string.message_password_title), dialogTitle(app));
        pressButton(app, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the list for the app menu.
        AppMenuFragment menu = app.waitForScreen(AppMenuFragment.class);

        // a wrong password keeps the prompt; the right one is kept for the replies
        openRow(app, menu.getView().findViewById(R.id.appMenuGrid), "Reply slips");
        app.waitForScreen(MessageListTabFragment.class);
        app.controller.pause().resume();
        Dialog prompt = app.dialog();
        field(prompt).setText("wrong");
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        // A wrong password keeps the prompt showing and sets the incorrect-password error on its
        // field.
        assertTrue(prompt.isShowing());
        assertEquals(app.activity.getString(R.string.message_password_incorrect), field(prompt).getError().toString());
        field(prompt).setText("parent123");
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prompt.isShowing());
        // The accepted password is kept in preferences as its MD5 hex under messagePassword.
        assertEquals(APIHelper.md5Hex("parent123"), PreferenceHelper.getSharedPreferences(app.activity).getString("messagePassword", ""));

        // the reply then asks for no password and is signed with the kept one
        openRow(app, rows(list(app, PARENT, REPLY_SLIPS)), "School trip and lunch order");
        FlexibleMessageDetailFragment detail = app.waitForScreen(FlexibleMessageDetailFragment.class);
        app.waitFor("the questions", () -> AppDriver.withText(detail.getView(), "Drink"));
        app.tap("No");
        answerTheTextQuestions(detail);
        app.tap(R.id.sendReplyButton);
        Dialog confirm = app.dialog();
        // With a kept password the confirmation dialog has no password field.
        assertNull(confirm.findViewById(R.id.password));
        confirm.findViewById(R.id.confirmButton).performClick();
        app.settle();
        assertEquals(app.activity.getString(R.string.message_reply_success_message2), dialogMessage(app));
        // Answering "No" leaves the dependent second question unanswered, stored as NA.
        assertEquals("7002=NA", replies(9003).get(1));

        // on the message itself, cancelling the prompt leads back to the main message screen
        pressButton(app, DialogInterface.BUTTON_POSITIVE);
        app.controller.pause().resume();
        assertEquals(app.activity.getString(R.string.message_password_title), dialogTitle(app));
        pressButton(app, DialogInterface.BUTTON_NEGATIVE);
        app.waitForScreen(MainFragment.class);
    }

    // ---- helpers ----

    /** The app comes back to the front and brings its messages up to date. */
    private static void sync(AppDriver app) {
        // Pause then resume is the app coming back to the front, which starts a sync; settle lets
        // it finish.
        app.controller.pause().resume();
        app.settle();
    }

    private static FlexibleMessageDetailFragment openTripReply(AppDriver app) {
        // Selects the reply slips tab by its label, which includes the unread count.
        app.tap("Reply slips (1)");
        openRow(app, rows(list(app, SIU_MING, REPLY_SLIPS)), "School trip and lunch order");
        FlexibleMessageDetailFragment detail = app.waitForScreen(FlexibleMessageDetailFragment.class);
        app.waitFor("the questions", () -> AppDriver.withText(detail.getView(), "Drink"));
        return detail;
    }

    /** Questions 3 to 6: a phone number, a date, a time and a comment. */
    private static void answerTheTextQuestions(FlexibleMessageDetailFragment detail) {
        // Fields are gathered in the view tree's depth-first order.
        List<EditText> fields = new ArrayList<>();
        collect(detail.getView().findViewById(R.id.questionListView), EditText.class, fields);
        // These indexes match questions 3 to 6 only while those are the question list's only text
        // inputs, in that order.
        fields.get(0).setText("9123 4567");
        fields.get(1).setText("2030-01-15");
        fields.get(2).setText("10:30");
        fields.get(3).setText("Thank you");
    }

    /**
     * Depth-first pre-order: a view is added before its children, so matches come in layout order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /**
     * The first text input of the dialog's decor view; a dialog with none throws
     * IndexOutOfBoundsException.
     */
    private static EditText field(Dialog dialog) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        return fields.get(0);
    }

    private static void pressButton(AppDriver app, int which) {
        ((AlertDialog) app.dialog()).getButton(which).performClick();
        app.settle();
    }

    private static String dialogTitle(AppDriver app) {
        Dialog dialog = app.dialog();
        // The title view's id is looked up by name at run time, since alertTitle is not in
        // android.R.
        return ((TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString();
    }

    private static String dialogMessage(AppDriver app) {
        return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the drawer and taps one of its items, as the user does; the drawer then closes. */
    private static void openMenu(AppDriver app, String title) {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        // Open and close are done without animation, so the drawer changes state at once.
        drawer.openDrawer(GravityCompat.START, false);
        app.settle();
        ListFragment menu = (ListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        openRow(app, menu.getListView(), title);
        drawer.closeDrawer(GravityCompat.START, false);
        app.settle();
    }

    /** An item of the app menu (the drawer's home page). */
    private static void openAppMenu(AppDriver app, String title) {
        openMenu(app, "Home");
        // The Home item opens the app menu; the grid item with the title is then tapped.
        openRow(app, app.waitForScreen(AppMenuFragment.class).getView().findViewById(R.id.appMenuGrid), title);
    }

    /** The list of one message type in one user's tab. */
    private static MessageListFragment list(AppDriver app, int userID, int typeID) {
        // Only a resumed fragment counts, so an added but not resumed list of the same user and
        // type is skipped.
        return app.waitFor("the list of type " + typeID + " of user " + userID, () -> (MessageListFragment) find(app.activity.getSupportFragmentManager(),
                f -> f instanceof MessageListFragment && f.isResumed() && ((MessageListFragment) f).getUserID() == userID
                        && f.getArguments().getInt("MessageType") == typeID));
    }

    /**
     * Depth-first over the manager's fragments and the child managers of added ones; returns the
     * first match, or null when none.
     */
    private static Fragment find(FragmentManager manager, Predicate<Fragment> wanted) {
        for (Fragment f : manager.getFragments()) {
            if (wanted.test(f)) return f;
            if (f.isAdded()) {
                Fragment child = find(f.getChildFragmentManager(), wanted);
                if (child != null) return child;
            }
        }
        return null;
    }

    private static ListView rows(Fragment list) {
        return list.getView().findViewById(android.R.id.list);
    }

    private static View row(AdapterView<?> list, int position) {
        // Builds a fresh row view from the adapter with no recycled view, so it reflects the
        // adapter's data even for rows off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The first position whose row shows the text, or -1 when none does.
     */
    private static int position(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppDriver.withText(row(list, i), text) != null) return i;
        }
        return -1;
    }

    private static View row(AdapterView<?> list, String text) {
        int position = position(list, text);
        // Fails with the text named when no row shows it.
        assertTrue("no row " + text, position >= 0);
        return row(list, position);
    }

    private static void waitForRow(AppDriver app, AdapterView<?> list, String text) {
        // Waits until the adapter holds a row with the text.
        app.waitFor("a row " + text, () -> position(list, text) >= 0);
    }

    /** Taps a row of a list, as the user does. */
    private static void openRow(AppDriver app, AdapterView<?> list, String text) {
        waitForRow(app, list, text);
        int position = position(list, text);
        // Passes a freshly built row view with the position and the adapter's id, as a tap would.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        app.settle();
    }

    /** The text of a list row's reply badge, or null for a plain arrow. */
    private static String badge(View row) throws Exception {
        // Rows show a plain arrow or a BadgeDrawable; the badge's text is read by calling its
        // non-public text() through reflection.
        Drawable drawable = ((ImageView) row.findViewById(R.id.arrow)).getDrawable();
        if (!(drawable instanceof BadgeDrawable)) return null;
        Method text = BadgeDrawable.class.getDeclaredMethod("text");
        text.setAccessible(true);
        return (String) text.invoke(drawable);
    }

    private static SwipeRefreshLayout.OnRefreshListener refresher(Fragment list) throws Exception {
        // SwipeRefreshLayout exposes no getter for its listener, so the mListener field is read
        // reflectively.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView().findViewById(R.id.swipe_container));
    }

    /** The titles a list of the signed-in student's circulars shows with the given sort type. */
    private static List<String> sorted(AppDriver app, String sortType) {
        // The list screen reads its type, user and sort type from these argument keys.
        Bundle args = new Bundle();
        args.putInt("MessageType", CIRCULARS);
        args.putInt("USER", SIU_MING);
        args.putString("SortType", sortType);
        MessageListTabFragment tabs = new MessageListTabFragment();
        tabs.setArguments(args);
        ((BaseActionBarActivity) app.activity).pushContent(tabs);
        app.settle();
        ListView rows = app.waitFor("the sorted list", () -> {
            // The list is a child of the pushed tab screen, so the search starts in its child
            // manager.
            Fragment list = find(tabs.getChildFragmentManager(), f -> f instanceof MessageListFragment && f.isResumed());
            return list == null ? null : rows(list);
        });
        app.settle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(rows, i).findViewById(android.R.id.text1)).getText().toString());
        }
        // Pops the pushed screen so each call leaves the screen stack as it found it.
        app.activity.onBackPressed();
        app.settle();
        return titles;
    }

    /** The stand-in's status row of a message for one recipient. */
    private static JsonObject status(int messageID, int userID) {
        // Parses a fresh snapshot on each call, so it reads the server's current state; fails when
        // no status matches both ids.
        for (JsonElement m : JsonParser.parseString(StandIn.snapshot()).getAsJsonObject().getAsJsonArray("messages")) {
            if (m.getAsJsonObject().getAsJsonObject("message").get("messageID").getAsInt() != messageID) continue;
            for (JsonElement s : m.getAsJsonObject().getAsJsonArray("messageStatus")) {
                if (s.getAsJsonObject().get("appUserID").getAsInt() == userID) return s.getAsJsonObject();
            }
        }
        throw new AssertionError("no status of message " + messageID + " for " + userID);
    }

    /** The stand-in's status row (one recipient's copy) of a message. */
    private static JsonObject status(int statusID) {
        // Searches the status rows of all messages; fails when no row has this id.
        for (JsonElement m : JsonParser.parseString(StandIn.snapshot()).getAsJsonObject().getAsJsonArray("messages")) {
            for (JsonElement s : m.getAsJsonObject().getAsJsonArray("messageStatus")) {
                if (s.getAsJsonObject().get("statusID").getAsInt() == statusID) return s.getAsJsonObject();
            }
        }
        throw new AssertionError("no status " + statusID);
    }

    /** The flexible answers the stand-in stored for a status, as "questionID=value". */
    private static List<String> replies(int statusID) {
        List<String> found = new ArrayList<>();
        // Keeps the replies whose _statusID matches, in snapshot order; an empty list means none
        // were stored.
        for (JsonElement r : JsonParser.parseString(StandIn.snapshot()).getAsJsonObject().getAsJsonArray("messageReplies")) {
            JsonObject reply = r.getAsJsonObject();
            if (reply.get("_statusID").getAsInt() == statusID) found.add(reply.get("questionID").getAsInt() + "=" + reply.get("replyValue").getAsString());
        }
        return found;
    }
}
