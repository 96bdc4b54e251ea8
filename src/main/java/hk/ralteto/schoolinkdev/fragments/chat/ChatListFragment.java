/*
 * Shows the current user's chat groups as a list that is filtered by a search query; tapping a
 * group opens its messages, and a menu item opens the group editor. On activity creation the
 * adapter is built and drawn once, then three fetches start: contacts, groups and pending
 * messages. Each fetch redraws the list on success and on failure. A chat push broadcast also
 * redraws the list, through a receiver that is registered in onResume and removed in onPause. The
 * search listeners and reloadList share searchQuery, so every redraw reapplies the current query
 * through the adapter and refreshes the tab badges.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatGroupListAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.CustomerHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;

public class ChatListFragment extends BaseListFragment {

    protected ChatGroupListAdapter chatGroupAdapter;
    protected AppUser currentUser;
    private String searchQuery;
    /**
     * Only intents with the chat push action cause a redraw, and only while the fragment is
     * between onResume and onPause.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.selnonor.chat.push.action")) {
                reloadList();
            }
        }
    };

    public ChatListFragment(){}

    public void fetchChatGroups(){
        // Both callbacks redraw, so a failed fetch still leaves the adapter re-filtered and the
        // badges updated.
        ChatManager.fetchChatGroups(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                reloadList();
            }

            @Override
            public void onFailure() {
                reloadList();
            }
        });
    }

    public void fetchPendingMessages(){
        ChatManager.fetchChatMessagesAndResetPending(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                reloadList();
            }

            @Override
            public void onFailure() {
                reloadList();
            }
        });
    }

    public void fetchChatContacts(){
        ChatManager.fetchChatContacts(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                reloadList();
            }

            @Override
            public void onFailure() {
                reloadList();
            }
        });
    }

    public void reloadList(){
        // Fetch and broadcast callbacks lead here, so the adapter update and badge refresh are
        // posted to the UI thread rather than run on the caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatGroupAdapter.filterGroups(searchQuery);
                UIHelpers.updateTabBadges(getActivity());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before the fetches below and before onCreateOptionsMenu, because both read
        // currentUser.userID.
        currentUser = AppUser.getDefaultUser();

        chatGroupAdapter = new ChatGroupListAdapter(getActivity());
        setListAdapter(chatGroupAdapter);

        // Draws the list once with the current query before any fetch result arrives.
        reloadList();
        fetchChatContacts();
        fetchChatGroups();
        fetchPendingMessages();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        ChatUsers chatUsers = ChatUsers.findUser(currentUser.userID);

        inflater.inflate(R.menu.chat_list, menu);
        MenuItem addGroup = menu.findItem(R.id.add_chat_group);
        MenuItem search = menu.findItem(R.id.message_search);

        DrawableCompat.setTint(addGroup.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        DrawableCompat.setTint(search.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));

        // The add button is shown when the user is a chat admin or the app policy allows group
        // creation. For example, a user with no ChatUsers record and allowCreateGroup false does
        // not see it.
        if ((chatUsers != null && chatUsers.isAdmin) || application.getAppPolicy().allowCreateGroup) {
            addGroup.setVisible(true);
        } else {
            addGroup.setVisible(false);
        }
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query means later redraws stop filtering by the old text.
                searchQuery = null;
                reloadList();

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        final SearchView searchView = (SearchView) search.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;

                // Focus leaves the field after submit. Returning false lets the SearchView keep
                // its default submit handling.
                searchView.clearFocus();

                reloadList();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the list immediately.
                searchQuery = newText;

                reloadList();

                return false;
            }
        });

        AutoCompleteTextView searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // An IllegalStateException while colouring the field is logged, and the rest of the menu
        // setup still runs.
        try {
            searchText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_hintcolor));
            searchText.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        searchText.setCursorVisible(true);

        // When the menu is rebuilt, a non-empty earlier query is restored. setQuery with submit
        // true routes it back through onQueryTextSubmit.
        if (searchQuery != null && searchQuery.length() > 0) {
            search.expandActionView();
            searchView.setQuery(searchQuery, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Bundle bundle = new Bundle();
        // The adapter position maps to a ChatGroups object, which ChatMessageFragment receives
        // serialized under the key "chatGroup".
        ChatGroups chatGroups = (ChatGroups) chatGroupAdapter.getItem(position);

        bundle.putSerializable("chatGroup", chatGroups);

        Fragment f = new ChatMessageFragment();
        f.setArguments(bundle);
        pushFragment(f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_chat_group) {
            // A null argument is passed to newInstance for the add-group action.
            Fragment f = ModifyChatGroupFragment.newInstance(null);
            pushFragment(f);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The options menu is disabled here and re-enabled in onResume, so it is rebuilt on every
        // resume.
        setHasOptionsMenu(false);

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that case is ignored.
        try {
            getActivity().unregisterReceiver(pushReceiver);
        } catch (IllegalArgumentException e) {

        }

        // The policy is null-checked here, but onResume uses it without a check.
        if (application.getAppPolicy() != null && application.getAppPolicy().isDefaultLandingPage()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title depends on whether CustomerHelper classes the app as a customer build.
        if (CustomerHelper.isCustomer(getContext())) {
            setTitle(R.string.menu_circular_and_messages);
        } else {
            setTitle(R.string.menu_chat_messages);
        }

        setHasOptionsMenu(true);

        getActivity().registerReceiver(pushReceiver, new IntentFilter("hk.selnonor.chat.push.action"));

        if (application.getAppPolicy().isDefaultLandingPage()) {
            showTab();
        }

        showWatermark("chat_list");
    }

}
