/*
 * Pages through course unit reports, one CourseReportListItemFragment per report, starting at a
 * chosen index. newInstance stores the user id, start position and report list in the arguments.
 * onCreateView reads the user and reports back, and onActivityCreated, which runs after it,
 * attaches the page adapter and jumps to the start page. onResume titles the screen by the user.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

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
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;

import java.util.ArrayList;

public class CourseUnitDetailPagerFragment extends BaseFragment {

    ViewPager pager;
    private CourseUnitDetailPageAdapter pageAdapter;

    ArrayList<CourseAttendanceReport> reports;
    AppUser user;

    public static CourseUnitDetailPagerFragment newInstance(int userId, int startPosition, ArrayList<CourseAttendanceReport> reports) {
        Bundle args = new Bundle();
        args.putInt("userID", userId);
        args.putInt("startPosition", startPosition);
        // The list goes into the bundle as a Serializable under "jsonObject" and is read back in
        // onCreateView.
        args.putSerializable("jsonObject", reports);
        CourseUnitDetailPagerFragment fragment = new CourseUnitDetailPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        pageAdapter = new CourseUnitDetailPageAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);

        // Set after the adapter is attached, so the start position refers to a page that exists.
        pager.setCurrentItem(getArguments().getInt("startPosition"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_report_pager, null);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setClickable(false);

        // A negative id selects the default user; otherwise the user is looked up by id, and
        // onResume falls back to the plain title if that lookup gives null.
        user = getArguments().getInt("userID") < 0? AppUser.getDefaultUser() : AppUser.findUser(getArguments().getInt("userID"));
        reports = (ArrayList<CourseAttendanceReport>) getArguments().getSerializable("jsonObject");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (user != null) {
            if (AppUser.getDefaultUser().userID == user.userID) {
                setTitle(R.string.course_attendance);
            } else {
                setTitle(getString(R.string.course_attendance) + " - " + user.getName());
            }
        } else {
            setTitle(R.string.course_attendance);
        }
    }

    private class CourseUnitDetailPageAdapter extends FragmentStatePagerAdapter {
        public CourseUnitDetailPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Passes the list size as maxPosition, so each page can tell whether it is first or
            // last and show its arrows to match.
            return CourseReportListItemFragment.newInstance(reports.get(position), position, reports.size());
        }
    }
}
