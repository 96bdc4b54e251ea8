/*
 * The grid shows the menu items already stored in the local table, ordered by sortOrder. It then
 * asks AppManager to sync them and rereads the table when the sync succeeds. menuItems is the one
 * list shared with the adapter: refreshing replaces its contents in place, and clicks index into
 * it by grid position. onViewCreated must find the grid before onActivityCreated attaches the
 * adapter, and onResume rereads the table each time the screen returns.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AppMenuGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Home grid of the stored app menu items (from /rest/appMenuItems). A message-type item opens
 * that type's message list, the chat item opens the chat list, and any other item opens what the
 * side menu opens for the same menuType.
 */
public class AppMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Found in onViewCreated; onActivityCreated assumes it is already set.
     */
    private GridView gridView;
    /**
     * Null until onActivityCreated runs, and refreshAdapter does nothing while it is null.
     */
    private AppMenuGridAdapter adapter;
    /**
     * The same instance is handed to the adapter, so it is refilled in place rather than replaced.
     */
    private List<AppMenuItems> menuItems = new ArrayList<>();

    /**
     * Rereads the stored items and redraws the grid, badges included. Safe from any thread.
     */
    public void refreshAdapter() {
        // Sync callbacks may arrive on another thread, so both the read and the adapter update run
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A refresh that comes before onActivityCreated, or after it returned early, has
                // no adapter to update.
                if (adapter == null)
                    return;
                List<AppMenuItems> items = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
                // clear and addAll keep the list the adapter holds, so notifyDataSetChanged sees
                // the new rows. Assigning a new list would leave the grid showing the old one.
                menuItems.clear();
                menuItems.addAll(items);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment no longer attached gets no adapter and starts no sync.
        if (!isAdded())
            return;

        adapter = new AppMenuGridAdapter(getActivity(), getLayoutInflater(), menuItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // The stored items show at once; a successful sync redraws them with fresh counts.
        AppManager.syncAppMenuItems(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshAdapter();
            }

            // When the sync fails, the stored items stay on screen unchanged.
            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.appMenuGrid);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions match menuItems order, because the adapter draws this same list.
        AppMenuItems item = menuItems.get(position);
        // Type 0 is a message-type item: menuReferenceID is passed as the message type, together
        // with the default user's ID.
        if (item.menuType == 0) {
            Bundle args = new Bundle();
            args.putInt("MessageType", item.menuReferenceID);
            args.putInt("USER", AppUser.getDefaultUser().userID);
            MessageListTabFragment fragment = new MessageListTabFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (item.menuType == 6) {
            pushFragment(new ChatListFragment());
        } else {
            // Other types go to the side menu fragment, which maps a menuType to a screen. If it
            // returns null for that type, the click does nothing.
            MenuListFragment menu = (MenuListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menuFragment);
            Fragment fragment = menu.getMenuFragment(item.menuType, null);
            if (fragment != null)
                pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when a default customer is stored; otherwise the previous title
        // stays.
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getContext());
        if (customer != null) {
            setTitle(customer.getName());
        }
        enableSlidingMenu();
        hideTab();
        // Rereads the table on every return to this screen, so counts changed elsewhere show
        // without waiting for a sync.
        refreshAdapter();
    }
}
