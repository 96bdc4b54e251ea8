/*
 * Shows the active semester's course timetable as a swipeable pager, one page per day, where each
 * page is a child timetable fragment for the chosen user. onCreateView finds the pager and tab
 * strip. onActivityCreated, which Android calls after it, then reads the user from the "appUser"
 * argument or falls back to the default user, takes the semester's start and end dates, wires the
 * adapter and tab strip, and jumps to today's page. The adapter turns a page position into a date
 * by adding that many days to the start date, so startDate, endDate and user must be set before it
 * is used.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class SPCoursePagerFragment extends BaseFragment {
    public String startDate;
    public String endDate;
    public CourseSemesters semesters;
    public AppUser user;
    private ViewPager viewPager;
    private CenterablePageSlidingTabStrip tabStrip;
    private CourseTimetablePageAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            user = (AppUser)getArguments().getSerializable("appUser");
        } else {
            user = AppUser.getDefaultUser();
        }

        // With no active semester nothing is attached, so the pager stays empty and startDate and
        // endDate stay null.
        semesters = CourseSemesters.getActiveSemester();
        if (semesters != null) {
            startDate = semesters.startDate;
            endDate = semesters.endDate;

            pagerAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);

            // Today's page index is its day distance from the start date; for example, if the
            // semester started ten days ago, page 10 is selected.
            viewPager.setCurrentItem(DateTimeHelper.getDateDiff(startDate, new DateTime().toString("yyyy-MM-dd")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_course_attendance_pager, null);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) rootView.findViewById(R.id.tabs);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the shown user is not the default user, the title gets " - " and that user's name
        // appended.
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_timetable);
        } else {
            setTitle(getString(R.string.course_timetable) + " - " + user.getName());
        }
    }

    private class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {

        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per day from start to end, both included.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the start date itself and position 3 is three days later, passed to
            // the child page as a yyyy-MM-dd string.
            String calendarDate = new DateTime(startDate).plusDays(position).toString("yyyy-MM-dd");
            return SPCourseTimetableFragment.newInstance(calendarDate, user.userID);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DateTime startDateTime = new DateTime(startDate);
            // Dates with no semester calendar entry are labelled "Holiday"; otherwise the day name
            // is looked up from the entry's timetable and day IDs, which are stored as strings and
            // parsed here.
            SemesterCalendars calendarDate = SemesterCalendars.findCalendar(startDateTime.plusDays(position).toString("yyyy-MM-dd"));
            TimetableDays day = calendarDate != null ?
                    TimetableDays.findTimetableDays(Integer.parseInt(calendarDate.timetableID), Integer.parseInt(calendarDate.dayID)) : null;

            // A calendar entry whose timetable day is not found gets no day name.
            String dayName = calendarDate == null ? "Holiday" : day == null ? "" : day.dayName;


            // The title is the page's date in the course date format, then a space and the day
            // name.
            return startDateTime.plusDays(position).toString(DateTimeHelper.getCourseDateFormatter()) + " " + dayName;
        }
    }
}
