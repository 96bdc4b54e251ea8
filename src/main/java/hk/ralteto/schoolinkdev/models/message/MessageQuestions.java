package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;
import java.util.Map;

/**
 * A question of a flexible-reply message, parsed with Gson from /rest/messageQuestions. The JSON
 * keys are the field names:
 * - questionType: one of the QuestionType names ("singleChoice", "multipleChoice", "freeText",
 *   "dateInput", "timeInput", "textArea"); anything else is treated as free text.
 * - questionData: the choices of a choice question in one string, separated by "--;;--" (the same
 *   separator that joins multiple-choice answers), e.g. "Yes--;;--No".
 * - dependQuestion: the questionNumber this question depends on, 0 for none; dependValue: the
 *   answer of that question that shows this one, empty or null for any answer.
 * - paymentItems: an object from choice text to amount, e.g. {"Lunch box": 25.5}, or absent.
 * - uniqueAnswerChecking: 1 when questions sharing uniqueIdentifier may not share an answer.
 */
public class MessageQuestions implements Serializable {
    /**
     * getQuestionData also uses this as a regex. It holds no regex metacharacters, so it matches
     * literally.
     */
    public static final String DATA_SEPARATOR = "--;;--";

    public enum QuestionType {
        singleChoice, multipleChoice, freeText, dateInput, timeInput, textArea
    }

    public int questionID;

    /**
     * 1-based position of the question in the message.
     */
    public int questionNumber;

    /**
     * HTML.
     */
    public String questionTitle;
    public String questionType;
    public String questionData;
    public int dependQuestion;
    public String dependValue;
    public Map<String, Float> paymentItems;
    public int uniqueAnswerChecking;
    public String uniqueIdentifier;

    public QuestionType getQuestionType() {
        for (QuestionType type : QuestionType.values()) {
            // Case-sensitive match; a null or unknown type falls back to freeText.
            if (type.name().equals(questionType)) {
                return type;
            }
        }
        return QuestionType.freeText;
    }

    /**
     * The choices, e.g. "Yes--;;--No" gives [Yes, No]; none when questionData is empty.
     */
    public String[] getQuestionData() {
        if (questionData == null || questionData.isEmpty()) {
            return new String[0];
        }
        // split drops trailing empty strings, so "Yes--;;--No--;;--" also gives [Yes, No].
        return questionData.split(DATA_SEPARATOR);
    }

    public boolean hasDependency() {
        // Zero or a negative number means no dependency.
        return dependQuestion > 0;
    }

    public int getDependQuestion() {
        return dependQuestion;
    }

    /**
     * Null when any answer of the depended-on question shows this one.
     */
    public String getDependValue() {
        return (dependValue == null || dependValue.isEmpty()) ? null : dependValue;
    }

    public boolean hasPaymentItem(String choice) {
        return paymentItems != null && paymentItems.containsKey(choice);
    }

    public float getPaymentAmount(String choice) {
        // A choice without a payment item costs 0.
        Float amount = paymentItems != null ? paymentItems.get(choice) : null;
        return amount != null ? amount : 0f;
    }

    public boolean isUniqueAnswerChecking() {
        // Only exactly 1 turns the check on.
        return uniqueAnswerChecking == 1;
    }
}
