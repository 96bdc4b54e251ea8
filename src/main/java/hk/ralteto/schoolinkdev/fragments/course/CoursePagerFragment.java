/*
 * Shows the active semester's timetable as one page per day, from its start date to its end date.
 * Each page is a CourseTimetableFragment for its date, and each tab title uses DateTimeHelper's
 * course formatter. onActivityCreated attaches the adapter and tab strip and opens on today's
 * page; with no active semester nothing is attached and the pager stays empty. onCreateView must
 * already have found the pager and tab strip.
 */
package hk.ralteto.schoolinkdev.fragments.course;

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
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class CoursePagerFragment extends BaseFragment {

    /**
     * These are set only when an active semester exists, and the inner adapter reads the two dates
     * for every count, page and title.
     */
    public CourseSemesters semester;
    public String startDate;
    public String endDate;

    private ViewPager viewPager;
    private CourseTimetablePageAdapter pagerAdapter;
    private CenterablePageSlidingTabStrip tabStrip;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        semester = CourseSemesters.getActiveSemester();
        if (semester != null) {
            startDate = semester.startDate;
            endDate = semester.endDate;

            // Uses the child fragment manager, so the day pages belong to this fragment.
            pagerAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // The tab strip is linked after the adapter is set, so it can read the page count and
            // titles.
            tabStrip.setViewPager(viewPager);

            // Today's page index is its day offset from startDate; an offset of 10, for example,
            // opens the eleventh page. ViewPager keeps the current item within 0 to count minus
            // one, so a date outside the semester lands on the first or last page.
            String today = new DateTime().toString("yyyy-MM-dd");
            int diff = DateTimeHelper.getDateDiff(startDate, today);
            viewPager.setCurrentItem(diff);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_pager, null);

        viewPager = view.findViewById(R.id.pager);
        tabStrip = view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_course);
    }

    /**
     * Non-static so it can read startDate and endDate from the enclosing fragment.
     */
    private class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {
        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * One page per day from startDate to endDate, both included.
         */
        @Override
        public int getCount() {
            // For example, if getDateDiff returns 6 for the two dates, there are 7 pages, numbered
            // 0 to 6.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Uses the same start-plus-position arithmetic as getPageTitle, so each tab matches
            // its page. For example, position 3 is startDate plus three days.
            String date = new DateTime(startDate).plusDays(position).toString("yyyy-MM-dd");
            return CourseTimetableFragment.newInstance(date);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return new DateTime(startDate).plusDays(position).toString(DateTimeHelper.getCourseDateFormatter());
        }
    }
}
