package hk.ralteto.schoolinkdev;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.activeandroid.query.Delete;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.helpers.CustomerHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.UpdateManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.leave.LeaveApplications;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends BaseActionBarActivity {

    /**
     * Request code that lets onActivityResult recognise the result of the Play services error
     * dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1972;
    private UpdateManager updateManager;
    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context base) {
        // The context is wrapped before super so the activity's resources use the stored language
        // instead of the system one.
        base = MyContextWrapper.attachLanguage(base);
        super.attachBaseContext(base);
    }

    public void checkGooglePlayService() {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Only errors the user can fix get a dialog. Other failures go on without any prompt.
        if (statusCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(statusCode)) {
                googleApiAvailability.getErrorDialog(this, statusCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }
    }

    /**
     * apply() writes in the background, so a read right after this may still see the old flag.
     */
    public void clearPreference() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("firstTimeLogin");
        editor.apply();
    }

    /**
     * The flag travels to SyncService under the extra key "fetchMessages".
     */
    public void fetchMessages(boolean fetchUsers) {
        Intent updateIntent = new Intent(MainActivity.this, SyncService.class);
        updateIntent.putExtra("fetchMessages", fetchUsers);
        startService(updateIntent);
    }

    /**
     * Clears the badge on the calling thread, deletes all local tables on the application
     * executor, then goes back to the main thread to reset the screen. The executor keeps the
     * database work off the main thread.
     */
    public void forceLogout() {
        ShortcutBadger.removeCount(this.application);
        this.application.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new Delete()
                        .from(AppUser.class)
                        .execute();
                new Delete()
                        .from(Messages.class)
                        .execute();
                new Delete()
                        .from(AppMenuItems.class)
                        .execute();
                new Delete()
                        .from(LeaveApplications.class)
                        .execute();
                new Delete()
                        .from(ChatUsers.class)
                        .execute();
                new Delete()
                        .from(ChatGroups.class)
                        .execute();
                new Delete()
                        .from(ChatMessages.class)
                        .execute();
                new Delete()
                        .from(LocalChatMessages.class)
                        .execute();
                new Delete()
                        .from(CustomerInfo.class)
                        .execute();

                // The in-memory user and the default customer are reset after their rows are
                // deleted and before the startup screen is shown.
                MainActivity.this.application.setCurrentUser(null);

                CustomerInfo.setDefaultCustomerID(MainActivity.this.application, 0);

                // Clear the first-time login flag
                clearPreference();

                // This code runs on the executor, so the tab and fragment changes have to be
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearTabs();
                        switchContent(getStartupFragment());
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case PLAY_SERVICES_RESOLUTION_REQUEST: {
                // After the user resolves the Play services problem, this sends the same
                // PushBootReceiver broadcast that onCreate sends.
                if (resultCode == RESULT_OK) {
                    Intent pushIntent = new Intent(MainActivity.this, PushBootReceiver.class);
                    sendBroadcast(pushIntent);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // for cancel notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match the ones used when the notification was posted, or nothing is
        // cancelled.
        notificationManager.cancel("SelnoNorLog", 0);

        updateManager = new UpdateManager(this);
        updateManager.checkForUpdates();

        prefs = PreferenceHelper.getSharedPreferences(MainActivity.this);

        // The Play services check runs only when SystemHelper reports Google Play as installed.
        if (SystemHelper.isGooglePlayInstalled(this)) {
            checkGooglePlayService();
        }

        // Sent on every creation, whatever the Play services check found.
        Intent pushIntent = new Intent(MainActivity.this, PushBootReceiver.class);
        sendBroadcast(pushIntent);
    }

    /**
     * Registered in onResume and removed in onPause, so it only fires while the activity is in the
     * foreground.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.selnonor.push.action")) {
                // Refresh message if new message arrived
                fetchMessages(true);
            }
        }
    };
    /**
     * Each SyncService flag refreshes only the fragment on screen now. One intent can carry
     * several flags, so loadUsers may run more than once.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("hk.selnonor.network.data.action")){
                if(SyncService.hasIntentExtra(intent, "UPDATED_MESSAGE_TYPES")){
                    if(mContent instanceof MainFragment) {
                        ((MainFragment)mContent).loadUsers();
                    }
                    if(mContent instanceof AppMenuFragment){
                        ((AppMenuFragment) mContent).refreshAdapter();
                    }
                }
                if(SyncService.hasIntentExtra(intent, "UPDATED_MESSAGES")){
                    if(mContent instanceof MainFragment) {
                        ((MainFragment)mContent).loadUsers();
                    }
                    if(mContent instanceof AppMenuFragment){
                        ((AppMenuFragment) mContent).refreshAdapter();
                    }
                    if(mContent instanceof MessageListTabFragment){
                        ((MessageListTabFragment) mContent).loadTabs();
                    }
                }
                if(SyncService.hasIntentExtra(intent, "UPDATED_RELATED_USERS")){
                    if(mContent instanceof MainFragment) {
                        ((MainFragment)mContent).loadUsers();
                    }
                }

                // Checked last, so the refreshes above run before the local data is cleared.
                if(SyncService.hasIntentExtra(intent, "FORCE_LOGOUT")){
                    // Logout forcefully
                    // Clear all local data and show the startup screen
                    forceLogout();
                }
            }
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That exception is ignored here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister receivers
        try {
            unregisterReceiver(networkReceiver);
            unregisterReceiver(pushReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * When the screen shows a message type that needs a password, and the current user can reply
     * to it, the password prompt is shown again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mContent instanceof MessageListTabFragment) {
            MessageTypes messageType = ((MessageListTabFragment) mContent).getMessageType();
            // The getDefaultUser() null check must come before canReplyMessage is called.
            if (messageType != null && messageType.enablePasswordValidation && AppUser.getDefaultUser() != null && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID)) {
                ((MessageListTabFragment) mContent).showPasswordInputDialog();
            }

            // Handle password for MessagePassword enable for the Message Type
        } else if (mContent instanceof ParentSelectMessageShowUserFragment) {
            MessageTypes messageType = ((ParentSelectMessageShowUserFragment) mContent).getMessageType();
            if (messageType != null && messageType.enablePasswordValidation && AppUser.getDefaultUser() != null && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID)) {
                ((ParentSelectMessageShowUserFragment) mContent).showPasswordInputDialog();
            }
        }else if(mContent instanceof BaseMessageDetailFragment) {
            MessageTypes messageType = ((BaseMessageDetailFragment) mContent).getMessageType();
            if (messageType != null && messageType.enablePasswordValidation && AppUser.getDefaultUser() != null && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID)) {
                ((BaseMessageDetailFragment) mContent).showPasswordInputDialog();
            }
        }
        // Register receiver and start service
        registerReceiver(networkReceiver, new IntentFilter("hk.selnonor.network.data.action"));
        // Pairs with the unregister calls in onPause. SyncService is started again on every
        // resume.
        registerReceiver(pushReceiver, new IntentFilter("hk.selnonor.push.action"));
        startService(new Intent(this, SyncService.class));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
        CustomerInfo customer = application.getCustomerInfo();
        if(customer != null && customer.hasChatModule()) {
            AppUser user = AppUser.getDefaultUser();
            if(user != null && user.canChatMessage()) {
                // Position 0 is messages and position 1 is chat, matching the order of addTabItem
                // in showNextContent. Any other position is ignored.
                switch (mTabLayout.getSelectedTabPosition()) {
                    case 0: {
                        switchContent(new MainFragment());
                        break;
                    }
                    case 1: {
                        switchContent(new ChatListFragment());
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void showNextContent() {
        super.showNextContent();

        if((mContent instanceof MainFragment || mContent instanceof ChatListFragment) && tabsEnabledForCustomer()){
            // Tabs are added only when there are none yet, so going back to these fragments does
            // not add duplicates.
            if(mTabLayout.getTabCount() == 0) {
                if (CustomerHelper.useTabTitles(getApplicationContext())) {
                    addTabItem(R.string.tab_messages, R.drawable.ic_menu_message);
                    addTabItem(R.string.tab_chat_messages, R.drawable.ic_menu_chat);
                } else {
                    addTabItem(R.string.menu_messages, R.drawable.ic_menu_message);
                    addTabItem(R.string.menu_chat_messages, R.drawable.ic_menu_chat);
                }
                setUpTablayout();
            }
        }
    }

    /**
     * The same customer and user checks that onTabSelected uses before it switches tabs.
     */
    public boolean tabsEnabledForCustomer(){
        CustomerInfo customer = application.getCustomerInfo();
        if(customer != null && customer.hasChatModule()) {
            AppUser user = AppUser.getDefaultUser();
            if(user != null && user.canChatMessage()) {
                return true;
            }
        }
        return false;
    }
}
