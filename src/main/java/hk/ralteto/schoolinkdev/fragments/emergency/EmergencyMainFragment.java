/*
 * Fills the inherited list with a fixed three-entry emergency menu and, for a logged-in user,
 * pushes the matching screen on tap. onActivityCreated builds the titles in a fixed order. The
 * adapter renders them as arrow rows, and onItemClick maps positions 0 to 2 to the send,
 * sent-records and acknowledged-records fragments. The order of the add calls must therefore match
 * the switch cases.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.io.Serializable;
import java.util.ArrayList;

public class EmergencyMainFragment extends BaseCommonListFragment implements Serializable {
    private ArrayList<String> menuItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is rebuilt from scratch each time, so a repeated onActivityCreated does not
        // duplicate entries.
        this.menuItems = new ArrayList();
        this.menuItems.add(getString(R.string.emergency_send_emergency));
        this.menuItems.add(getString(R.string.emergency_record));
        this.menuItems.add(getString(R.string.emergency_receiving_record));
        this.listView.setAdapter(new EmergencyMainAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored entirely while the application reports no logged-in user.
        if (this.application.isLoggedIn()) {
            // Position 0 sends an alert, 1 shows sent records, 2 shows acknowledged records. Any
            // other position falls through and does nothing.
            switch (position) {
                case 0:
                    pushFragment(new SendEmergencyFragment());
                    break;
                case 1:
                    pushFragment(new EmergencySentRecordsFragment());
                    break;
                case 2:
                    pushFragment(new EmergencyAcknowledgedRecordsFragment());
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_emergency);
    }

    /**
     * Holds a row's views so that recycled rows skip the lookups and keep their badge.
     */
    class ViewHolder {
        BadgeView badgeView;
        ImageView arrowView;
        TextView titleView;
    }

    public class EmergencyMainAdapter extends BaseAdapter {
        public int getCount() {
            return EmergencyMainFragment.this.menuItems.size();
        }

        public Object getItem(int position) {
            return EmergencyMainFragment.this.menuItems.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0; onItemClick works from position, not id.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = EmergencyMainFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                // The badge is attached to the title view once per inflated row, with a red
                // background and white text. No badge text is set here.
                holder.badgeView = new BadgeView(EmergencyMainFragment.this.application, holder.titleView);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The arrow style is reapplied on every bind, whether the row is new or recycled.
            UIHelpers.setArrowStyle(holder.arrowView, EmergencyMainFragment.this.getContext());
            String title = (String) getItem(position);
            holder.titleView.setText(title);
            return convertView;
        }
    }
}
