/*
 * Shows a schedule menu list built with one entry, the substitution schedule, and opens
 * MySubstitutionFragment when a teacher taps it. onActivityCreated fills menuItems and then
 * attaches the inner adapter. The adapter reads that list by position, so the list must exist
 * before the adapter is set. Each row keeps its subviews in a ViewHolder stored in the row's tag.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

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

import java.util.ArrayList;

public class ScheduleMainFragment extends BaseCommonListFragment {
    private ArrayList<String> menuItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is recreated on each onActivityCreated, so entries start from scratch instead
        // of piling up.
        menuItems = new ArrayList<>();

        menuItems.add(getString(R.string.schedule_my_substitution));

        listView.setAdapter(new ScheduleMainAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps from non-teachers do nothing. For teachers, only position 0, the substitution
        // entry, opens a screen.
        if (application.isTeacher()) {
            if (position == 0) {
                pushFragment(new MySubstitutionFragment());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_schedule);
    }

    public class ScheduleMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which is harmless here because onItemClick routes by
            // position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a freshly inflated row builds a holder. A recycled row reuses the holder saved
            // in its tag, so findViewById and BadgeView creation run once per row view.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);

                // The badge is attached to the title view only when the row is first inflated, so
                // recycling never stacks extra badges.
                holder.badgeView = new BadgeView(application, holder.titleView);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The arrow style is applied on every bind, so recycled rows get it too.
            UIHelpers.setArrowStyle(holder.arrowImage, getContext());

            String title = (String) getItem(position);

            holder.titleView.setText(title);
            // No entry shows a count, so the badge is hidden on every bind, including reused rows.
            holder.badgeView.hide();

            return convertView;
        }
    }

    static class ViewHolder {
        TextView titleView;
        BadgeView badgeView;
        ImageView arrowImage;
    }
}
