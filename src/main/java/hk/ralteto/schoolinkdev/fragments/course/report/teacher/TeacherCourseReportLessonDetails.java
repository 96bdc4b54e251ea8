/*
 * Shows the attendance of one lesson from a teacher's course report. newInstance stores the report
 * and a lesson index in the arguments. onCreateView reads them back, picks the lesson and builds a
 * schedule map and a semester calendar that carry only that lesson's map and calendar IDs.
 * onActivityCreated then fills the header and calls loadAttendances, which fetches the records,
 * parses them and binds them to the grid on the UI thread. onCreateView has to run before
 * onActivityCreated, because onActivityCreated reads the fields that onCreateView sets.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class TeacherCourseReportLessonDetails extends BaseFragment {
    private GridView attendanceGrid;
    private TextView unitText;
    private TextView dateText;
    private AttendanceGridAdapter attendanceAdapter;
    private CourseAttendanceReportTeacher report;
    private CourseAttendanceReportTeacherData lessonData;
    private CourseScheduleMap scheduleMap;
    private SemesterCalendars semesterCalendars;
    private List<CourseAttendances> attendances;

    public TeacherCourseReportLessonDetails() {
    }

    /**
     * The "cart" and "position" keys must match the ones onCreateView reads back. The index
     * selects an entry of report.lessons, so it has to be within that list's range.
     */
    public static Fragment newInstance(CourseAttendanceReportTeacher report, int lessonIndex) {
        Bundle args = new Bundle();
        args.putSerializable("cart", report);
        args.putInt("position", lessonIndex);
        Fragment fragment = new TeacherCourseReportLessonDetails();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Depends on scheduleMap and semesterCalendars having been set in onCreateView. Only a
     * non-null, non-empty array replaces attendances and installs a new adapter. A null element,
     * an empty array or an error leaves the grid as it was.
     */
    public void loadAttendances() {
        AppManager.loadCourseAttendances(scheduleMap, semesterCalendars, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement element) {
                if (element != null) {
                    // getAsJsonArray throws if the response element is not a JSON array.
                    JsonArray json = element.getAsJsonArray();
                    if (json.size() > 0) {
                        // A fresh list is built for each response, so a list already held by an
                        // earlier adapter is not changed here.
                        attendances = new ArrayList<>();
                        for (int i = 0; i < json.size(); i++) {
                            // Each array entry must be a JSON object; APIHttpClient.parseObject
                            // maps it onto the CourseAttendances model.
                            CourseAttendances attendance = APIHttpClient.parseObject(
                                    json.get(i).getAsJsonObject(),
                                    CourseAttendances.class);
                            attendances.add(attendance);
                        }

                        // Parsing runs in the callback, and only creating and binding the adapter
                        // is posted to the UI thread, where view changes belong.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TeacherCourseReportLessonDetails.this.attendanceAdapter = new AttendanceGridAdapter(TeacherCourseReportLessonDetails.this.getActivity(),
                                        LayoutInflater.from(TeacherCourseReportLessonDetails.this.getActivity()),
                                        attendances
                                );
                                TeacherCourseReportLessonDetails.this.attendanceGrid.setAdapter(attendanceAdapter);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        this.unitText.setText(this.report.courseGroupName + '\n' + this.report.courseUnitName);
        // String.format uses the default locale. For example, a lessonPercentage of 87.5 is
        // written as "87.50", so the text reads the date, a space, then "87.50%".
        dateText.setText(lessonData.date + " " +String.format("%.2f",lessonData.lessonPercentage)+"%");
        loadAttendances();

    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_course_teacher_report_lesson_details, null);
        unitText = rootView.findViewById(R.id.unit);
        dateText = rootView.findViewById(R.id.date);
        TextView percentage  = rootView.findViewById(R.id.percentage);
        // getArguments returns the bundle built in newInstance, so the report comes back from the
        // "cart" key.
        this.report = (CourseAttendanceReportTeacher)getArguments().getSerializable("cart");
        this.lessonData = this.report.lessons.get(getArguments().getInt("position"));
        this.scheduleMap = new CourseScheduleMap();
        // parseInt turns a mapID string such as "12" into 12, and throws NumberFormatException if
        // the string is not a decimal integer.
        this.scheduleMap.mapID =Integer.parseInt(this.lessonData.mapID);
        this.semesterCalendars = new SemesterCalendars();
        this.semesterCalendars.calendarID = this.lessonData.calendarID;
        this.attendanceGrid = rootView.findViewById(R.id.attendanceGrid);

        return rootView;
    }

    public void onPause()
    {
        super.onPause();


    }

    public void onResume()
    {
        super.onResume();

    }

}
