/*
 * Shows the course menu for one user. That user is taken from the arguments, by ID first and then
 * as a serialized AppUser, or is the default user when there are no arguments. Setup loads the
 * active semester and then all courses, and either outcome of each step carries on, so the menu is
 * built even after a failed load. Timetable and attendance always appear; mentor appears for users
 * who can mark attendance, and activities too when the customer has that module. Taps go by
 * position: users who can mark attendance go to the teacher screens, others to per-user screens
 * that receive the AppUser.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;

public class CourseMainFragment extends BaseCommonListFragment {
    private AppUser user;
    private ArrayList<String> menuItems;

    /**
     * The active semester is requested before the courses, and the course load starts only from
     * this callback, whether it succeeded or failed.
     */
    private void initMenu() {
        AppManager.loadActiveSemester(new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                loadCourseData();
            }

            @Override
            public void onSuccess() {
                loadCourseData();
            }
        });
    }

    private void loadCourseData() {
        AppManager.loadAllCourses(new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                hideProgress();
                populateMenu();
            }

            @Override
            public void onSuccess() {
                hideProgress();
                populateMenu();
            }
        });
    }

    /**
     * Appends to menuItems, which is renewed only in onActivityCreated. Nothing is added if the
     * fragment has no activity by the time the UI thread runs this.
     */
    private void populateMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    CustomerInfo customer = CustomerInfo.getDefaultCustomer(application);
                    menuItems.add(getString(R.string.course_timetable));
                    menuItems.add(getString(R.string.course_attendance));

                    // Because activities sits under this check, it can only be the fourth item, at
                    // position 3, after mentor.
                    if (user.canMarkAttendance()) {
                        menuItems.add(getString(R.string.course_mentor));

                        if (customer.hasCourseActivityModule()) {
                            menuItems.add(getString(R.string.course_activities));
                        }
                    }

                    listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When arguments exist, userID wins over appUser.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                user = AppUser.findUser(getArguments().getInt("userID"));
            } else {
                if (getArguments().containsKey("appUser")) {
                    user = (AppUser) getArguments().getSerializable("appUser");
                }
            }
        } else {
            user = AppUser.getDefaultUser();
        }

        // A fresh list means populateMenu starts from an empty menu after each setup.
        menuItems = new ArrayList<String>();
        showProgress(false);
        initMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow populateMenu's order: 0 timetable, 1 attendance, 2 mentor, 3
        // activities.
        if (position == 0) {
            if (user.canMarkAttendance()) {
                pushFragment(new CoursePagerFragment());
            } else {
                SPCoursePagerFragment newFragment = new SPCoursePagerFragment();
                Bundle args = new Bundle();
                args.putSerializable("appUser", user);
                newFragment.setArguments(args);

                pushFragment(newFragment);
            }
        } else if (position == 1) {
            if (user.canMarkAttendance()) {
                pushFragment(new TeacherCourseReportMainFragment());
            } else {
                CourseReportMainFragment newFragment = new CourseReportMainFragment();
                Bundle args = new Bundle();
                args.putSerializable("appUser", user);
                newFragment.setArguments(args);

                pushFragment(newFragment);
            }
        } else if (position == 2) {
            if (user.canMarkAttendance()) {
                // The mentor screen is opened for the default user, not for the user this menu
                // shows.
                pushFragment(MentorGroupSelectionFragment.newInstance(AppUser.getDefaultUser()));
            }
        } else {
            // The label is compared as well as the position, so only the activities item opens
            // this screen.
            if (menuItems.get(position).equals(getString(R.string.course_activities))) {
                pushFragment(new CourseActivityAttendanceFragment());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the viewed user's name when it is not the default user
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.menu_course);
        } else {
            setTitle(getString(R.string.menu_course) + " - " + user.getName());
        }
    }
}
