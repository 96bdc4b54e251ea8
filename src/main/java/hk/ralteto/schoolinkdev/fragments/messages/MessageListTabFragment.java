package hk.ralteto.schoolinkdev.fragments.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One tab per message type, each a MessageListFragment for the user in the "USER" argument. With a
 * "MessageType" argument (an app menu item) only that type is shown; otherwise the types of the
 * user, and of the related users when the customer merges their lists, are shown. "SortType" is
 * handed on to the lists (default "all").
 */
public class MessageListTabFragment extends BaseFragment {
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private MessageTypePagerAdapter pageAdapter;

    private List<MessageTypes> messageTypes = new ArrayList<>();
    private AppUser user;
    /**
     * The user IDs whose unread messages are counted in the tab titles, e.g. "5" or "5,7,9".
     */
    private String countedUserIDs;
    /**
     * Set by each refreshMessageTypes and read by getItemPosition when the pager is notified.
     */
    private boolean typesChanged = false;

    /**
     * The type of the tab being shown, or null before the tabs exist.
     */
    public MessageTypes getMessageType() {
        if (pager == null || messageTypes.isEmpty()) {
            return null;
        }
        // Clamped because the list can shrink under the pager. With 3 types on page 2 and a new
        // list of 2, this returns index 1.
        return messageTypes.get(Math.min(pager.getCurrentItem(), messageTypes.size() - 1));
    }

    /**
     * Rebuilds the type list and the tab titles (with their unread counts). Safe from any thread.
     */
    public void loadTabs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls made before onActivityCreated has built the adapter do nothing.
                if (pageAdapter == null) {
                    return;
                }
                // The types are refreshed before the notifications, so typesChanged and the titles
                // are current when the pager and the strip ask for them.
                refreshMessageTypes();
                pageAdapter.notifyDataSetChanged();
                tabs.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded()) {
            return;
        }

        // A missing "USER" argument is read as 0.
        user = AppUser.findUser(getArguments().getInt("USER"));
        // Filled before the adapter exists, so the pager starts with the right number of pages.
        refreshMessageTypes();

        pageAdapter = new MessageTypePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list_tab, container, false);

        pager = (ViewPager) view.findViewById(R.id.messageTypePager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.messageTypeTabs);

        tabs.setIndicatorColor(UIHelpers.getTopBarColor(getContext()));

        return view;
    }

    private void refreshMessageTypes() {
        List<AppUser> shownUsers = new ArrayList<>();
        shownUsers.add(user);
        // The same rule as MessageListFragment.showsMergedList: the default user's list merges
        // the related users' messages.
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getContext());
        AppUser defaultUser = AppUser.getDefaultUser();
        // Only the default user's own tab merges. Other users' tabs show just their own types.
        if (customer != null && customer.appMessageListDisplay && defaultUser != null && defaultUser.userID == user.userID) {
            shownUsers.addAll(AppUser.getRelatedUsers());
        }

        List<String> userIDs = new ArrayList<>();
        Set<String> visibleTypeIDs = new HashSet<>();
        for (AppUser shownUser : shownUsers) {
            userIDs.add(Integer.toString(shownUser.userID));
            AppUserTypes userType = shownUser.getUserType();
            if (userType != null && userType.messageTypes != null) {
                // IDs are matched as exact strings, so the list must hold bare numbers such as
                // "1,3,4". Types repeated across users appear once.
                visibleTypeIDs.addAll(Arrays.asList(userType.messageTypes.split(",")));
            }
        }
        // With merging, the tab counts cover the related users too, e.g. "5,7,9".
        countedUserIDs = TextUtils.join(",", userIDs);

        List<MessageTypes> types = new ArrayList<>();
        // An ID that matches no message type leaves the screen with no tabs.
        if (getArguments().containsKey("MessageType")) {
            MessageTypes type = MessageTypes.findMessageType(getArguments().getInt("MessageType"));
            if (type != null) {
                types.add(type);
            }
        } else {
            // Tabs follow the order of getAllMessageTypes, not the order in the user types.
            List<MessageTypes> allTypes = MessageTypes.getAllMessageTypes();
            for (MessageTypes type : allTypes) {
                if (visibleTypeIDs.contains(Integer.toString(type.messageTypeID))) {
                    types.add(type);
                }
            }
        }

        // Same IDs in the same order keep the existing pages. The titles and counts are still
        // refreshed through the strip.
        typesChanged = types.size() != messageTypes.size();
        for (int i = 0; !typesChanged && i < types.size(); i++) {
            typesChanged = types.get(i).messageTypeID != messageTypes.get(i).messageTypeID;
        }
        messageTypes.clear();
        messageTypes.addAll(types);
    }

    /**
     * Asked for when the activity resumes on this screen and the shown type needs a password.
     * Cancelling leaves the screen.
     */
    public void showPasswordInputDialog() {
        // Only cancelling acts: run and onResult do nothing.
        UIHelpers.MessageListTabInputPasswordInterface listener = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void run() {
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                // Cancelling leaves the screen, so the type's messages are not shown without the
                // password.
                popFragment();
            }

            @Override
            public void onResult(JsonElement result) {
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), listener);
    }

    /**
     * Only the shown page is resumed, so the title and the list receivers follow the selected tab.
     */
    private class MessageTypePagerAdapter extends FragmentStatePagerAdapter {

        public MessageTypePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return messageTypes.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("MessageType", messageTypes.get(position).messageTypeID);
            args.putInt("USER", user.userID);
            // Lists get "all" when this screen was given no "SortType".
            args.putString("SortType", getArguments().getString("SortType", "all"));
            Fragment fragment = new MessageListFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt only when the list of types itself changed.
            return typesChanged ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            MessageTypes type = messageTypes.get(position);
            // Counts over countedUserIDs, so a merged tab includes the related users' unread
            // messages.
            int unread = Messages.countUnreadMessage(type.messageTypeID, countedUserIDs);
            if (unread > 0) {
                return type.getName() + " (" + unread + ")";
            }
            return type.getName();
        }
    }
}
