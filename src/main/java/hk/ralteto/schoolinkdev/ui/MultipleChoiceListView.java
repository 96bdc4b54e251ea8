/*
 * setChoices builds one check box per choice and keeps them in checkBoxes. Every check change then
 * reads all the boxes and hands the texts of the checked ones to the listener. setQuestion and
 * setEnablePayment only matter when called before setChoices, because badges are decided while the
 * boxes are built. setEnabled reaches the boxes built so far, and new boxes copy the view's
 * enabled state.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import hk.ralteto.schoolinkdev.models.message.MessageQuestions;

import java.util.ArrayList;
import java.util.List;

/**
 * The check boxes of a multiple-choice question, one per choice, stacked vertically. Each change
 * reports the checked choices, in choice order, to the listener. With payments enabled, a choice
 * that has a payment item shows its amount in a badge.
 */
public class MultipleChoiceListView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public interface MultipleChoiceListener {
        void onSelectionChanged(MultipleChoiceListView multipleChoiceListView, List<String> selected);
    }

    private MessageQuestions question;
    private boolean enablePayment;
    private MultipleChoiceListener listener;
    /**
     * Kept in the same order as the child views; reset clears both together, so the reported
     * selection never includes removed boxes.
     */
    private List<AppCompatCheckBox> checkBoxes = new ArrayList<>();

    public MultipleChoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setQuestion(MessageQuestions question) {
        this.question = question;
    }

    public void setEnablePayment(boolean enablePayment) {
        this.enablePayment = enablePayment;
    }

    public void setMultipleChoiceListener(MultipleChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the check boxes.
     */
    public void reset() {
        removeAllViews();
        checkBoxes.clear();
    }

    /**
     * Adds a check box per choice, checked when the choice is in selected.
     */
    public void setChoices(List<String> choices, List<String> selected) {
        // Clearing first makes a second call replace the boxes instead of appending to them.
        reset();
        for (String choice : choices) {
            AppCompatCheckBox checkBox = new AppCompatCheckBox(getContext());
            checkBox.setText(choice);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // The box is checked before this view becomes its listener, so restoring the given
            // selection fires no callback.
            checkBox.setChecked(selected.contains(choice));
            checkBox.setEnabled(isEnabled());
            checkBox.setOnCheckedChangeListener(this);
            addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            checkBoxes.add(checkBox);
            // Without a question, or with payments off, no badge is shown; the amount is looked up
            // by the choice's text.
            if (enablePayment && question != null && question.hasPaymentItem(choice)) {
                BadgeView badge = BadgeView.attachTo(getContext(), checkBox);
                badge.setPaymentAmount(question.getPaymentAmount(choice));
                badge.show();
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (AppCompatCheckBox checkBox : checkBoxes) {
            checkBox.setEnabled(enabled);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without a listener the change is dropped, since the boxes themselves are the only record
        // of the selection.
        if (listener == null) {
            return;
        }
        // Built from the box texts, so a choice text listed twice appears twice when both boxes
        // are checked, e.g. ["A", "A"].
        List<String> checked = new ArrayList<>();
        for (AppCompatCheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                checked.add(checkBox.getText().toString());
            }
        }
        listener.onSelectionChanged(this, checked);
    }
}
