/*
 * Builds the stamp menu for the default user and routes taps to the stamp web pages. Users who can
 * mark stamps get three staff entries, whose display names come from the customer's StampSettings.
 * Other users get their own name (when they can take stamps) followed by related users. With at
 * most one such entry, the list is skipped and the current user's records replace this screen.
 * onItemClick must mirror the order and naming used in onActivityCreated, since it maps taps back
 * by name or by position.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;

import java.util.ArrayList;
import java.util.List;

public class StampMainFragment extends BaseCommonListFragment {
    /**
     * Per-customer settings that supply the menu title and every entry's display name. They are
     * loaded in onActivityCreated and read by each open method, by onItemClick and by onResume.
     */
    StampSettings stampSettings;
    private ArrayList<String> menuItems;
    /**
     * Assigned only in the non-marking branch of onActivityCreated, so it stays null for users who
     * can mark stamps.
     */
    private List<AppUser> relatedUsers;
    private AppUser currentUser;

    /**
     * Passes the author's ID under "userID" and sets pendingTitle to the settings' name for the
     * create entry, then pushes the page on top of this menu.
     */
    public void openCreateStamps(AppUser author) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", author.userID);

        StampCreateStampsFragment fragment = new StampCreateStampsFragment();
        fragment.setArguments(bundle);
        fragment.pendingTitle = stampSettings.getMenuItemName(getString(R.string.stamp_menu_create_student_stamps));

        pushFragment(fragment);
    }

    public void openExchangeStamps(AppUser author) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", author.userID);

        StampExchangeStampsFragment fragment = new StampExchangeStampsFragment();
        fragment.setArguments(bundle);
        fragment.pendingTitle = stampSettings.getMenuItemName(getString(R.string.stamp_menu_exchange_rewards));

        pushFragment(fragment);
    }

    public void openSearchStudents(AppUser user) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", user.userID);

        StampSearchStudentsFragment fragment = new StampSearchStudentsFragment();
        fragment.setArguments(bundle);
        fragment.pendingTitle = stampSettings.getMenuItemName(getString(R.string.stamp_menu_view_student_stamp_records));

        pushFragment(fragment);
    }

    /**
     * Unlike the other open methods, this sets the public title field, which StampRecordsFragment
     * applies in its own onResume.
     */
    public void openStampRecords(AppUser user) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", user.userID);

        StampRecordsFragment fragment = new StampRecordsFragment();
        fragment.setArguments(bundle);
        fragment.title = stampSettings.getMenuItemName(getString(R.string.stamp_menu_stamp_records));

        pushFragment(fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Settings must be loaded before any menu name below is built, because every entry text
        // goes through them.
        stampSettings = StampSettings.findByCustomer(application.getCustomer().customerID);

        currentUser = AppUser.getDefaultUser();

        menuItems = new ArrayList<>();

        // Each staff entry name runs through the same settings call that onItemClick uses later,
        // so the later equals checks can match.
        if (currentUser.canMarkStamp()) {
            menuItems.add(stampSettings.getMenuItemName(getString(R.string.stamp_menu_view_student_stamp_records)));
            menuItems.add(stampSettings.getMenuItemName(getString(R.string.stamp_menu_create_student_stamps)));
            menuItems.add(stampSettings.getMenuItemName(getString(R.string.stamp_menu_exchange_rewards)));

            listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
        } else {
            // A student who can take stamps sees their own name first, which is why onItemClick
            // offsets the other positions by one.
            if (currentUser.canTakeStamp()) {
                menuItems.add(currentUser.getName());
            }

            relatedUsers = AppUser.getRelatedUsers();

            for (AppUser user : relatedUsers) {
                menuItems.add(user.getName());
            }

            // Only with two or more entries is a list shown. Otherwise the records page for the
            // current user's ID replaces this fragment; for example, a student with no related
            // users goes straight to their own records.
            if (menuItems.size() > 1) {
                listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("userID", currentUser.userID);

                StampRecordsFragment fragment = new StampRecordsFragment();
                fragment.setArguments(bundle);
                fragment.title = stampSettings.getMenuItemName(getString(R.string.stamp_menu_stamp_records));

                switchFragment(fragment);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For stamp markers, taps are matched by display name rather than position, so the names
        // must come from the same settings calls as in onActivityCreated.
        if (currentUser.canMarkStamp()) {
            String itemName = menuItems.get(position);
            if (itemName.equals(stampSettings.getMenuItemName(getString(R.string.stamp_menu_view_student_stamp_records)))) {
                openSearchStudents(currentUser);
            } else if (itemName.equals(stampSettings.getMenuItemName(getString(R.string.stamp_menu_create_student_stamps)))) {
                openCreateStamps(currentUser);
            } else if (itemName.equals(stampSettings.getMenuItemName(getString(R.string.stamp_menu_exchange_rewards)))) {
                openExchangeStamps(currentUser);
            } else {
                int otherStudentIndex = position - (itemName.length() - relatedUsers.size());
                openStampRecords(relatedUsers.get(otherStudentIndex));
            }
        } else if (currentUser.canTakeStamp()) {
            // The current user's own entry is listed first
            if (position == 0) {
                openStampRecords(currentUser);
            } else {
                // Shift by one to skip the user's own entry; for example, position 2 maps to
                // relatedUsers index 1.
                openStampRecords(relatedUsers.get(position - 1));
            }
        } else {
            // Without an own entry, list positions equal relatedUsers indexes.
            openStampRecords(relatedUsers.get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen title comes from the customer's settings, not a fixed string.
        setTitle(stampSettings.getMenuName());
    }
}
