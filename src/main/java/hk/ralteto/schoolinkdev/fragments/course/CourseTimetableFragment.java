/*
 * Shows one calendar day's timetable as a list of periods, each paired with the course held in it.
 * The calendar entry is found from the date passed to newInstance, its day's periods and matching
 * course schedules are looked up locally, and the schedule ids are sent to
 * AppManager.loadCourseSchedules. The JSON map objects that come back fill mapObjects and the rows
 * list, which the adapter draws and the click handler reads; both are linked by the map id carried
 * in each RowData. Tapping a normal period with a course opens attendance taking if the user may
 * mark attendance and the server allows it.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CourseTimetableFragment extends BaseListFragment {

    /**
     * Calendar entry for the requested date; null when findCalendar finds none, which leaves the
     * list empty.
     */
    private SemesterCalendars calendar;
    /**
     * Parses period times stored as HH:mm:ss, for example 08:30:00.
     */
    private DateTimeFormatter timeFormatter;
    /**
     * Formats parsed times for display, so 08:30:00 shows as 08:30.
     */
    private DateTimeFormatter shortTimeFormatter;
    private Timetables timetable;
    /**
     * Periods of the calendar day in the order findPeriods returns; null when there is no calendar
     * or timetable.
     */
    private List<TimetablePeriods> periods;
    /**
     * One entry per list row, built only once the course schedule map objects arrive; a period can
     * own several rows, one per course scheduled in it.
     */
    private ArrayList<RowData> rows;
    /**
     * Ids of the local course schedules found for the day's periods, sent to the server to get
     * their map objects.
     */
    private ArrayList<Integer> scheduleIds;
    /**
     * Map objects from the server keyed by their mapID as a string, read by getView for subject
     * and room and by the click handler for markAllowed.
     */
    private HashMap<String,JsonObject> mapObjects;

    static class ViewHolder
    {
        TextView titleView;
        TextView subtitleView;
        ImageView arrowView;
    }

    /**
     * A list row: the period it shows and the map id of its course, or 0 when no course was
     * matched.
     */
    private class RowData
    {
        public TimetablePeriods period;
        public int mapId;

        public RowData()
        {
            mapId = 0;
        }
    }

    /**
     * Stores only the date string; the calendar entry is looked up from it in onActivityCreated.
     */
    public static CourseTimetableFragment newInstance(String calendarDate) {
        Bundle arguments = new Bundle();
        arguments.putString("calendarDate",calendarDate);

        CourseTimetableFragment fragment = new CourseTimetableFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        calendar = SemesterCalendars.findCalendar(bundle.getString("calendarDate"));
        timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        shortTimeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        // The collections are created before loadTimetable, which clears and fills them.
        rows = new ArrayList<>();
        scheduleIds = new ArrayList<Integer>();
        mapObjects = new HashMap<>();

        loadTimetable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_timetable,null);
    }

    /**
     * Rebuilds the day's list in two passes: first it collects schedule ids locally and sets an
     * adapter over the still empty rows, then, if any ids were found and a default user exists, it
     * fetches their map objects and fills rows on the UI thread. With no ids, no user, an empty
     * reply or an error, rows stay empty and the list shows nothing.
     */
    public void loadTimetable() {
        scheduleIds.clear();
        rows.clear();
        if(calendar != null) {
            timetable = Timetables.findTimetables(calendar.calendarDate);
            if(timetable != null) {
                // A calendar entry whose timetable day is not found has no periods.
                TimetableDays days = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
                periods = days != null ? TimetablePeriods.findPeriods(days.dayID) : new ArrayList<TimetablePeriods>();
                // Periods with no local schedule add no id.
                for(int i=0;i<periods.size();i++) {
                    CourseSchedules schedule = CourseSchedules.findSchedule(timetable,periods.get(i),days.dayID);
                    if(schedule != null) {
                        scheduleIds.add(Integer.valueOf(schedule.courseScheduleID));
                    }
                }
            } else {
                periods = null;
            }
        } else {
            periods = null;
        }
        // This first adapter reads the just cleared rows, so the list is empty until the fetch
        // completes.
        setListAdapter(new CourseTimetableAdapter());

        if(scheduleIds.size() > 0) {
            AppUser user = AppUser.getDefaultUser();
            if(user != null) {
                AppManager.loadCourseSchedules(user.userID, scheduleIds, Integer.parseInt(calendar.calendarID), new AppManager.GetJsonCallback() {
                    @Override
                    public void onResult(JsonElement element) {
                        if (element != null && element.getAsJsonArray().size() > 0) {
                            JsonArray objects = element.getAsJsonArray();
                            // The callback may arrive off the main thread, and the rows and the
                            // adapter the list reads must change on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rows follow period order, and within a period the order of
                                    // the server's array. For example, with periods P1 and P2 and
                                    // objects A and B both on P1's schedule, rows become P1/A,
                                    // P1/B, then P2 with mapId 0.
                                    for(TimetablePeriods period : periods) {
                                        int rowsAdded = 0;
                                        for(int i=0;i<objects.size();i++) {
                                            JsonObject object = objects.get(i).getAsJsonObject();
                                            int courseScheduleID = object.get("courseScheduleID").getAsInt();
                                            int courseScheduleMapID = object.get("mapID").getAsInt();

                                            //add to map objects
                                            mapObjects.put(Integer.toString(courseScheduleMapID), object);

                                            CourseSchedules schedule = CourseSchedules.findSchedule(courseScheduleID);
                                            if(schedule != null) {
                                                // An object joins this period only if its local
                                                // schedule has the same period id; objects whose
                                                // schedule is not found locally give no row.
                                                if(schedule.periodID == period.periodID) {
                                                    RowData row = new RowData();
                                                    row.period = period;
                                                    row.mapId = courseScheduleMapID;
                                                    rows.add(row);
                                                    rowsAdded += 1;
                                                }
                                            }
                                        }
                                        // periods without a scheduled course still get a row
                                        if(rowsAdded == 0){
                                            RowData row = new RowData();
                                            row.period = period;
                                            rows.add(row);
                                        }
                                    }

                                    // A new adapter makes the list redraw from the filled rows.
                                    setListAdapter(new CourseTimetableAdapter());
                                }
                            });

                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Only users allowed to mark attendance react to taps; for others a tap does nothing.
        if(AppUser.getDefaultUser().canMarkAttendance()) {
            RowData row = rows.get(position);
            // Rows outside normal periods, and rows whose map id has no fetched object, such as a
            // period left with mapId 0, are ignored.
            if (row.period.periodType.equals("normal") && mapObjects.containsKey(Integer.toString(row.mapId))) {
                JsonObject object = mapObjects.get(Integer.toString(row.mapId));
                boolean allowMarkAttendance = object.get("markAllowed").getAsBoolean();

                if (allowMarkAttendance) {
                    // The same JSON object drawn in the row becomes the model handed to the
                    // attendance screen along with the calendar entry.
                    CourseScheduleMap courseMap = APIHttpClient.parseObject(object, CourseScheduleMap.class);

                    pushFragment(CourseAttendanceFragment.newInstance(courseMap, calendar));
                    setTitle(R.string.menu_course);
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Attendance time limit exceed. Selected Period attendance taking had been disabled");
                    alertDialog.setNegativeButton("OK", null);
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class CourseTimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no calendar entry the list is empty whatever rows holds.
            if(calendar == null) {
                return 0;
            } else {
                if (rows != null) {
                    return rows.size();
                } else {
                    return 0;
                }
            }
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            // Rows are recycled: a new view stores its child views in a ViewHolder tag so later
            // reuse skips the lookups.
            if(convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_timetable,parent,false);
                holder = new ViewHolder();
                holder.titleView = (TextView)view.findViewById(android.R.id.text1);
                holder.subtitleView = (TextView)view.findViewById(android.R.id.text2);
                holder.arrowView = (ImageView)view.findViewById(R.id.arrow);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrowView,getContext());

            RowData row = (RowData)getItem(position);
            TimetablePeriods period = row.period;

            // Both times must match HH:mm:ss or parseDateTime throws.
            DateTime startTime = timeFormatter.parseDateTime(period.startTime);
            DateTime endTime = timeFormatter.parseDateTime(period.endTime);

            // The title is the period name over the short time range, for example a period name
            // then 08:30 - 09:10.
            holder.titleView.setText(period.periodName + "\n" + startTime.toString(shortTimeFormatter) + " - " + endTime.toString(shortTimeFormatter));

            // Each branch sets the arrow, text colour and background, because a recycled view
            // still carries the styling of the row it showed before.
            if(period.periodType.equals("normal")) {
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(Color.BLACK);
                view.setBackgroundResource(R.drawable.listitem_background);

                if(mapObjects.containsKey(Integer.toString(row.mapId))) {
                    JsonObject object = mapObjects.get(Integer.toString(row.mapId));
                    // Subject and room come from the nested courseGroup and room objects of the
                    // map object.
                    String subjectName = object.get("courseGroup").getAsJsonObject().get("courseGroupName").getAsString();
                    String roomName = object.get("room").getAsJsonObject().get("roomName").getAsString();
                    holder.subtitleView.setText(subjectName + "\n" + roomName);
                } else {
                    // A normal period with no fetched course shows a dash.
                    holder.subtitleView.setText("-");
                }

            }
            else
            {
                holder.arrowView.setVisibility(View.GONE);
                holder.titleView.setTextColor(Color.GRAY);
                view.setBackgroundColor(0xFFEBEBEB);
            }

            return view;
        }
    }
}
