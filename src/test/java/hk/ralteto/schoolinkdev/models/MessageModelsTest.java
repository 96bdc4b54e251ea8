/*
 * Checks the message models that the reply screens rely on. It covers message types kept in step
 * with the server's list, question parsing into a type, choices and payment amounts, and the
 * show-or-hide rule for questions that depend on another answer, applied by QuestionAdapter. It
 * also covers bookmarks, which are stored per user and merged without repeats. Questions are
 * parsed through APIHttpClient.parseObject, the same way the detail screen parses them.
 */
package hk.ralteto.schoolinkdev.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageModelsTest {

    /** Parsed as FlexibleMessageDetailFragment parses data.messageQuestions[]. */
    private static MessageQuestions question(String text) {
        return APIHttpClient.parseObject(JsonParser.parseString(text).getAsJsonObject(), MessageQuestions.class);
    }

    private static List<Integer> typeIDs() {
        // Message type ids, in the order getAllMessageTypes returns them.
        List<Integer> ids = new ArrayList<>();
        for (MessageTypes type : MessageTypes.getAllMessageTypes()) {
            ids.add(type.messageTypeID);
        }
        return ids;
    }

    private static HashSet<Integer> messageIDs(List<MessageMarked> marks) {
        // A set, so a message marked more than once still counts once.
        HashSet<Integer> ids = new HashSet<>();
        for (MessageMarked mark : marks) {
            ids.add(mark.messageID);
        }
        return ids;
    }

    @Test
    public void messageTypesFollowTheServerListInSortOrder() {
        // Type 1 has sortOrder 1 and comes first. Its 1 and 0 flags read back as true and false.
        MessageTypes.handleJsonArray(JsonParser.parseString("[{messageTypeID: 3, sortOrder: 2, nameEng: 'Notice'},"
                + " {messageTypeID: 1, sortOrder: 1, nameEng: 'Circular', enablePasswordValidation: 1, replyField: 0}]").getAsJsonArray());
        assertEquals(Arrays.asList(1, 3), typeIDs());
        assertTrue(MessageTypes.findMessageType(1).enablePasswordValidation);
        assertFalse(MessageTypes.findMessageType(1).replyField);

        // The new list replaces the old one: type 3 gets its new name and type 1 is removed.
        MessageTypes.handleJsonArray(JsonParser.parseString("[{messageTypeID: 3, nameEng: 'Notices'}]").getAsJsonArray());
        assertEquals(Arrays.asList(3), typeIDs());
        assertEquals("Notices", MessageTypes.findMessageType(3).getName());
        assertNull(MessageTypes.findMessageType(1));
    }

    @Test
    public void questionTypesChoicesAndPaymentsReadAsTheReplyScreenUsesThem() {
        // Choices in questionData are split on "--;;--". paymentItems maps a choice text to its
        // price, and a choice without a price costs nothing.
        MessageQuestions lunch = question("{questionID: 7002, questionNumber: 2, questionType: 'multipleChoice',"
                + " questionData: 'Lunch box--;;--Fruit--;;--Drink', paymentItems: {'Lunch box': 25.5, 'Fruit': 8}}");
        MessageQuestions rating = question("{questionID: 7009, questionNumber: 3, questionType: 'rating', questionData: ''}");

        assertEquals(MessageQuestions.QuestionType.multipleChoice, lunch.getQuestionType());
        assertArrayEquals(new String[]{"Lunch box", "Fruit", "Drink"}, lunch.getQuestionData());
        assertTrue(lunch.hasPaymentItem("Lunch box"));
        assertEquals(25.5f, lunch.getPaymentAmount("Lunch box"), 0f);
        assertFalse(lunch.hasPaymentItem("Drink"));
        // A choice missing from paymentItems gives 0 rather than an error.
        assertEquals(0f, lunch.getPaymentAmount("Drink"), 0f);
        // An unknown type is answered as free text, with no choices and no payments
        assertEquals(MessageQuestions.QuestionType.freeText, rating.getQuestionType());
        // An empty questionData gives no choices at all, not one empty choice.
        assertEquals(0, rating.getQuestionData().length);
        assertFalse(rating.hasPaymentItem(""));
    }

    @Test
    public void dependentQuestionsShowOnlyForTheAnswerTheyDependOn() {
        Context context = RuntimeEnvironment.getApplication();
        List<MessageQuestions> questions = Arrays.asList(
                question("{questionID: 1, questionNumber: 1, questionType: 'singleChoice', questionData: 'Yes--;;--No', dependQuestion: 0}"),
                question("{questionID: 2, questionNumber: 2, questionType: 'freeText', dependQuestion: 1, dependValue: 'Yes'}"),
                question("{questionID: 3, questionNumber: 3, questionType: 'freeText', dependQuestion: 1, dependValue: ''}"),
                question("{questionID: 4, questionNumber: 4, questionType: 'multipleChoice', questionData: 'Bus--;;--Walk', dependQuestion: 0}"),
                question("{questionID: 5, questionNumber: 5, questionType: 'freeText', dependQuestion: 4, dependValue: 'Walk'}"));
        // The adapter starts with no earlier replies.
        QuestionAdapter adapter = new QuestionAdapter(context, new LinearListView(context), questions, new ArrayList<MessageReplies>(), false);
        // The map is keyed by questionID. The test reads the same map after each setAnswer, so the
        // adapter updates it in place.
        Map<Integer, String> answers = adapter.getAnswers();
        // "NA" marks a hidden question: question 2 needs the answer "Yes", and nothing has been
        // answered yet.
        assertEquals("NA", answers.get(2));

        adapter.setAnswer(questions.get(0), "Yes");
        assertEquals("", answers.get(2));
        // Question 3's dependValue is empty, so any answer to question 1 shows it, with an empty
        // answer.
        assertEquals("", answers.get(3));

        adapter.setAnswer(questions.get(0), "No");
        // Changing the answer to "No" hides question 2 again and resets it to "NA".
        assertEquals("NA", answers.get(2));
        // No dependValue: shown for any answer
        assertEquals("", answers.get(3));

        // One chosen option of a multiple-choice question is enough
        adapter.setAnswer(questions.get(3), "Bus--;;--Walk");
        assertEquals("", answers.get(5));
    }

    @Test
    public void bookmarksArePerUserAndTheMergedListHasEachMessageOnce() {
        // Message 100 is marked for users 5 and 7 under 3, message 101 for user 7 under 3, and
        // message 102 for user 5 under 4.
        MessageMarked.saveMarked(100, 3, 5);
        MessageMarked.saveMarked(100, 3, 7);
        MessageMarked.saveMarked(101, 3, 7);
        MessageMarked.saveMarked(102, 4, 5);

        assertEquals(1, MessageMarked.getMessageMarked(100, 5).size());
        // Message 101 was marked only for user 7.
        assertTrue(MessageMarked.getMessageMarked(101, 5).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(100)), messageIDs(MessageMarked.getAllMessageMarked(3, 5)));
        // The user list is comma-separated. Message 100 is marked for both users but appears once.
        // Message 102 is under 4, so it is left out.
        List<MessageMarked> merged = MessageMarked.getAllListDisplayMessageMarked(3, "5,7");
        assertEquals(2, merged.size());
        assertEquals(new HashSet<>(Arrays.asList(100, 101)), messageIDs(merged));

        // BaseMessageDetailFragment's toggle removes the bookmark
        MessageMarked.getMessageMarked(100, 5).get(0).delete();
        assertTrue(MessageMarked.getMessageMarked(100, 5).isEmpty());
        assertTrue(MessageMarked.getAllMessageMarked(3, 5).isEmpty());
    }
}
