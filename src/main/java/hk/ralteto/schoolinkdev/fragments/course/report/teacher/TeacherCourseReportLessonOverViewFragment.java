/*
 * Lists every lesson in one course group's attendance report with its rate, and opens that
 * lesson's details when a row is tapped. onCreateView looks up the list and the two header texts
 * by framework ids. onActivityCreated reads the report from the arguments, attaches the inner
 * adapter and the click listener, and writes the group and unit names plus the current and total
 * rates. The adapter and onItemClick both index report.lessons by list position, so a tapped row's
 * position is the lesson index handed to TeacherCourseReportLessonDetails.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;

public class TeacherCourseReportLessonOverViewFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    ListView lessonListView;
    TextView unitText;
    TextView dateText;

    CourseAttendanceReportTeacher report;

    /**
     * "%5s" right-aligns the label in at least five characters, and "%%" writes a literal percent
     * sign. For example, "Rate" with 92.3 becomes " Rate :  92.30 %".
     */
    private String formatPercentage(final String text, final double percentage){
        return String.format("%5s :  %.2f %%", text, percentage);
    }
    public static TeacherCourseReportLessonOverViewFragment newInstance(CourseAttendanceReportTeacher report) {
        TeacherCourseReportLessonOverViewFragment fragment = new TeacherCourseReportLessonOverViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("cart", report);
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // report must be read before setAdapter, because the adapter's getCount reads
        // report.lessons as soon as the list asks for rows.
        report = (CourseAttendanceReportTeacher)getArguments().getSerializable("cart");
        lessonListView.setOnItemClickListener(this);
        lessonListView.setAdapter(new TeacherReportDatesDetailAdapter());
        unitText.setText(report.courseGroupName+"\n"+report.courseUnitName);
        dateText.setText(
                formatPercentage(getString(R.string.current_attendance_rate), report.currentPercentage)
                + "\n" +
                formatPercentage(getString(R.string.total_attendance), report.totalPercentage));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_course_report_teacher_lesson_overview, null);
        lessonListView = rootView.findViewById(android.R.id.list);
        unitText = rootView.findViewById(android.R.id.text1);
        dateText = rootView.findViewById(android.R.id.text2);
        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows follow the order of report.lessons one to one, so position is a valid lesson index
        // for the details fragment.
        this.pushFragment(TeacherCourseReportLessonDetails.newInstance(this.report, position));
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip repeated findViewById lookups.
     */
    static class ViewHolder {
        TextView indexText;
        TextView titleText;
        TextView subtitleText;
        ImageView arrowView;

    }
    /**
     * Reads the enclosing report field on every call, so it reflects the report set in
     * onActivityCreated.
     */
    private class TeacherReportDatesDetailAdapter extends BaseAdapter
{
    public int getCount()
    {
        return report.lessons.size();
    }

    public Object getItem(int i)
    {
        return report.lessons.get(i);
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
            row = inflater.inflate(R.layout.listitem_course_teacher_report_lesson_overview, parent, false);

            holder = new ViewHolder();
            holder.indexText = row.findViewById(R.id.index);
            holder.titleText = row.findViewById(android.R.id.text1);
            holder.subtitleText = row.findViewById(android.R.id.text2);
            holder.arrowView = row.findViewById(R.id.arrow);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        CourseAttendanceReportTeacherData attendance = report.lessons.get(position);

        // Shows a one-based number: position 0 is shown as "1".
        holder.indexText.setText(Integer.toString(position + 1));
        holder.titleText.setText(attendance.date.toString() + ' ' + attendance.periodName);

        // Math.round returns a long, which is cast to int. 66.5 becomes 67 and 66.49 becomes 66.
        // Appending the char gives "67%".
        holder.subtitleText.setText(Integer.toString((int)Math.round(attendance.lessonPercentage)) + '%');
        UIHelpers.setArrowStyle(holder.arrowView, getContext());

        return row;
    }
}

    public void onResume()
    {
        super.onResume();

        // The title is set on every resume, so it is set again when the user returns from the
        // details screen.
        setTitle(R.string.course_attendance);
    }
}
