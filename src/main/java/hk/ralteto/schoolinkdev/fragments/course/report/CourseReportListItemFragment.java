/*
 * Shows one course unit's attendance report as a single pager page: a header with the unit code
 * and name, punctual and lesson counts, two percentages, arrows hinting at neighbouring pages, and
 * a list of per-lesson rows. newInstance packs the report and its page position into the arguments
 * bundle. onCreateView binds the views into fields, and onActivityCreated, which runs after it,
 * reads the arguments and fills those views. It then attaches an inner adapter that reads the same
 * report field for each row, mapping each lesson's attendance flag to an icon and an hour count.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportData;

public class CourseReportListItemFragment extends BaseFragment {

    private TextView title;
    private ListView attendanceList;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView attendanceHours;
    private TextView courseHours;
    private TextView averagePercentage;
    private TextView totalPercentage;

    private int position;
    private int maxPosition;

    private CourseAttendanceReport report;

    /**
     * The "jsonObject" key holds a Serializable report, not JSON text; onActivityCreated reads it
     * back under the same key, as it does "position" and "max". maxPosition is the page count (the
     * pager passes reports.size()), so the last valid position is maxPosition - 1.
     */
    public static CourseReportListItemFragment newInstance (CourseAttendanceReport report, int position, int maxPosition) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("max", maxPosition);
        args.putSerializable("jsonObject", report);
        CourseReportListItemFragment fragment = new CourseReportListItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already assigned the view fields, and on arguments set by
        // newInstance.
        report = (CourseAttendanceReport) getArguments().getSerializable("jsonObject");
        position = getArguments().getInt("position");
        maxPosition = getArguments().getInt("max");

        title.setText(report.courseUnitCode + "\n" + report.courseUnitName);
        attendanceHours.setText(Integer.toString(report.punctualCount));
        courseHours.setText(Integer.toString(report.currentLessonCount));

        // Formats to two decimals with the default locale, so 87.5 becomes "87.50%".
        averagePercentage.setText(String.format("%.2f", report.currentPercentage) + "%");
        totalPercentage.setText(String.format("%.2f", report.totalPercentage) + "%");

        // The right arrow shows on every page except the last: with three pages, positions 0 and 1
        // show it and position 2 does not. Arrows are only ever made visible here, so their hidden
        // state comes from the layout.
        if (position >= 0) {
            if (position != maxPosition - 1) {
                rightArrow.setVisibility(View.VISIBLE);
            }
        }

        // The left arrow shows on every page but the first; with maxPosition 3, positions 1 and 2
        // show it and position 0 does not.
        if (position <= maxPosition) {
            if (position != 0) {
                leftArrow.setVisibility(View.VISIBLE);
            }
        }

        attendanceList.setAdapter(new CourseUnitAttendanceReportAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pagerview_course_report_dataview, container, false);
        title = (TextView) view.findViewById(R.id.title);
        attendanceList = (ListView) view.findViewById(R.id.listView);
        leftArrow = (ImageView) view.findViewById(R.id.arrow_left);
        rightArrow = (ImageView) view.findViewById(R.id.arrow_right);
        attendanceHours = (TextView) view.findViewById(R.id.totalAttendanceHours);
        courseHours = (TextView) view.findViewById(R.id.totalCourseHours);
        averagePercentage = (TextView) view.findViewById(R.id.averagePercentage);
        totalPercentage = (TextView) view.findViewById(R.id.totalPercentage);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView date;
        TextView periodName;
        ImageView mark;
        TextView hourCount;
    }

    private class CourseUnitAttendanceReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows when the report or its lesson list is missing, so the list renders
            // empty; getItem and getView rely on the list view only asking for indexes below this
            // count.
            if (report != null && report.courseAttendances != null) {
                return report.courseAttendances.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            return report.courseAttendances.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            CourseReportListItemFragment.ViewHolder holder;

            // A null convertView means there is no row to reuse, so a fresh one is inflated and
            // its holder stored as the tag; otherwise the holder from that earlier inflation is
            // read back.
            if (rowView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.listitem_course_unit_report, parent, false);

                holder = new CourseReportListItemFragment.ViewHolder();
                holder.date = (TextView) rowView.findViewById(R.id.date);
                holder.periodName = (TextView) rowView.findViewById(R.id.periodName);
                holder.mark = (ImageView) rowView.findViewById(R.id.mark);
                holder.hourCount = (TextView) rowView.findViewById(R.id.hourCount);

                rowView.setTag(holder);
            } else {
                holder = (CourseReportListItemFragment.ViewHolder) rowView.getTag();
            }

            CourseAttendanceReportData item = report.courseAttendances.get(position);
            holder.date.setText(item.date);
            holder.periodName.setText(item.periodName);

            // Only flag 0 counts one hour
            int hourCount = 0;
            // Flags 0 to 3 each pick a tick colour, and null or any other value falls through to
            // the no-record icon. Every branch sets the image, so a recycled row never keeps the
            // previous lesson's icon. The null check comes first because comparing a null Integer
            // with == would unbox it and throw.
            if (item.attendanceFlag != null && item.attendanceFlag == 0) {
                hourCount = 1;
                holder.mark.setImageResource(R.drawable.tick_green);
            } else if (item.attendanceFlag != null && item.attendanceFlag == 1) {
                holder.mark.setImageResource(R.drawable.tick_blue);
            } else if (item.attendanceFlag != null && item.attendanceFlag == 2) {
                holder.mark.setImageResource(R.drawable.tick_yellow);
            } else if (item.attendanceFlag != null && item.attendanceFlag == 3) {
                holder.mark.setImageResource(R.drawable.tick_red);
            } else {
                holder.mark.setImageResource(R.drawable.no_record);
            }

            // Shows "1" for a lesson with flag 0 and "0" for every other lesson, including those
            // with no record.
            holder.hourCount.setText(Integer.toString(hourCount));

            return rowView;
        }
    }
}
