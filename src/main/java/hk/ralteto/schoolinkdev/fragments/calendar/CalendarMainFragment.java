/*
 * Shows a month grid with the dates of events marked, and below it a list of the events in the
 * month the grid currently shows. onCreateView inflates the layout and onViewCreated finds the
 * ListView. onActivityCreated then creates the grid for today's month, attaches the adapter and
 * fetches every event from /api/getCalendars. The response replaces itemsByDate, a map of events
 * grouped by month. collectDates marks grid dates from that map, and the adapter reads the entry
 * for the grid's current month. The map starts empty, so the list shows no rows until the fetch
 * succeeds.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.CalendarItem;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarMainFragment extends BaseFragment {

    private CalendarMainAdapter adapter = null;
    /**
     * Keys are month keys such as "2024-03", and values are that month's events; the fetch
     * replaces the whole map at once.
     */
    private HashMap<String, List<CalendarItem>> itemsByDate;
    private CaldroidFragment calendarFragment;
    private ListView listView;

    public CalendarMainFragment() {
    }

    /**
     * The key is the year and zero-padded month, for example 2024 and 3 give "2024-03"; it must
     * match the keys built by CalendarItem.handleJsonArray or the month shows no events.
     */
    public String getCurrentMonthKey() {
        return calendarFragment.getYear()
                + "-" + String.format("%02d", calendarFragment.getMonth());
    }

    /**
     * Parses each event's calendarDate with a fixed US-locale "yyyy-MM-dd" format, so the digits
     * parse the same under any device locale. A date that fails to parse is skipped after its
     * stack trace is printed, and the other dates are still marked. The grid is redrawn once,
     * after the loop.
     */
    public void collectDates() {
        // Marks the dates of all loaded events in the month grid
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        for (Map.Entry<String, List<CalendarItem>> entry : itemsByDate.entrySet()) {
            List<CalendarItem> items = entry.getValue();

            for (CalendarItem item : items) {
                try {
                    calendarFragment.setSelectedDate(format.parse(item.calendarDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        calendarFragment.refreshView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.calendar_title);

        itemsByDate = new HashMap<>();

        // Setup caldroid fragment
        calendarFragment = new CaldroidFragment();

        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 gives the month number that getCurrentMonthKey
        // pads; March is 2 here, 3 in the argument and "03" in the key.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        // Swiping between months is what fires onChangeMonth below.
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", true);
        args.putBoolean("squareTextViewCell", false);

        calendarFragment.setArguments(args);
        calendarFragment.setCaldroidListener(new CaldroidListener() {
            // Tapping a date does nothing.
            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // The list shows the month the grid shows
                adapter.notifyDataSetChanged();
            }
        });

        // Attach to the activity
        FragmentTransaction t = getFragmentManager().beginTransaction();
        // The grid goes into the calendar1 container of this fragment's own layout, replacing
        // whatever was there.
        t.replace(R.id.calendar1, calendarFragment);
        t.commit();

        // The adapter is created after calendarFragment because getCount asks the grid for its
        // month through getCurrentMonthKey.
        adapter = new CalendarMainAdapter();
        listView.setAdapter(adapter);

        APIHttpClient.getJsonObject("/api/getCalendars", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int responseCode, JsonObject json) {
                // Only a true success flag changes anything; otherwise the map, the grid marks and
                // the list stay as they were.
                boolean success = json.get("success").getAsBoolean();
                if (success) {
                    // The map the list reads is replaced on the UI thread, right before the
                    // list is told of it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The response is grouped into month keys, and the new map is swapped
                            // in whole.
                            itemsByDate = CalendarItem.handleJsonArray(json.getAsJsonArray("data"));
                            // Marking the grid before the notify keeps the grid and the list on
                            // the same new map.
                            collectDates();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // Failed requests are ignored, so the grid stays unmarked and the list stays empty.
            @Override
            public void onException(int responseCode, Exception exception) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.calendar_title);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is found here, so it exists before onActivityCreated sets its adapter.
        listView = (ListView) view.findViewById(android.R.id.list);
    }

    static class ViewHolder {
        TextView title;
        TextView date;
    }

    public class CalendarMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // The count follows the month the calendar shows; the list is refreshed on each month
            // change.
            String key = getCurrentMonthKey();
            // A month with no events gives 0 rows; for example, if the grid shows May 2024 and the
            // map holds only "2024-03", the key "2024-05" is absent.
            if (itemsByDate.containsKey(key)) {
                return itemsByDate.get(key).size();
            }

            return 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            ViewHolder holder;
            View view;

            if (convertView == null) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.listitem_calendar, viewGroup, false);

                holder = new ViewHolder();

                // Event title
                holder.title = (TextView) view.findViewById(android.R.id.text1);
                holder.date = (TextView) view.findViewById(R.id.calendarDate);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // This recomputes the same month key that getCount used, so position stays within that
            // month's list.
            CalendarItem item = itemsByDate.get(getCurrentMonthKey()).get(position);
            holder.title.setText(item.calendarEvent);
            holder.date.setText(item.calendarDate);

            return view;
        }
    }
}
