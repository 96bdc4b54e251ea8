/*
 * Shows a teacher's course groups, each with its current attendance rate, loaded from the server
 * for the default user. onCreateView inflates the layout and keeps the empty view.
 * onActivityCreated creates courseGroups and calls loadCourseGroups, which clears the list, shows
 * progress, requests the report and parses each "courseGroups" entry into the list. It then sets a
 * new adapter and hides progress on the UI thread. Because errors are routed through
 * onResult(null), progress is hidden and an adapter is set whatever the outcome. Tapping a row
 * pushes the lesson overview for that group.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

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
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

public class TeacherCourseReportMainFragment extends BaseListFragment
{
    private LinearLayout emptyView;
    /**
     * Created in onActivityCreated and refilled in place on each load. The adapter and
     * onListItemClick both index it by row position.
     */
    private ArrayList<CourseAttendanceReportTeacher> courseGroups;


    /**
     * Clears and refills courseGroups from the server. The list is reused, not replaced, so an adapter
     * already set sees the cleared state at once.
     */
    private void loadCourseGroups() {
        emptyView.setVisibility(View.INVISIBLE);
        this.courseGroups.clear();
        this.showProgress();
        AppManager.loadTeacherAttendanceReport(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                // Passing null to onResult reuses the empty-result path, so an error still sets an
                // adapter and hides the progress indicator.
                onResult(null);
            }
            @Override
            public void onResult(JsonElement element) {

                // A null element (success:false) leaves the list empty; a missing "courseGroups"
                // key would throw before the list is filled.
                JsonObject json = element != null ? element.getAsJsonObject() : null;
                if (json != null) {
                    if (json.get("courseGroups").getAsJsonArray().size() > 0) {
                        JsonArray groups = json.get("courseGroups").getAsJsonArray();
                        for (int i = 0; i < groups.size(); i++) {
                            // Each array entry must be a JSON object; APIHttpClient.parseObject
                            // maps it onto a CourseAttendanceReportTeacher.
                            CourseAttendanceReportTeacher courseGroup = APIHttpClient.parseObject(
                                    groups.get(i).getAsJsonObject(),
                                    CourseAttendanceReportTeacher.class);
                            // All entries are appended before the runnable below sets the adapter,
                            // so the new adapter sees the full list on its first getCount.
                            courseGroups.add(courseGroup);
                        }
                    }


                }

                TeacherCourseReportMainFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is set on each load rather than notifying an existing one,
                        // so the list always redraws from the current courseGroups.
                        setListAdapter(new TeacherCourseReportAdapter());
                        hideProgress();
                    }
                });
            }
        });
        emptyView.setVisibility(View.VISIBLE);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Must exist before loadCourseGroups runs, because that method clears it first and then
        // fills it.
        this.courseGroups = new ArrayList<>();
        loadCourseGroups();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_course_timetable, null);
        // Kept here because loadCourseGroups, which runs later from onActivityCreated, changes
        // this view's visibility.
        this.emptyView = rootView.findViewById(android.R.id.empty);
        return rootView;
    }

    static class ViewHolder {
        TextView titleText;
        TextView subtitleText;
        BadgeView percentageBadge;
        ImageView arrowView;

    }
    private class TeacherCourseReportAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return courseGroups.size();
        }

        public Object getItem(int i)
        {
            return courseGroups.get(i);
        }

        public long getItemId(int i)
        {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.listitem_attendance_report_teacher_main, parent, false);

                holder = new ViewHolder();
                holder.titleText = row.findViewById(android.R.id.text1);
                holder.subtitleText = row.findViewById(android.R.id.text2);

                // The badge is created once per inflated row and kept in the holder, so a recycled
                // row reuses it and only its text changes on each bind.
                holder.percentageBadge = new BadgeView(getActivity(), row.findViewById(R.id.percentage));
                holder.percentageBadge.setBadgeBackgroundColor(0xFFE48A64);
                holder.percentageBadge.setTextSize(15.5F);
                holder.percentageBadge.show();

                holder.arrowView = row.findViewById(R.id.arrow);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // Applied on every bind, so recycled rows get the same arrow style as newly inflated
            // rows.
            UIHelpers.setArrowStyle(holder.arrowView, getContext());

            CourseAttendanceReportTeacher courseGroup = courseGroups.get(position);

            holder.titleText.setText(courseGroup.courseGroupName);
            holder.subtitleText.setText(courseGroup.courseUnitName);
            // With the default locale's formatting, a currentPercentage of 78.456 is shown as
            // "78.46%".
            holder.percentageBadge.setText(String.format("%.2f", courseGroup.currentPercentage)+"%");

            return row;
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The position indexes courseGroups directly, matching the adapter's order.
        if(courseGroups !=null)
            pushFragment(TeacherCourseReportLessonOverViewFragment.newInstance(courseGroups.get(position)));
    }

    public void onResume()
    {
        super.onResume();

        // Set on every resume, so the title comes back after returning from a pushed overview
        // fragment.
        setTitle(R.string.course_attendance);
    }
}
