/*
 * Lists every locally stored contact record and opens its detail screen on tap. onResume reloads
 * the records, registers a receiver for the push action and creates the adapter on the first
 * resume. onPause unregisters the receiver, so broadcast refreshes happen only while the screen is
 * resumed. The adapter reads the records field on every call, so replacing that list and notifying
 * is enough to redraw. Each row shows the related user, a content preview, the last update time
 * and a badge marking the record as submitted (unread) or notified (read).
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class ContactRecordsListFragment extends BaseListFragment {
    public RecordsAdapter adapter;
    /**
     * Replaced on each reload; row positions index straight into it.
     */
    public List<ContactRecords> records;
    /**
     * Reloads when a broadcast with the push action arrives; the action is checked here as well as
     * by the filter used at registration.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.selnonor.push.action")) {
                ContactRecordsListFragment.this.reloadRecords();
            }
        }
    };

    /**
     * Swaps in a fresh list from storage and redraws. The adapter picks up the new list because it
     * reads the field on each call.
     */
    public void reloadRecords() {
        this.records = ContactRecords.getAllRecords();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.contact_records_history_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_list, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position maps directly into the records list, since getItem and getItemId only echo the
        // index.
        ContactRecords current = this.records.get(position);
        Fragment detailFrag = new ContactRecordsDetailFragment();
        Bundle bundle = new Bundle();
        // The detail screen reads this key back with getInt to find the record.
        bundle.putInt("recordID", current.recordID);
        detailFrag.setArguments(bundle);
        pushFragment(detailFrag);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so each pause undoes that resume's
        // registration.
        getActivity().unregisterReceiver(this.refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(this.refreshReceiver, new IntentFilter("hk.selnonor.push.action"));
        // Records are loaded before the adapter is created so that its first getCount sees them.
        this.records = ContactRecords.getAllRecords();
        // The first resume creates and attaches the adapter; later resumes keep it and only
        // redraw.
        if (this.adapter == null) {
            this.adapter = new RecordsAdapter();
            setListAdapter(this.adapter);
            return;
        }
        this.adapter.notifyDataSetChanged();
    }

    public class RecordsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ContactRecordsListFragment.this.records.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the position, not the record; the records list is read directly wherever a
            // record is needed.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return (long) index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row gets a holder with its views and a badge attached to the badge area; a
            // recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = ContactRecordsListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_contact_records, parent, false);
                viewHolder = new ViewHolder();
                TextView relatedUserView = (TextView) convertView.findViewById(R.id.relatedUserName);
                TextView contentView = (TextView) convertView.findViewById(R.id.content);
                TextView lastUpdateView = (TextView) convertView.findViewById(R.id.lastUpdateTime);
                viewHolder.badgeAreaView = convertView.findViewById(R.id.badgeArea);
                viewHolder.badgeView = new BadgeView(ContactRecordsListFragment.this.application, viewHolder.badgeAreaView);
                viewHolder.relatedUserView = relatedUserView;
                viewHolder.contentView = contentView;
                viewHolder.lastUpdateView = lastUpdateView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ContactRecords current = ContactRecordsListFragment.this.records.get(position);
            String previewContent = current.content;
            // Content longer than 20 characters is cut to its first 20 plus "...", so a
            // 25-character text becomes 23 characters, while one of exactly 20 is left whole.
            if (previewContent.length() > 20) {
                previewContent = previewContent.substring(0, 20) + "...";
            }
            viewHolder.relatedUserView.setText(current.relatedUser);
            viewHolder.contentView.setText(previewContent);
            StringBuilder lastUpdate = new StringBuilder();
            lastUpdate.append(ContactRecordsListFragment.this.getString(R.string.general_last_update));
            lastUpdate.append(" ");
            lastUpdate.append(current.lastUpdateTime);
            viewHolder.lastUpdateView.setText(lastUpdate.toString());
            // Both branches set the position, colours, text and visibility, so a recycled row
            // never keeps the other state's badge.
            if (!current.isRead()) {
                // right edge, vertically centred; red badge
                viewHolder.badgeView.setGravity(21);
                viewHolder.badgeView.setBadgeBackgroundColor(Color.RED);
                viewHolder.badgeView.setTextColor(Color.WHITE);
                viewHolder.badgeView.setText(ContactRecordsListFragment.this.getString(R.string.contact_records_submitted));
                viewHolder.badgeView.show();
            } else {
                // Read records use the named position constant where the unread branch uses the
                // gravity value.
                viewHolder.badgeView.setBadgePosition(BadgeView.POSITION_CENTER_VERTICAL_RIGHT);
                viewHolder.badgeView.setBadgeBackgroundColor(Color.parseColor("#228B22"));
                viewHolder.badgeView.setTextColor(Color.WHITE);
                viewHolder.badgeView.setText(ContactRecordsListFragment.this.getString(R.string.contact_records_notified));
                viewHolder.badgeView.show();
            }
            return convertView;
        }
    }

    /**
     * Cached on the row view's tag so that findViewById and badge creation run once per inflated
     * row.
     */
    static class ViewHolder {
        BadgeView badgeView;
        View badgeAreaView;
        TextView contentView;
        TextView lastUpdateView;
        TextView relatedUserView;

        ViewHolder() {
        }
    }
}
