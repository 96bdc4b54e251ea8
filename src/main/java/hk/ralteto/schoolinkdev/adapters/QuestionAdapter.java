package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.ui.BadgeView;
import hk.ralteto.schoolinkdev.ui.MultipleChoiceListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Builds the rows of a questionnaire from MessageQuestions and keeps the user's answers, keyed by
 * question number, in the answers map. The constructor seeds answers and enabled states from
 * earlier replies, and getView builds a fresh widget for each question type from that state. Radio
 * clicks and multiple-choice changes go through setAnswer, which clears duplicate choices among
 * questions sharing a uniqueIdentifier, enables or hides questions whose dependency changed, and
 * calls notifyDataSetChanged so every row is rebuilt. Free-text edits write into answers directly.
 * Question number n is expected at list index n-1.
 */
public class QuestionAdapter extends BaseAdapter implements RadioGroup.OnCheckedChangeListener, MultipleChoiceListView.MultipleChoiceListener, View.OnClickListener {

    private Context context;
    private LinearListView listView;
    private LayoutInflater inflater;

    private List<MessageQuestions> questions;
    /**
     * Maps question number to questionID, for getQuestionId.
     */
    private HashMap<Integer,Integer> questionIds;
    /**
     * Earlier replies keyed by questionID, used while the constructor seeds answers.
     */
    private HashMap<Integer,MessageReplies> repliesById;
    /**
     * Whether each question number's widgets are enabled: false for hidden dependents, otherwise
     * the list view's enabled state when last computed.
     */
    private HashMap<Integer,Boolean> enabledMap = new HashMap<>();
    /**
     * Answer text per question number: empty when unanswered, NA while a dependent question is
     * hidden, and for multiple choice the chosen options joined with --;;--.
     */
    private HashMap<Integer,String> answers = new HashMap<>();
    /**
     * Options already taken by other questions with the same uniqueIdentifier; getView disables
     * those radio buttons.
     */
    private HashMap<Integer,ArrayList<String>> selectedOptions = new HashMap<>();
    private boolean showPayments;

    public QuestionAdapter(Context context, LinearListView listView, List<MessageQuestions> questions, List<MessageReplies> replies, boolean showPayments) {
        this.context = context;
        this.listView = listView;
        inflater = LayoutInflater.from(context);
        this.questions = questions;

        questionIds = new HashMap<>();

        repliesById = new HashMap<>();
        // Replies are indexed first so the question loop can find them by questionID; a second
        // reply for the same question replaces the first.
        for(MessageReplies reply : replies){
            repliesById.put(reply.questionID, reply);
        }
        // Each question gets one answers entry and one enabledMap entry here, which getView and
        // setAnswer read for every question number.
        for(MessageQuestions question : questions){
            questionIds.put(question.questionNumber, question.questionID);
            if(repliesById.containsKey(question.questionID)) {
                answers.put(question.questionNumber, repliesById.get(question.questionID).replyValue);
                if(question.hasDependency()){
                    int dependQuestion = question.getDependQuestion();
                    // The depended-on question must come earlier in the list, since its enabledMap
                    // entry is read here before later questions are processed.
                    if(enabledMap.get(dependQuestion)){
                        String dependAnswer = answers.get(dependQuestion);
                        // A stored null answer for the depended-on question throws here.
                        // The rule of setAnswer: any answer without a dependValue, one chosen option of a multiple choice
                        if(question.getDependValue() == null || Arrays.asList(dependAnswer.split("--;;--")).contains(question.getDependValue())){
                            enabledMap.put(question.questionNumber, isEditable());
                        }
                        else{
                            enabledMap.put(question.questionNumber, false);
                        }
                    }
                    else{
                        enabledMap.put(question.questionNumber, false);
                    }
                }
                else{
                    enabledMap.put(question.questionNumber, isEditable());
                }
            }
            else if(question.hasDependency()){
                enabledMap.put(question.questionNumber, false);
                answers.put(question.questionNumber, "NA");
            }
            else{
                enabledMap.put(question.questionNumber, isEditable());
                answers.put(question.questionNumber, "");
            }
            selectedOptions.put(question.questionNumber, new ArrayList<String>());
        }
        this.showPayments = showPayments;
    }

    /**
     * Takes a 1-based position: 1 returns the first question.
     */
    public MessageQuestions getQuestionAt(int position){
        return (MessageQuestions) this.getItem(position - 1);
    }

    public int getQuestionId(int questionNumber){
        // The number must belong to one of the questions given to the constructor.
        return questionIds.get(questionNumber);
    }

    /**
     * Returns the live map, so the caller sees later edits and its own changes reach the adapter.
     */
    public HashMap<Integer, String> getAnswers() {
        return answers;
    }

    /**
     * Read at each call, so enabled states follow the list view's state at the moment they are
     * computed.
     */
    public boolean isEditable(){
        return listView.isEnabled();
    }

    public View inflateQuestionView(MessageQuestions.QuestionType type, ViewGroup parent){
        // dateInput and timeInput share the free-text layout, and any other type falls back to it
        // too.
        switch(type){
            case singleChoice:
                return inflater.inflate(R.layout.view_question_single_choice, parent, false);
            case multipleChoice:
                return inflater.inflate(R.layout.view_question_multiple_choice, parent, false);
            case freeText:
            case dateInput:
            case timeInput:
                return inflater.inflate(R.layout.view_question_freetext, parent, false);
            case textArea:
                return inflater.inflate(R.layout.view_question_textarea, parent, false);
            default:
                return inflater.inflate(R.layout.view_question_freetext, parent, false);
        }
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return this.questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageQuestions question = (MessageQuestions) getItem(position);
        MessageQuestions.QuestionType type = question.getQuestionType();
        // A new row is inflated on every call instead of reusing convertView, so radio buttons
        // added below never pile up in a reused group.
        convertView = inflateQuestionView(type, parent);

        TextView tv = (TextView) convertView.findViewById(R.id.questionTitle);

        // Heading tags become strong: <h3>Fees</h3> turns into <strong>Fees</strong>, since the
        // pattern matches h3> in both the opening and the closing tag.
        String html = question.questionTitle.replaceAll("h[1-6]>","strong>");

        //For versions >= Android Nougat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            tv.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY, null, new TitleTagHandler()));
        }
        else{
            tv.setText(Html.fromHtml(html,null, new TitleTagHandler()));
        }

        // Disabled questions, hidden dependents included, get a grey title.
        if(enabledMap.get(question.questionNumber)){
            tv.setTextColor(Color.BLACK);
        }
        else{
            tv.setTextColor(Color.GRAY);
        }

        RadioGroup rg;
        MultipleChoiceListView mclv;
        EditText et;
        switch(type){
            case singleChoice:
                rg = (RadioGroup) convertView.findViewById(R.id.singleSelect);
                rg.setTag(question);
                // No checked-change listener is kept, so rg.check below does not call setAnswer;
                // user choices arrive through onClick.
                rg.setOnCheckedChangeListener(null);
                AppCompatRadioButton rb;
                String[] options = question.getQuestionData();

                ArrayList<String> selections = selectedOptions.get(question.questionNumber);

                for(int i=0; i<options.length; i++){
                    rb = new AppCompatRadioButton(context);
                    rb.setText(options[i]);
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    rb.setLayoutParams(params);
                    rb.setOnClickListener(this);
                    rg.addView(rb);
                }
                for (int i = 0; i < rg.getChildCount(); i++) {
                    rb = (AppCompatRadioButton)rg.getChildAt(i);
                    rb.setEnabled(enabledMap.get(question.questionNumber));
                    // The button whose text equals the stored answer is checked; an empty or NA
                    // answer matches none unless an option has that text.
                    if(rb.getText().toString().equals(this.answers.get(question.questionNumber))){
                        rg.check(rb.getId());
                    }
                    // Options taken by another question in the same uniqueIdentifier group stay
                    // disabled even when this question is enabled.
                    if(selections.contains(rb.getText().toString())){
                        rb.setEnabled(false);
                    }
                    // A badge with the option's payment amount is attached when payments are shown
                    // and the option has a payment item.
                    if(showPayments && question.hasPaymentItem(rb.getText().toString())){
                        float amount = question.getPaymentAmount(rb.getText().toString());
                        BadgeView badgeView = BadgeView.attachTo(this.context, rb);
                        badgeView.setPaymentAmount(amount);
                        badgeView.show();
                    }
                }
                rg.setEnabled(enabledMap.get(question.questionNumber));
                break;

            case multipleChoice:
                mclv = convertView.findViewById(R.id.multipleChoiceListView);
                mclv.setQuestion(question);//SET MessageQuestion to MultipleChoice MC
                mclv.setEnablePayment(showPayments);
                mclv.reset();
                // The stored answer is split on --;;--, so A--;;--C restores options A and C; an
                // empty answer gives one empty string.
                String[] answerArr = this.answers.get(question.questionNumber).split("--;;--");
                List<String> answerList = Arrays.asList(answerArr);

                List<String> choices = Arrays.asList(question.getQuestionData());
                // The listener is removed while setChoices restores the saved answers and added
                // back after, so restoring cannot reach setAnswer.
                mclv.setMultipleChoiceListener(null);
                mclv.setTag(question);
                mclv.setEnabled(enabledMap.get(question.questionNumber));
                mclv.setChoices(choices, answerList);
                mclv.setMultipleChoiceListener(this);
                break;

            case textArea:
            case freeText:
            case dateInput:
            case timeInput:
                et = (EditText) convertView.findViewById(R.id.textField);
                et.setTag(question);
                et.setText(this.answers.get(question.questionNumber));
                et.setEnabled(enabledMap.get(question.questionNumber));
                // Each rebuilt field gets its own watcher; typing updates answers only, with no
                // uniqueness or dependency pass and no refresh.
                et.addTextChangedListener(new QuestionTextWatcher(et));
                break;
        }

        return convertView;
    }

    @Override
    public void onSelectionChanged(MultipleChoiceListView multipleChoiceListView, List<String> strings) {
        MessageQuestions question = (MessageQuestions) multipleChoiceListView.getTag();
        // Options are joined with --;;--, the separator getView and the dependency checks split
        // on; no options gives an empty string.
        this.setAnswer(question, TextUtils.join("--;;--", strings));
    }

    public class QuestionTextWatcher implements TextWatcher {
        private EditText editText;

        public QuestionTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            MessageQuestions question = (MessageQuestions) this.editText.getTag();
            answers.put(question.questionNumber, s.toString());
        }
    }

    public void setAnswer(MessageQuestions selectedQuestion, String value){
        //Unique answer passing on
        if(selectedQuestion.isUniqueAnswerChecking()) {
            String previousValue = answers.get(selectedQuestion.questionNumber);
            // Choosing the value a unique-answer question already holds clears it: holding A and
            // clicking A sets the answer to empty.
            if (previousValue.equals(value) && !previousValue.equals("")) {
                value = "";
            }
            if (value != null) {
                // For each other question in the same uniqueIdentifier group, a question holding
                // the same value loses it, and its taken list swaps previousValue for value.
                // Example: Q1 and Q2 share a group and Q1 moves from A to B, so Q2's list drops A
                // and gains B, freeing A and disabling B there.
                for (int i = 0; i < getCount(); i++) {
                    MessageQuestions question = (MessageQuestions) getItem(i);
                    if (question.questionNumber != selectedQuestion.questionNumber && question.isUniqueAnswerChecking()) {
                        if (selectedQuestion.uniqueIdentifier.equals(question.uniqueIdentifier)) {
                            if (value.equals(answers.get(question.questionNumber))) {
                                answers.put(question.questionNumber, "");
                            }
                            ArrayList<String> list = selectedOptions.get(question.questionNumber);
                            list.remove(previousValue);
                            if(!list.contains(value))
                                list.add(value);
                        }
                    }
                }
            }
        }
        // Stored before the dependency pass, which reads it back when a later question depends on
        // this one.
        answers.put(selectedQuestion.questionNumber, value);
        if(selectedQuestion.getQuestionType() == MessageQuestions.QuestionType.singleChoice || selectedQuestion.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
            //Dependency hiding
            for (int i = selectedQuestion.questionNumber; i < getCount(); i++) {
                MessageQuestions q = (MessageQuestions) getItem(i);
                if(q.hasDependency()) {
                    // Question number n is looked up at index n-1.
                    MessageQuestions dependQuestion = questions.get(q.getDependQuestion()-1);
                    boolean show = enabledMap.get(q.getDependQuestion());
                    if(show) {
                        String prevVal = answers.get(q.getDependQuestion());
                        String requiredVal = q.getDependValue();
                        if (requiredVal == null) {
                            show &= true;
                        } else {
                            // A multiple-choice answer meets the condition when any of its --;;--
                            // parts equals the required value; other types need an exact match.
                            if (dependQuestion.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
                                String[] prevValArr = prevVal.split("--;;--");
                                List<String> prevValList = Arrays.asList(prevValArr);
                                show &= prevValList.contains(requiredVal);
                            } else {
                                show &= (prevVal.equals(requiredVal));
                            }
                        }
                    }
                    if(show) {
                        // show
                        enabledMap.put(q.questionNumber, isEditable());
                        // A re-shown question still holding NA is reset to empty; any other answer
                        // is kept.
                        if(answers.get(q.questionNumber).equals("NA"))
                            answers.put(q.questionNumber, "");
                    }
                    else {
                        // Hide
                        enabledMap.put(q.questionNumber,false);
                        // Hiding replaces whatever was answered with NA.
                        answers.put(q.questionNumber, "NA");
                    }
                }
            }
        }

        // Every row is rebuilt, so titles, enabled states and taken options reflect the changes.
        notifyDataSetChanged();
    }

    /**
     * Replaces the map without copying, then runs setAnswer on the first question so uniqueness
     * and dependencies are applied to the new answers; its answer is blanked first, so setAnswer
     * does not take it as chosen again and clear it. Throws on an empty question list.
     */
    public void setAnswers(HashMap<Integer, String> answers) {
        this.answers = answers;
        MessageQuestions question = questions.get(0);
        // put returns the incoming answer for the first question, which is then passed to
        // setAnswer as its value.
        this.setAnswer(question, this.answers.put(question.questionNumber, ""));
    }

    @Override
    @Deprecated
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // getView sets each group's checked-change listener to null, so rows it builds do not
        // reach this handler.
        this.setAnswer((MessageQuestions) group.getTag(), ((AppCompatRadioButton) group.findViewById(checkedId)).getText().toString());
    }

    @Override
    public void onClick(View v){
        RadioButton rb = (AppCompatRadioButton) v;
        ViewParent parent = v.getParent();
        RadioGroup rg;
        // When the button sits inside a FrameLayout, its RadioGroup is one level further up.
        if(parent instanceof FrameLayout){
            rg = (RadioGroup) v.getParent().getParent();
        }
        else{
            rg = (RadioGroup) v.getParent();
        }
        this.setAnswer((MessageQuestions) rg.getTag(), rb.getText().toString());
    }

    /**
     * Handles tags that Html.fromHtml passes to it. Opening ul or ol pushes the tag and restarts
     * numbering at 1; closing pops it and resets to 0. Each opening li appends a newline and
     * indent, then 1., 2. and so on under ol, or a bullet under ul. A strong tag, if passed here,
     * adds a line break on opening and on closing.
     */
    private static class TitleTagHandler implements Html.TagHandler{

        private ArrayList<String> tagStack;
        private int listItemIndex;

        TitleTagHandler() {
            super();
            tagStack = new ArrayList<>();
            listItemIndex = 0;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equals("strong"))
                output.append("\n");
            if (tag.equals("ul") || tag.equals("ol")) {
                if (opening) {
                    tagStack.add(tag);
                    listItemIndex = 1;
                } else {
                    tagStack.remove(tagStack.size() - 1);
                    listItemIndex = 0;
                }
            }
            if (tag.equals("li") && opening) {
                String parentTag = tagStack.get(tagStack.size() - 1);
                if (parentTag.equals("ol")) {
                    output.append("\n\t\t" + listItemIndex + ". ");
                    listItemIndex += 1;
                } else
                    output.append("\n\t\t" + "\u2022");
            }
        }
    }
}
