/*
 * Builds the attendance menu as a list of text rows and opens the screen that matches a tapped
 * row. For users who can mark attendance, onActivityCreated starts a chain: loadTeachingMenu asks
 * for the attendance settings, loadRecordsMenu asks for away options, and only then populateList
 * appends related users' names and shows the list. Other users skip the chain. The shared
 * menuItems order decides how onItemClick maps a position back to a student.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public class AttendanceMainFragment extends BaseCommonListFragment {
    
    /**
     * Default user, read once in onActivityCreated; every server call and permission check here
     * uses it.
     */
    private AppUser currentUser;
    /**
     * Row labels in display order: teaching entries, then the records entries, then one name per
     * related user.
     */
    private ArrayList<String> menuItems;
    /**
     * Related users as last read by populateList; their names fill the tail of menuItems in this
     * order.
     */
    private List<AppUser> relatedUsers;
    
    public AttendanceMainFragment() {
        super();
    }
    
    /**
     * Second step of menu loading, run after the teaching settings call. The check records entry
     * is added on success and on error. Only on success, and only when canView is true, is the
     * activity entry added first. A null result adds neither, and the list still shows the rows
     * found so far.
     */
    public void loadRecordsMenu() {
        AppManager.loadAwayOptions(currentUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                System.out.println(result);
                hideProgress();
                if (result != null) {
                    if (result.getAsJsonObject().get("canView").getAsBoolean()) {
                        menuItems.add(getString(R.string.attendance_menu_activity));
                    }
                    menuItems.add(getString(R.string.attendance_menu_check_records));
                }
                // The list is filled on the UI thread, because adapter changes belong there and
                // the callback is not assumed to run on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateList();
                    }
                });
            }
                
            @Override
            public void onError(Exception error) {
                hideProgress();
                menuItems.add(getString(R.string.attendance_menu_check_records));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateList();
                    }
                });
            }
        });
    }
    
    /**
     * First step of menu loading. It adds one row for each enabled way of taking attendance, then
     * continues to loadRecordsMenu on both success and error, so the progress indicator is hidden
     * and the list is built either way.
     */
    public void loadTeachingMenu() {
        AppManager.loadAttendanceSetting(currentUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                hideProgress();
                if (result != null) {
                    JsonObject object = result.getAsJsonObject();
                    // The order of these checks fixes the order of the teaching rows on screen;
                    // each flag is read through APIHelper.jsonBoolean.
                    if (APIHelper.jsonBoolean(object.get("takeBySchedule"))) {
                        menuItems.add(getString(R.string.attendance_menu_teaching_classes));
                    }
                    if (APIHelper.jsonBoolean(object.get("takeByClass"))) {
                        menuItems.add(getString(R.string.attendance_menu_all_classes));
                    }
                    if (APIHelper.jsonBoolean(object.get("takeByGroup"))) {
                        menuItems.add(getString(R.string.attendance_menu_all_groups));
                    }
                    if (APIHelper.jsonBoolean(object.get("takeByUserGroup"))) {
                        menuItems.add(getString(R.string.attendance_menu_all_user_groups));
                    }
                    if (APIHelper.jsonBoolean(object.get("takeBySpecialDay"))) {
                        menuItems.add(getString(R.string.attendance_menu_all_special_day));
                    }
                }
                loadRecordsMenu();
            }
                
            @Override
            public void onError(Exception error) {
                hideProgress();
                loadRecordsMenu();
            }
        });
    }
    
    /**
     * Final step of menu loading: appends related users' names after the rows already present and
     * shows them. With no rows at all, the current user's own records replace this screen through
     * switchFragment rather than being pushed on top of it.
     */
    public void populateList() {
        // You have an optional layer of students
        relatedUsers = AppUser.getRelatedUsers();
        
        for (AppUser user : relatedUsers) {
            menuItems.add(user.getName());
        }
        
        if (menuItems.size() > 0) {
            ListAdapter adapter = new CommonListArrowAdapter(getActivity(), menuItems);
            listView.setAdapter(adapter);
        } else {
            // If you have no student, launch record system directly
            Bundle data = new Bundle();
            data.putInt("studentUserID", currentUser.userID);
            Fragment fragment = new StudentRecordsFragment();
            fragment.setArguments(data);
            switchFragment(fragment);
        }
    }
    
    public void openStudentRecords(AppUser student) {
        Bundle data = new Bundle();
        data.putInt("studentUserID", student.userID);
        Fragment f = new StudentRecordsFragment();
        f.setArguments(data);
        pushFragment(f);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        currentUser = AppUser.getDefaultUser();
        
        // Options
        menuItems = new ArrayList<String>();
        // Marking users get the server-driven rows, and the progress indicator stays up until the
        // first callback hides it; other users go straight to populateList.
        if (currentUser.canMarkAttendance()) {
            showProgress();
            loadTeachingMenu();
        } else {
            populateList();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (currentUser.canMarkAttendance()) {
            String item = menuItems.get(position);

            if (item.equals(getString(R.string.attendance_menu_teaching_classes))) {
                pushFragment(new AttendancePagerFragment());
            } else if (item.equals(getString(R.string.attendance_menu_all_classes))) {
                pushFragment(new AttendanceClassesFragment());
            } else if (item.equals(getString(R.string.attendance_menu_all_groups))) {
                pushFragment(new AttendanceGroupsFragment());
            } else if (item.equals(getString(R.string.attendance_menu_all_user_groups))) {
                pushFragment(new AttendanceUserGroupsFragment());
            } else if (item.equals(getString(R.string.attendance_menu_check_records))) {
                pushFragment(new AttendanceRecordsFragment());
            } else if (item.equals(getString(R.string.attendance_menu_activity))) {
                pushFragment(new AttendanceActivityFragment());
            } else if (item.equals(getString(R.string.attendance_menu_all_special_day))) {
                pushFragment(new AttendanceSpecialDayFragment());
            } else {
                // Any other row is a student name, and students fill the last relatedUsers.size()
                // rows. With 3 labels and 2 students, menuItems has 5 rows, so position 4 gives 4
                // - (5 - 2) = 1, the second student.
                AppUser student = relatedUsers.get(position - (menuItems.size() - relatedUsers.size()));
                openStudentRecords(student);
            }
        } else {
            // Without marking rights, menuItems holds only student names, so the position is the
            // student index.
            AppUser student = relatedUsers.get(position);
            openStudentRecords(student);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        setTitle(R.string.menu_attendance);
    }
}
