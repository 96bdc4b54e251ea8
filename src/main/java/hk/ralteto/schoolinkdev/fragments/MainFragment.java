package hk.ralteto.schoolinkdev.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * The main message screen: one tab per user, each holding that user's message types
 * (MessageListTabFragment). A user's tab shows the number of that user's unread messages.
 */
public class MainFragment extends BaseUserTabFragment {

    /**
     * The count is appended only when above zero, so a user with 3 unread messages gets " (3)"
     * after the title and one with none keeps the bare title. Users without a user type get no
     * count.
     */
    @Override
    public void onUpdateUserTab(LinearLayout tabContainers, View tab, AppUser user) {
        // The tab strip is rebuilt before every refresh, so the count is appended to a fresh title.
        if (tab instanceof TextView && user.getUserType() != null) {
            int unread = Messages.countAllUnreadMessage(user);
            if (unread > 0) {
                ((TextView) tab).append(" (" + unread + ")");
            }
        }
    }

    @Override
    public void onPreUserTab() {
    }

    @Override
    public void onPostUserTab() {
        // Runs after the user tabs are updated, so the activity's tab badges are refreshed from
        // the same unread state.
        UIHelpers.updateTabBadges(getActivity());
    }

    @Override
    public Fragment onCreateFragment() {
        return new MessageListTabFragment();
    }

    /**
     * The cast holds because every page comes from onCreateFragment. Reloading on resume brings
     * the type tabs and their counts up to date.
     */
    @Override
    public void onResumePageItem(Fragment fragment) {
        ((MessageListTabFragment) fragment).loadTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom messages / chat tabs exist only when the customer and the user have chat.
        if (tabsEnabledForCustomer()) {
            // Reselects tab 0 on every resume, so coming back to this screen starts on the first
            // tab.
            showTab(0);
        }
    }
}
