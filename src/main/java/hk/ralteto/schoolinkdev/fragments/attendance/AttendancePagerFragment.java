/*
 * Shows one timetable page per day of the current school year, from 1 September to 31 August, in a
 * swipeable pager with a tab strip of dates. onCreateView finds the pager and tab strip;
 * onActivityCreated, which runs later, works out the year bounds, attaches the adapter and jumps
 * to today's page. The adapter reads startDate and endDate on every call, so both must be set
 * before it is attached.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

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
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import java.util.Calendar;

import org.joda.time.DateTime;

public class AttendancePagerFragment extends BaseFragment {

    private ViewPager viewPager;
    private CenterablePageSlidingTabStrip tabStrip;
    private TimetablePageAdapter pageAdapter;
    public String startDate;
    public String endDate;

    public AttendancePagerFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        // September starts a new school year. In month 9 or later of year Y the range is Y-09-01
        // to (Y+1)-08-31, while in month 3 of year Y it is (Y-1)-09-01 to Y-08-31.
        int startYear = month >= 9 ? year : year - 1;
        int endYear = month >= 9 ? year + 1 : year;
        
        this.startDate = String.format("%d-%02d-%02d", startYear, 9, 1);
        this.endDate = String.format("%d-%02d-%02d", endYear, 8, 31);
        
        pageAdapter = new TimetablePageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);
        tabStrip.setViewPager(viewPager);
        // Today's page index is its day count from startDate, so on 1 September itself it is 0.
        viewPager.setCurrentItem(DateTimeHelper.getDateDiff(startDate, new DateTime().toString("yyyy-MM-dd")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendance_pager, null);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_teaching_classes);
    }

    /* Page Adapter */

    private class TimetablePageAdapter extends FragmentStatePagerAdapter {
        public TimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per day from 1 September to 31 August, both included.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position p maps to startDate plus p days; getPageTitle uses the same sum, so each
            // tab names its own page's date.
            DateTime dateTime = new DateTime(startDate).plusDays(position);
            return AttendanceTimetableFragment.newInstance(dateTime.toString("yyyy-MM-dd"));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DateTime dateTime = new DateTime(startDate).plusDays(position);
            return dateTime.toString(DateTimeHelper.getCourseDateFormatter());
        }
    }
}
