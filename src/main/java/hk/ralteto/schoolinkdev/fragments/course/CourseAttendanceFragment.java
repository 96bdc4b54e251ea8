/*
 * Shows one class session's attendance as a tappable grid that the teacher edits before saving.
 * newInstance stores a calendar date and a schedule map as arguments; onActivityCreated resolves
 * them, fills the title line and calls loadAttendances, which parses the server records into
 * attendanceList and rebuilds the grid adapter on the UI thread. Tapping a cell cycles that
 * record's flag, and each of the four buttons asks for confirmation before setting one flag on all
 * enabled records; both paths refresh the counts. The Save menu item sends attendanceList and
 * reloads afterwards, whether saving succeeds or fails.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class CourseAttendanceFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Looked up again in onActivityCreated from the date string in the arguments, not passed in
     * whole.
     */
    private SemesterCalendars semesterCalendar;
    /**
     * Found by the schedule map's courseScheduleID and used for the period name in the title line.
     */
    private CourseSchedules courseSchedules;
    private CourseScheduleMap courseScheduleMap;
    // Empty until the first non-empty load, so marking or saving before it changes nothing.
    private List<CourseAttendances> attendanceList = new ArrayList<>();
    private TextView titleView;
    private TextView statView;
    private TextView totalView;
    private LinearLayout normalButtonLayout;
    private LinearLayout lateButtonLayout;
    private LinearLayout absentButtonLayout;
    private LinearLayout earlyLeaveButtonLayout;
    private GridView attendanceGrid;
    /**
     * Replaced with a new adapter on each non-empty load and null before the first one, which is
     * why markAllAttendance checks it before notifying.
     */
    private AttendanceGridAdapter gridAdapter;

    /**
     * Only the calendar's date string goes into the bundle, and SemesterCalendars.findCalendar
     * turns it back into a calendar later. The schedule map travels as a Serializable.
     */
    public static CourseAttendanceFragment newInstance(CourseScheduleMap courseSchedule, SemesterCalendars calendar) {
        Bundle args = new Bundle();
        args.putString("calendarDate", calendar.calendarDate);
        args.putSerializable("courseScheduleMap", courseSchedule);

        CourseAttendanceFragment courseFragment = new CourseAttendanceFragment();
        courseFragment.setArguments(args);
        return courseFragment;
    }

    /**
     * The screen labels the flags as the statistics line shows: 優異 is FLAG_NORMAL, 良好 is
     * FLAG_LATE, 一般 is FLAG_ABSENT and 缺席 is FLAG_EARLY_LEAVE. That is why the 一般 confirmation
     * sets FLAG_ABSENT.
     */
    public void confirmMarkAllAverage() {
        UIHelpers.showConfirmDialog(getActivity(), "Mark all as 一般?", "It will mark all as 一般.", new Runnable() {
            @Override
            public void run() {
                markAllAttendance(CourseAttendances.FLAG_ABSENT);
            }
        });
    }

    /**
     * Disabled records keep their loaded flag. For example, with 30 records of which 2 are
     * disabled, 28 are changed. On an empty list only the counts are refreshed.
     */
    public void markAllAttendance(int flag) {
        for (int i = 0; i < attendanceList.size(); i++) {
            CourseAttendances attendance = attendanceList.get(i);
            if (!attendance.isDisabled()) {
                attendance.attendanceFlag = flag;
            }
        }

        // Null when no non-empty load has finished yet.
        if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
        updateStatistics();
    }

    /**
     * Under this screen's labels, 缺席 is stored as FLAG_EARLY_LEAVE.
     */
    public void confirmMarkAllAbsent() {
        UIHelpers.showConfirmDialog(getActivity(), "Mark all as 缺席?", "It will mark all as 缺席.", new Runnable() {
            @Override
            public void run() {
                markAllAttendance(CourseAttendances.FLAG_EARLY_LEAVE);
            }
        });
    }

    /**
     * Under this screen's labels, 良好 is stored as FLAG_LATE.
     */
    public void confirmMarkAllGood() {
        UIHelpers.showConfirmDialog(getActivity(), "Mark all as 良好?", "It will mark all as 良好.", new Runnable() {
            @Override
            public void run() {
                markAllAttendance(CourseAttendances.FLAG_LATE);
            }
        });
    }

    /**
     * Under this screen's labels, 優異 is stored as FLAG_NORMAL.
     */
    public void confirmMarkAllExcellent() {
        UIHelpers.showConfirmDialog(getActivity(), "Mark all as 優異?", "It will mark all as 優異.", new Runnable() {
            @Override
            public void run() {
                markAllAttendance(CourseAttendances.FLAG_NORMAL);
            }
        });
    }

    /**
     * Each record is counted once, by the first of the four checks it passes, in that order. A
     * record that passes none is counted nowhere, so the four numbers can add up to less than the
     * total in totalView.
     */
    public void updateStatistics() {
        int normalCount = 0;
        int lateCount = 0;
        int absentCount = 0;
        int earlyLeaveCount = 0;

        for (int i = 0; i < attendanceList.size(); i++) {
            CourseAttendances item = attendanceList.get(i);
            if (item.isNormal()) {
                normalCount++;
            } else if (item.isLate()) {
                lateCount++;
            } else if (item.isAbsent()) {
                absentCount++;
            } else if (item.isEarlyLeave()) {
                earlyLeaveCount++;
            }
        }

        // The labels are fixed strings, in the same order as the four buttons. For example, 20
        // normal, 3 late, 1 absent and 0 early leave show as "優異: 20 良好: 3 一般: 1 缺席: 0".
        statView.setText(String.format("%s: %d %s: %d %s: %d %s: %d", "優異", normalCount, "良好", lateCount, "一般", absentCount, "缺席", earlyLeaveCount));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The date string is the one newInstance stored.
        semesterCalendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
        courseScheduleMap = (CourseScheduleMap) getArguments().getSerializable("courseScheduleMap");

        // If either lookup fails, nothing is fetched and the title, grid and attendanceList stay
        // empty.
        if (courseScheduleMap != null && semesterCalendar != null) {
            courseSchedules = CourseSchedules.findSchedule(courseScheduleMap.courseScheduleID);

            setTitle(courseScheduleMap.getCourseGroup().courseGroupName);

            titleView.setText(semesterCalendar.calendarDateDisplay() + " - " + courseSchedules.getCoursePeriod().periodName +
                    " - " + courseScheduleMap.getCourseRooms().roomName);

            loadAttendances();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button only opens a confirmation; the flags change only when the dialog runs its
        // Runnable.
        if (v.getId() == R.id.normalButton) {
            confirmMarkAllExcellent();
        } else if (v.getId() == R.id.lateButton) {
            confirmMarkAllGood();
        } else if (v.getId() == R.id.absentButton) {
            confirmMarkAllAverage();
        } else if (v.getId() == R.id.earlyLeaveButton) {
            confirmMarkAllAbsent();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The inflated menu provides save_attendance, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.attendance_grid, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run before onActivityCreated, which writes to titleView and starts the load
        // whose result writes to totalView and attendanceGrid.
        View view = inflater.inflate(R.layout.fragment_course_attendance, container, false);

        titleView = view.findViewById(R.id.attendanceTitle);
        statView = view.findViewById(R.id.attendanceStat);
        totalView = view.findViewById(R.id.totalCount);

        attendanceGrid = view.findViewById(R.id.attendanceGrid);
        attendanceGrid.setOnItemClickListener(this);

        normalButtonLayout = view.findViewById(R.id.normalButton);
        normalButtonLayout.setOnClickListener(this);

        lateButtonLayout = view.findViewById(R.id.lateButton);
        lateButtonLayout.setOnClickListener(this);

        absentButtonLayout = view.findViewById(R.id.absentButton);
        absentButtonLayout.setOnClickListener(this);

        earlyLeaveButtonLayout = view.findViewById(R.id.earlyLeaveButton);
        earlyLeaveButtonLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // An enabled record cycles normal, late, absent, early leave and back to normal, shown as
        // 優異, 良好, 一般, 缺席. Any other flag falls to the last branch and becomes normal. A disabled
        // record is left unchanged, but the grid and counts are still refreshed.
        CourseAttendances attendance = attendanceList.get(position);
        if (!attendance.isDisabled()) {

            if (attendance.isNormal()) {
                attendance.attendanceFlag = CourseAttendances.FLAG_LATE;
            } else if (attendance.isLate()) {
                attendance.attendanceFlag = CourseAttendances.FLAG_ABSENT;
            } else if (attendance.isAbsent()) {
                attendance.attendanceFlag = CourseAttendances.FLAG_EARLY_LEAVE;
            } else {
                attendance.attendanceFlag = CourseAttendances.FLAG_NORMAL;
            }
        }

        gridAdapter.notifyDataSetChanged();
        updateStatistics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both outcomes reload from the server. After a failure, unsaved marks are therefore
        // replaced by the server's records, but only when the server returns a non-empty array.
        if (item.getItemId() == R.id.save_attendance) {
            showProgress();
            AppManager.saveCourseAttendances(courseScheduleMap, semesterCalendar, attendanceList, new AppManager.CompletionCallback() {
                @Override
                public void onFailure() {
                    hideProgress();
                    UIHelpers.showMessageDialog(getActivity(), "Failed to Save", "The records cannot be saved, please try again.", null);
                    loadAttendances();
                }

                @Override
                public void onSuccess() {
                    hideProgress();
                    UIHelpers.showMessageDialog(getActivity(), "Saved", "The records are saved.", null);
                    loadAttendances();
                }
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces attendanceList only when the result is a non-empty array. A null or empty result,
     * or an error, keeps the previous list and grid, and progress is hidden on each path.
     */
    public void loadAttendances() {
        showProgress();
        AppManager.loadCourseAttendances(courseScheduleMap, semesterCalendar, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception exception) {
                hideProgress();
            }

            @Override
            public void onResult(JsonElement result) {
                if (result != null) {
                    JsonArray dataArr = result.getAsJsonArray();
                    if (dataArr.size() > 0) {
                        // A fresh list is built rather than clearing the old one, and a new
                        // adapter is made over it below. The grid therefore shows the new records
                        // only once that posted step runs.
                        attendanceList = new ArrayList<CourseAttendances>();

                        for (int i = 0; i < dataArr.size(); i++) {
                            JsonObject dataItem = dataArr.get(i).getAsJsonObject();
                            CourseAttendances attendance = APIHttpClient.parseObject(dataItem, CourseAttendances.class);
                            attendanceList.add(attendance);
                        }

                        // All view and adapter changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The total counts every record, disabled ones included.
                                totalView.setText(getString(R.string.attendance_total) + ": " + attendanceList.size() + " " + getString(R.string.attendance_students));

                                gridAdapter = new AttendanceGridAdapter(getActivity(), LayoutInflater.from(getActivity()), attendanceList);
                                attendanceGrid.setAdapter(gridAdapter);
                                updateStatistics();
                            }
                        });
                    }
                }

                hideProgress();
            }
        });
    }
}
