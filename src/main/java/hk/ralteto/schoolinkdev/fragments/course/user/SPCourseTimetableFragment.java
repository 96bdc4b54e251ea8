/*
 * Shows one day's timetable for one user: a list of periods with course, room and attendance mark,
 * plus the day's check-in and check-out times in header views. The date and user ID arrive as
 * arguments from newInstance. onActivityCreated looks up the semester calendar entry for that
 * date, creates the collections and calls loadTimetable, which onResume calls again. loadTimetable
 * reads periods and schedule IDs locally and shows the list at once, then asks the server for
 * schedule details and check-in records. Each reply fills a keyed map and replaces the list
 * adapter on the UI thread, and getView reads both maps to fill each row.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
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

import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SPCourseTimetableFragment extends BaseFragment {
    /**
     * Calendar entry for the argument date; null when the date has none, which leaves the list
     * empty.
     */
    private SemesterCalendars calendar;
    private View rootView;
    private DateTimeFormatter timeFormatter;
    private DateTimeFormatter displayFormatter;

    private Timetables timetables;
    private List<TimetablePeriods> periods;

    /**
     * Schedule IDs for the day's periods, sent to the server so it returns details only for the
     * courses held that day.
     */
    private ArrayList<Integer> scheduleIds;
    /**
     * Server schedule objects keyed "map_" plus courseScheduleID, e.g. "map_42"; getView builds
     * the same key from each row's schedule.
     */
    private HashMap<String, JsonObject> scheduleJsonMap;
    /**
     * Check-in records keyed "key_" plus their checkInDate; getView looks them up with the
     * argument date, so both must use the same date format.
     */
    private HashMap<String, CheckInRecords> checkInRecordMap;

    private ListView listView;
    private TextView timeToSchoolView;
    private TextView timeToLeaveView;
    private LinearLayout viewBar;


    /**
     * The date string and user ID stored here are read back in onActivityCreated, loadTimetable
     * and getView.
     */
    public static SPCourseTimetableFragment newInstance(String calendarDate, int userID) {
        Bundle args = new Bundle();
        args.putString("calendarDate", calendarDate);
        args.putInt("userID", userID);

        SPCourseTimetableFragment fragment = new SPCourseTimetableFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void loadTimetable() {
        // Cleared first because loadTimetable runs from both onActivityCreated and onResume, and
        // IDs would otherwise be sent twice.
        scheduleIds.clear();
        if (calendar != null) {
            timetables = Timetables.findTimetables(calendar.calendarDate);
            if (timetables != null) {
                TimetableDays day = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
                // A calendar entry whose timetable day is not found has no periods.
                periods = day != null ? TimetablePeriods.findPeriods(day.dayID) : new ArrayList<TimetablePeriods>();
                int index = 0;
                // The loop only runs when periods is non-empty, which needs day to be non-null, so
                // day.dayID is never read from a missing day.
                for (index = 0; index < periods.size(); index++) {
                    CourseSchedules schedule = CourseSchedules.findSchedule(timetables, periods.get(index), day.dayID);
                    if (schedule != null) {
                        scheduleIds.add(schedule.courseScheduleID);
                    }
                }
            } else {
                // A null periods list makes the adapter report zero rows.
                periods = null;
            }
        } else {
            periods = null;
        }

        // Setting the adapter before the network calls shows the period names and times while
        // course details are still loading.
        listView.setAdapter(new CourseTimetableAdapter());

        // Without any scheduled period there is nothing to ask the server for, so the list keeps
        // only the local rows.
        if (scheduleIds.size() > 0) {
            int userID = getArguments().getInt("userID");

            AppManager.loadCourseSchedules(userID, scheduleIds, Integer.parseInt(calendar.calendarID), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception ex) {

                }

                @Override
                public void onResult(JsonElement result) {
                    // A null or empty reply leaves the map and the list as they are.
                    if (result != null && result.getAsJsonArray().size() > 0) {
                        JsonArray array = result.getAsJsonArray();

                        int index = 0;
                        for (index = 0; index < array.size(); index++) {
                            JsonObject object = array.get(index).getAsJsonObject();
                            String mapKey = "map_" + object.get("courseScheduleID").getAsInt();
                            scheduleJsonMap.put(mapKey, object);
                        }

                        // Replacing the adapter makes every visible row rebuild with the new map
                        // contents; runOnUiThread keeps the view change on the UI thread whichever
                        // thread delivers the reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setAdapter(new CourseTimetableAdapter());
                            }
                        });
                    }
                }
            });


            // Check-in records are fetched for the calendar entry's date and only affect the
            // check-in and check-out header views.
            AppManager.loadCheckInRecords(userID, calendar.toJavaCalendar(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                }

                @Override
                public void onResult(JsonElement result) {
                    if (result != null) {
                        JsonArray array = result.getAsJsonArray();
                        if (array.size() > 0) {

                            int index = 0;
                            for (index = 0; index < array.size(); index++) {
                                CheckInRecords checkInRecords = APIHttpClient.parseObject(array.get(index).getAsJsonObject(), CheckInRecords.class);

                                String mapKey = "key_" + checkInRecords.checkInDate;
                                checkInRecordMap.put(mapKey, checkInRecords);
                            }
                        }
                    }

                    // The adapter is replaced even when the reply is null, so the header views are
                    // refreshed either way.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CourseTimetableAdapter());
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        calendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
        // Period times come as "HH:mm:ss" and are shown as "HH:mm"; for example, "08:30:00" is
        // displayed as "08:30".
        timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        displayFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        scheduleIds = new ArrayList<>();
        scheduleJsonMap = new HashMap<>();
        checkInRecordMap = new HashMap<>();
        // listView is already set here because onCreateView runs before onActivityCreated.
        listView.setClickable(false); //disable view detail
        loadTimetable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_course_attendance_timetable, null);
        listView = (ListView)rootView.findViewById(android.R.id.list);
        timeToSchoolView = (TextView) rootView.findViewById(R.id.tv_timeToSchoolData);
        timeToLeaveView = (TextView) rootView.findViewById(R.id.tv_timeToLeaveData);
        viewBar = (LinearLayout) rootView.findViewById(R.id.ll_viewbar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter is set before reloading, so rows show the current periods and map
        // contents straight away.
        listView.setAdapter(new CourseTimetableAdapter());
        loadTimetable();
    }

    private class CourseTimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No calendar entry or no periods means no rows.
            if (calendar == null) {
                return 0;
            }

            if (periods != null) {
                return periods.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            // Only called for positions below getCount, where periods is non-null.
            return periods.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ViewHolder holder = null;

            // New row views are inflated once and their child views cached in a ViewHolder tag, so
            // recycled rows skip the lookups.
            if (view == null) {
                Activity activity = getActivity();
                LayoutInflater inflater = activity.getLayoutInflater();

                view = inflater.inflate(R.layout.listitem_course_attendance_timeable, parent, false);
                holder = new ViewHolder();

                holder.periodText = (TextView)view.findViewById(android.R.id.text1);
                holder.courseText = (TextView)view.findViewById(android.R.id.text2);
                holder.attendanceMark = (ImageView)view.findViewById(R.id.attendance_mark);
                holder.roomText = (TextView)view.findViewById(R.id.roomName);
                // The header bar with the check-in and check-out views appears once any row is
                // created.
                viewBar.setVisibility(View.VISIBLE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            TimetablePeriods period = (TimetablePeriods) getItem(i);

            // The row's own period decides its schedule; a period without one shows "-".
            CourseSchedules schedule = CourseSchedules.findSchedule(timetables, period, period.dayID);
            // A period with no schedule gives the key "map_0", which no server object is stored
            // under, so that row shows "-" and an empty room.
            String mapKey = "map_" + (schedule != null ? schedule.courseScheduleID : 0);

            AbstractInstant startTime = timeFormatter.parseDateTime(period.startTime);
            AbstractInstant endTime = timeFormatter.parseDateTime(period.endTime);
            holder.periodText.setText(period.periodName + "\n" + startTime.toString(displayFormatter) + " - " + endTime.toString(displayFormatter));

            // Only "normal" periods show course, room, attendance and check-in times; other
            // periods are greyed out, and their fields are cleared because a recycled view may
            // still hold another row's content.
            if (period.periodType.equals("normal")) {
                holder.attendanceMark.setVisibility(View.VISIBLE);
                viewBar.setVisibility(View.VISIBLE);

                holder.periodText.setTextColor(Color.BLACK);

                String courseName = "-";
                String roomName = "";

                // A schedule that exists locally but has no server object yet keeps the "-" course
                // text until the reply arrives and the adapter is replaced.
                if (scheduleJsonMap.containsKey(mapKey)) {
                    JsonObject object = scheduleJsonMap.get(mapKey);
                    // An attendance value of 0, 1, 2 or 3 selects the blue, green, yellow or red
                    // tick; a missing field or any other value shows the no-record image.
                    if (object.has("attendance") && object.get("attendance").getAsInt() == 0) {
                        holder.attendanceMark.setImageResource(R.drawable.tick_blue);
                    } else if (object.has("attendance") && object.get("attendance").getAsInt() == 1){
                        holder.attendanceMark.setImageResource(R.drawable.tick_green);
                    } else if (object.has("attendance") && object.get("attendance").getAsInt() == 2) {
                        holder.attendanceMark.setImageResource(R.drawable.tick_yellow);
                    } else  if (object.has("attendance") && object.get("attendance").getAsInt() == 3){
                        holder.attendanceMark.setImageResource(R.drawable.tick_red);
                    } else {
                        holder.attendanceMark.setImageResource(R.drawable.no_record);
                    }

                    // The server object is read as having courseUnit and room objects with these
                    // string fields.
                    String courseUnitCode = object.get("courseUnit").getAsJsonObject().get("courseUnitCode").getAsString();
                    String courseUnitName = object.get("courseUnit").getAsJsonObject().get("courseUnitName").getAsString();
                    roomName = object.get("room").getAsJsonObject().get("roomName").getAsString();

                    courseName = courseUnitCode + " - " + courseUnitName;
                    holder.courseText.setText(courseName);
                    holder.roomText.setText(roomName);
                } else {
                    holder.courseText.setText(courseName);
                    holder.roomText.setText(roomName);
                }

                // Check-in times belong to the whole day, so every normal row writes the same
                // values into the shared header views.
                String key = "key_" + getArguments().getString("calendarDate");
                if (checkInRecordMap.containsKey(key)) {
                    CheckInRecords checkInRecord = checkInRecordMap.get(key);

                    String checkInTime = checkInRecord.checkInTime;
                    String checkOutTime = checkInRecord.checkOutTime;

                    // The last three characters are cut off, so "07:45:12" is shown as "07:45".
                    timeToSchoolView.setText(checkInTime == null ? "-" : checkInTime.substring(0, checkInTime.length() - 3));
                    timeToLeaveView.setText(checkOutTime == null ? "-" : checkOutTime.substring(0, checkOutTime.length() - 3));

                } else {
                    timeToSchoolView.setText("-");
                    timeToLeaveView.setText("-");
                }
            } else {
                holder.periodText.setTextColor(Color.GRAY);
                holder.courseText.setText("");
                holder.roomText.setText("");
                // Resource 0 clears the mark image left over from a recycled row.
                holder.attendanceMark.setImageResource(0);
            }

            return view;
        }
    }

    /**
     * Holds a row's child views in the row's tag so getView can refill a recycled row without
     * looking them up again.
     */
    static class ViewHolder {
        TextView periodText;
        TextView courseText;
        ImageView attendanceMark;
        TextView roomText;
    }
}
