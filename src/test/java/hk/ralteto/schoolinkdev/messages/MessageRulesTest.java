/*
 * Checks, under Robolectric, how the message models and the question adapter handle JSON shaped
 * like the server's data. Each test builds its input with the private helpers at the end, which
 * parse lenient JSON text (unquoted keys, single quotes) through Gson. The first test works on
 * stored users and messages, so its call order matters: users are saved before their messages, and
 * the shrunken user list comes last. The other two tests build a QuestionAdapter over parsed
 * questions, then inspect its row views or its answer map.
 */
package hk.ralteto.schoolinkdev.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the message screens rest on, with the data the server sends. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    @Test
    public void relatedUsersTheServerDropsLoseTheirMessages() {
        // User 1002 is stored alone through createOrUpdateUser, outside the array that later
        // replaces the other users.
        AppUser.createOrUpdateUser(user(1002), true);
        AppUser.handleJSONArray(users(1003, 1004, 1007));
        for (int userID : new int[]{1002, 1003, 1004, 1007}) {
            // Each user gets one unread message whose ID is the user ID plus 5000, so 1002 owns
            // message 6002 and no two IDs collide; statusID reuses the user ID.
            Messages.handleMultipleMessages(userID, JsonParser.parseString("[{message: {messageID: " + (userID + 5000) + ", messageTypeID: 1, title: 'T',"
                    + " body: 'B', status: 'Completed'}, messageStatus: [{statusID: " + userID + ", appUserID: " + userID + ", read: 0}]}]").getAsJsonArray());
        }

        // two children leave the parent's account at once
        AppUser.handleJSONArray(users(1007));
        List<Integer> left = new ArrayList<>();
        for (Messages message : Messages.getAllUnreadMessages()) {
            left.add(message.userID);
        }
        // Once the array holds only 1007, the messages of 1003 and 1004 must be gone, while 1002,
        // stored outside the array, keeps its message; the assertion also fixes the order, 1007
        // before 1002.
        assertEquals(Arrays.asList(1007, 1002), left);
    }

    @Test
    public void aSentAnswerKeepsItsDependentQuestionsOpenByTheRulesOfLaterChanges() {
        Context context = RuntimeEnvironment.getApplication();
        List<MessageQuestions> questions = Arrays.asList(
                question("{questionID: 11, questionNumber: 1, questionTitle: 'How?', questionType: 'multipleChoice', questionData: 'Bus--;;--Walk', dependQuestion: 0}"),
                question("{questionID: 12, questionNumber: 2, questionTitle: 'With whom?', questionType: 'freeText', dependQuestion: 1, dependValue: 'Walk'}"),
                question("{questionID: 13, questionNumber: 3, questionTitle: 'When?', questionType: 'freeText', dependQuestion: 1, dependValue: ''}"));
        List<MessageReplies> replies = new ArrayList<>();
        // The reply to question 1 repeats both options joined by the same separator as its
        // questionData.
        JsonArray sent = JsonParser.parseString("[{questionID: 11, replyValue: 'Bus--;;--Walk'}, {questionID: 12, replyValue: 'With a friend'},"
                + " {questionID: 13, replyValue: 'At 8'}]").getAsJsonArray();
        for (int i = 0; i < sent.size(); i++) {
            // Replies go through the same parseObject path as server data rather than being built
            // by hand.
            replies.add(APIHttpClient.parseObject(sent.get(i).getAsJsonObject(), MessageReplies.class));
        }
        QuestionAdapter adapter = new QuestionAdapter(context, new LinearListView(context), questions, replies, false);
        FrameLayout parent = new FrameLayout(context);
        // Positions 1 and 2 are the two dependent questions; position 0, the multiple-choice
        // question itself, is not checked, and the message adds one to match questionNumber.
        for (int position = 1; position < 3; position++) {
            View field = adapter.getView(position, null, parent).findViewById(R.id.textField);
            assertTrue("question " + (position + 1) + " can be changed", field.isEnabled());
        }
    }

    @Test
    public void restoredAnswersKeepTheFirstQuestionsUniqueChoice() {
        Context context = RuntimeEnvironment.getApplication();
        // Both questions share the uniqueIdentifier 'club' with uniqueAnswerChecking set to 1.
        List<MessageQuestions> questions = Arrays.asList(
                question("{questionID: 21, questionNumber: 1, questionTitle: 'First club?', questionType: 'singleChoice', questionData: 'Art--;;--Music', uniqueAnswerChecking: 1, uniqueIdentifier: 'club'}"),
                question("{questionID: 22, questionNumber: 2, questionTitle: 'Second club?', questionType: 'singleChoice', questionData: 'Art--;;--Music', uniqueAnswerChecking: 1, uniqueIdentifier: 'club'}"));
        // No replies are passed, so every answer comes from setAnswers.
        QuestionAdapter adapter = new QuestionAdapter(context, new LinearListView(context), questions, new ArrayList<MessageReplies>(), false);
        // Keys are the question numbers 1 and 2, not the question IDs 21 and 22; the two clubs
        // differ, so both answers must survive the restore.
        HashMap<Integer, String> saved = new HashMap<>();
        saved.put(1, "Art");
        saved.put(2, "Music");
        adapter.setAnswers(saved);
        assertEquals("Art", adapter.getAnswers().get(1));
        assertEquals("Music", adapter.getAnswers().get(2));
    }

    /**
     * Builds a minimal user object of type 3 whose username is 'u' plus the ID, for example u1002.
     */
    private static JsonObject user(int userID) {
        return JsonParser.parseString("{userID: " + userID + ", userTypeID: 3, username: 'u" + userID + "', nameEng: 'N', nameChi: null, nameSChi: null,"
                + " preferredLanguage: 'en', isGuest: 0, userPic: null, apiToken: null}").getAsJsonObject();
    }

    /**
     * Collects one user object per ID, in the order given, into the array that handleJSONArray
     * takes.
     */
    private static JsonArray users(int... userIDs) {
        JsonArray users = new JsonArray();
        for (int userID : userIDs) {
            users.add(user(userID));
        }
        return users;
    }

    /**
     * Parses a question from lenient JSON text through the app's own parseObject, as server data
     * would be.
     */
    private static MessageQuestions question(String json) {
        return APIHttpClient.parseObject(JsonParser.parseString(json).getAsJsonObject(), MessageQuestions.class);
    }
}
