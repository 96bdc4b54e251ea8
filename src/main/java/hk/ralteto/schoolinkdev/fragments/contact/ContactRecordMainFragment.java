/*
 * Presents a short menu that leads to the contact-record form and history screens, with a badge
 * counting unread records on the history row. onActivityCreated fills menuItems, adding the create
 * entry only when the default user may create records, and binds RecordsAdapter. onItemClick
 * matches the tapped label to choose which fragment to push. onResume shows the locally stored
 * unread count at once, then posts the user's ID to the records endpoint, stores any returned
 * records and recounts on the UI thread. unreadCount and menuItems are shared with the adapter,
 * which reads both each time a row is bound.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CustomListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ContactRecordMainFragment extends BaseCommonListFragment {
    private RecordsAdapter adapter;
    private ArrayList<String> menuItems;
    /**
     * Number of unread records, last set by refreshUnreadCount; the badge appears only while it is
     * above zero.
     */
    private int unreadCount = 0;

    public ContactRecordMainFragment() {
    }

    /**
     * Recounts unread records from local storage and redraws the rows so the badge follows. It
     * needs the adapter, so it can only work after onActivityCreated has built it; onResume runs
     * after that in the fragment lifecycle.
     */
    public void refreshUnreadCount() {
        this.unreadCount = ContactRecords.countUnreadRecords();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUser user = AppUser.getDefaultUser();
        this.menuItems = new ArrayList<>();
        // When allowed, the create entry is listed first, so history sits at index 1; otherwise
        // history is the only entry, at index 0.
        if (user.canCreateContactRecord()) {
            this.menuItems.add(getString(R.string.contact_records_create_title));
        }
        this.menuItems.add(getString(R.string.contact_records_history_title));
        this.adapter = new RecordsAdapter(getActivity(), this.menuItems);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Labels are compared rather than positions because the history entry's position depends
        // on whether the create entry was added.
        String text = this.menuItems.get(position);
        if (text.equals(getString(R.string.contact_records_create_title))) {
            pushFragment(new ContactRecordsFormFragment());
        } else if (text.equals(getString(R.string.contact_records_history_title))) {
            pushFragment(new ContactRecordsListFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_contact);
        // Shows the count from records already stored before the network reply arrives.
        refreshUnreadCount();
        AppUser user = AppUser.getDefaultUser();
        Map<String, String> params = new WeakHashMap();
        params.put("userID", Integer.toString(user.userID));
        APIHttpClient.post("/api/contactGetRecords", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onException(int code, Exception exception) {
            }

            @Override
            public void onGetData(int code, JsonObject json) {
                if (json.get("success").getAsBoolean()) {
                    // Stores the returned record array. A reply without success keeps the stored
                    // records, but the recount below still runs.
                    ContactRecords.handleJsonArray(json.get("data").getAsJsonArray());
                }
                // The recount redraws the list, so it is posted to the UI thread.
                ContactRecordMainFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactRecordMainFragment.this.refreshUnreadCount();
                    }
                });
            }
        });
    }

    private class RecordsAdapter extends CustomListArrowAdapter {
        public RecordsAdapter(Activity context, List<String> items) {
            super(context, items);
        }

        @Override
        public CustomListArrowAdapter.CustomViewHolder createViewHolder() {
            return new Holder();
        }

        @Override
        public void initViewHolder(CustomListArrowAdapter.CustomViewHolder vholder) {
            Holder holder = (Holder) vholder;
            // Each row gets one badge, attached to the row's label when the holder is first made.
            holder.badgeView = new BadgeView(ContactRecordMainFragment.this.application, holder.label);
        }

        @Override
        public void bindViewHolder(CustomListArrowAdapter.CustomViewHolder vholder, int index) {
            Holder holder = (Holder) vholder;
            // The badge appears only on the history row and only when unreadCount > 0; for
            // example, 3 unread records show "3".
            if (ContactRecordMainFragment.this.menuItems.get(index).equals(ContactRecordMainFragment.this.getString(R.string.contact_records_history_title)) && ContactRecordMainFragment.this.unreadCount > 0) {
                holder.badgeView.setText("" + ContactRecordMainFragment.this.unreadCount);
                // right edge, vertically centred
                holder.badgeView.setGravity(21);
                holder.badgeView.show();
                return;
            }
            // Rows are reused, so any other row, or a zero count, must hide the badge explicitly.
            holder.badgeView.hide();
        }
    }

    static class Holder extends CustomListArrowAdapter.CustomViewHolder {
        /**
         * Set in initViewHolder and reused across every binding of this row.
         */
        BadgeView badgeView;

        Holder() {
        }
    }
}
