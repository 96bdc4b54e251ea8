/*
 * Builds a swipeable pager with one tab per user, where subclasses supply each page's fragment and
 * style each tab through the abstract callbacks. On every resume, loadUsers rebuilds the shared
 * user list on the UI thread, notifies the adapter, then restyles the tabs and jumps to a start
 * user. The adapter holds weak references to this fragment, to the same list instance and to the
 * default user, and it tracks live page fragments by position. The current user's ID is saved on
 * pause and becomes the next start page.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.CustomerHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseUserTabFragment extends BaseFragment {
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private UserTabPagerAdapter pageAdapter;
    /**
     * -1 means no pending start page; refreshTabs consumes a real ID once, then resets this to -1.
     */
    private int startPageUserID = -1;

    private List<AppUser> userList;
    private AppUser defaultUser;
    public static final String START_USER_ID = "start_user_id";

    public abstract void onUpdateUserTab(LinearLayout tabContainers, View tab, AppUser user);

    public abstract void onPreUserTab();

    public abstract void onPostUserTab();

    public abstract Fragment onCreateFragment();

    public abstract void onResumePageItem(Fragment fragment);

    public BaseUserTabFragment() {
    }

    public void loadUsers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Order matters: the list must be refilled before the adapter recounts it, and
                // tabs are styled last so the strip holds a child view for each user.
                refreshUsers();
                refreshPager();
                refreshTabs();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enableSlidingMenu();

        if(getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so arguments without START_USER_ID
            // give 0 rather than -1.
            startPageUserID = getArguments().getInt(START_USER_ID);
        } else {
            startPageUserID = SystemHelper.getSelectedUserId(getContext());
        }

        defaultUser = AppUser.getDefaultUser();

        // The adapter keeps this exact list object, which is why refreshUsers clears and refills
        // it in place instead of replacing it.
        userList = new ArrayList<>();
        pageAdapter = new UserTabPagerAdapter(getChildFragmentManager(), this, userList, defaultUser);

        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_tab, null);

        pager = v.findViewById(R.id.pager);
        tabs = v.findViewById(R.id.tabs);

        tabs.setIndicatorColor(UIHelpers.getTopBarColor(getContext()));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pager position indexes straight into userList; the size check avoids reading from an
        // empty list.
        if(userList.size() > 0) {
            startPageUserID = userList.get(pager.getCurrentItem()).userID;
            SystemHelper.setSelectedUserId(getContext(), startPageUserID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(CustomerHelper.showsCircularAndMessages(getContext())){
            setTitle(R.string.menu_circular_and_messages);
        } else {
            setTitle(R.string.main_fragment_title);
        }

        loadUsers();
    }

    public void refreshPager() {
        if(pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();

            // Only a page already instantiated at the current position is found; null skips the
            // subclass callback.
            Fragment fragment = pageAdapter.getFragment(pager.getCurrentItem());
            if(fragment != null) {
                onResumePageItem(fragment);
            }
        }
    }

    public void refreshTabs() {
        // The strip's first child is taken as the row of tab views, whose indexes match userList.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        int startIndex  = -1;

        onPreUserTab();

        for(int i = 0; i < userList.size(); i++) {
            onUpdateUserTab(strip, strip.getChildAt(i), userList.get(i));

            // Only the first matching user is taken; for example, start ID 7 with users [3, 7]
            // selects index 1.
            if(startIndex == -1 && startPageUserID != -1 && userList.get(i).userID == startPageUserID) {
                startIndex = i;
            }
        }
        if(startIndex != -1) {
            pager.setCurrentItem(startIndex);
            // Clearing the ID lets later refreshes keep the page the user swiped to instead of
            // jumping back.
            startPageUserID = -1;
        }

        onPostUserTab();
    }

    public void refreshUsers() {
        userList.clear();

        userList.addAll(AppUser.getRelatedUsers());

        if(defaultUser != null && !defaultUser.hideUserTab()) {
            // The default user always comes after all related users, unless it hides its tab.
            userList.add(defaultUser);
        }

        if(userList.size() == 0) {
            // An empty list still reaches the tab notification below, so the strip is emptied too.
            UIHelpers.showMessageDialog(getActivity(), R.string.main_fragment_account_error_title, R.string.main_fragment_account_error_message, null);
        }


        if(tabs != null) {
            tabs.notifyDataSetChanged();
        }
    }

    private static class UserTabPagerAdapter extends FragmentStatePagerAdapter {
        private WeakReference<BaseUserTabFragment> fragmentRef;
        private WeakReference<List<AppUser>> userListRef;
        private WeakReference<AppUser> defaultUserRef;

        /**
         * Maps position to live page fragment, filled in instantiateItem and pruned in
         * destroyItem.
         */
        private SparseArrayCompat<Fragment> fragments = new SparseArrayCompat<>();

        public UserTabPagerAdapter(FragmentManager fm, BaseUserTabFragment fragment, List<AppUser> userList, AppUser defaultUser) {
            super(fm);

            fragmentRef = new WeakReference<BaseUserTabFragment>(fragment);
            userListRef = new WeakReference<List<AppUser>>(userList);
            defaultUserRef = new WeakReference<AppUser>(defaultUser);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Reads the shared list each time, so notifyDataSetChanged picks up the refilled
            // users.
            return userListRef.get().size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Each page receives only the user's ID under "USER"; the fragment class comes from
            // the host's onCreateFragment.
            args.putInt("USER", userListRef.get().get(position).userID);
            Fragment fragment = fragmentRef.get().onCreateFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AppUser user = userListRef.get().get(position);
            // When the default user asks for it, every other user's title gets the default user's
            // type name appended.
            if(defaultUserRef.get().showTypeInUserTab() && defaultUserRef.get().userID != user.userID) {
                return user.getName() + defaultUserRef.get().getUserType().getName();
            }
            return userListRef.get().get(position).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a restored fragment without calling getItem, so recording
            // here keeps getFragment accurate either way.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }
}
