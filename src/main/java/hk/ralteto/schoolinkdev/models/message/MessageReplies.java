package hk.ralteto.schoolinkdev.models.message;

/**
 * A stored answer to a flexible-reply question, parsed with Gson from /rest/messageReplies.
 * Multiple-choice answers are joined with "--;;--".
 */
public class MessageReplies {
    public int questionID;
    /**
     * For a multiple-choice question, split this with MessageQuestions.DATA_SEPARATOR.
     */
    public String replyValue;
}
