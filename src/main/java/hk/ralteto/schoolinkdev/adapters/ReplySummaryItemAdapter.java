/*
 * Lists the display strings of one answered question, one row each. When payment display is on,
 * each row whose value the question prices gets a badge with that amount. The question supplies
 * both the check (hasPaymentItem) and the amount (getPaymentAmount) for each value.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.ui.BadgeView;

public class ReplySummaryItemAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private MessageQuestions question;
	private String[] values;
	private boolean showPayment;

	public ReplySummaryItemAdapter(Context context, MessageQuestions question, String[] values, boolean showPayment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.question = question;
		this.values = values;
		this.showPayment = showPayment;
	}

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int i) {
		return values[i];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		String value = (String) getItem(i);
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_reply_summary_item, viewGroup, false);
			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.textView);
			// The badge is attached once, when the row is inflated, and then travels with the
			// recycled row.
			holder.badge = BadgeView.attachTo(context, holder.text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.text.setText(value);
		if (showPayment) {
			if (question.hasPaymentItem(value)) {
				float amount = question.getPaymentAmount(value);
				holder.badge.setPaymentAmount(amount);
				holder.badge.show();
			} else {
				// A recycled row may still carry an earlier badge, so the amount and visibility
				// are reset for values without a price.
				holder.badge.setPaymentAmount(0);
				holder.badge.hide();
			}
		}
		return view;
	}

	static class ViewHolder {
		TextView text;
		BadgeView badge;
	}
}
