/*
 * Renders one summary row per question, pairing each question's HTML title with the stored answer.
 * getView finds the answer by question ID in the reply JSON array. It turns that answer into
 * display strings according to the question type and hands them to a nested
 * ReplySummaryItemAdapter inside the row's non-scrolling list. A missing answer and the value "NA"
 * both show the placeholder "----". Titles pass through Html.fromHtml after heading tags are
 * renamed, with TitleTagHandler adding list markers for the tags it receives.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.ui.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class ReplySummaryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<MessageQuestions> questions;
	private JsonArray replyValues;
	private boolean showPayment;

	public ReplySummaryAdapter(Context context, List<MessageQuestions> questions, JsonArray replyValues, boolean showPayment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.questions = questions;
		this.replyValues = replyValues;
		this.showPayment = showPayment;
	}

	/**
	 * Linear scan that returns the first entry whose questionID matches; entries without
	 * questionID are skipped, and null means no answer was recorded. For example, with
	 * [{questionID:3, replyValue:"Yes"}] a lookup of 3 gives "Yes" and a lookup of 4 gives null.
	 */
	private String findReplyValue(int questionID) {
		for (int i = 0; i < replyValues.size(); i ++) {
			JsonObject replyItem = replyValues.get(i).getAsJsonObject();
			if (replyItem.has("questionID") &&
					replyItem.get("questionID").getAsInt() == questionID) {
				return replyItem.get("replyValue").getAsString();
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int i) {
		return questions.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		MessageQuestions question = (MessageQuestions) getItem(i);
		MessageQuestions.QuestionType type = question.getQuestionType();
		ViewHolder holder;
		// Row views are recycled, so the holder caches the title view and the nested list, and
		// every bound field is set again below.
		if (view == null) {
			view = inflater.inflate(R.layout.view_reply_question_summary, viewGroup, false);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.questionTitle);
			holder.replyList = (NoScrollListView) view.findViewById(R.id.replyValueListView);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Handle Html <h1> ~ <h6> tags
		String title = question.questionTitle.replaceAll("h[1-6]>", "strong>");
		// The pattern matches the end of both opening and closing tags, so "<h2>Fee</h2>" becomes
		// "<strong>Fee</strong>". The fromHtml overload taking FROM_HTML_MODE_LEGACY exists only
		// from Android N; older releases use the three-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			holder.title.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY, null, new TitleTagHandler()));
		} else {
			holder.title.setText(Html.fromHtml(title, null, new TitleTagHandler()));
		}

		String replyValue = findReplyValue(question.questionID);
		if (replyValue != null) {
			// "NA" is handled like a missing answer and shown as the placeholder.
			if (replyValue.equals("NA")) {
				holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, new String[] { "----" }, showPayment));
			} else {
				switch (type) {
					case singleChoice:
					case dateInput:
					case timeInput:
					case freeText:
					case textArea:
						holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, new String[] { replyValue }, showPayment));
						break;
					case multipleChoice:
						// Several answers are stored in one string joined by "--;;--", so
						// "A--;;--C" yields the two rows "A" and "C".
						String[] multiValue = replyValue.split("--;;--");
						holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, multiValue, showPayment));
						break;
				}
			}
		} else {
			holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, new String[] { "----" }, showPayment));
		}
		return view;
	}

	static class ViewHolder {
		TextView title;
		NoScrollListView replyList;
	}

	/**
	 * Keeps a stack of open ul/ol tags so each li knows which marker to write, and listCounter
	 * numbers the items of the innermost ordered list from 1: three items under ol get "1. ", "2.
	 * " and "3. ". A new handler is made for each fromHtml call, so this state never carries over
	 * between titles.
	 */
	private static class TitleTagHandler implements Html.TagHandler {
		private ArrayList<String> listTypes = new ArrayList<>();
		private int listCounter = 0;

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equals("strong")) {
				output.append("\n");
			}

			if (tag.equals("ul") || tag.equals("ol")) {
				if (opening) {
					listTypes.add(tag);
					listCounter = 1;
				} else {
					listTypes.remove(listTypes.size() - 1);
					listCounter = 0;
				}
			}

			if (tag.equals("li") && opening) {
				if (listTypes.get(listTypes.size() - 1).equals("ol")) {
					output.append("\n\t\t" + listCounter + ". ");
					listCounter ++;
				} else {
					output.append("\n\t\t•");
				}
			}
		}
	}
}
