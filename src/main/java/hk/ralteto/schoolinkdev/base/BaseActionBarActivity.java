/*
 * Runs one main screen that shows a single content fragment in the frame_content container, with a
 * side drawer, a toolbar and an optional row of tabs. switchContent only records a pending
 * fragment; showNextContent then empties the back stack and shows it as the new root. That happens
 * right away, or in onDrawerClosed once the open drawer has closed. pushContent and addContent
 * stack fragments on the back stack instead, and onBackStackChanged keeps mContent and the
 * toolbar's drawer icon or up arrow in line with that stack. Push-notification extras are sent to
 * their screens by openFromNotification, and isOpenFromNotification sends later back presses
 * through backPageFromNotification.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SelnoNorApplication;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyAcknowledgedRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.TabData;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;
import hk.ralteto.schoolinkdev.push.helpers.PushDataHelper;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the back-stack listener in onCreate and as the tab listener in
 * setUpTablayout, so both sets of callbacks land here.
 */
public class BaseActionBarActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, TabLayout.OnTabSelectedListener {
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected MenuListFragment mMenuFragment;
    protected SelnoNorApplication application;
    /**
     * Back-stack size as of the last onBackStackChanged; it starts at -1 so the first change reads
     * mContent from the frame. showNextContent sets it to 0 before popping, and that makes the
     * next change skip the frame lookup.
     */
    private int backStackCount = -1;
    /**
     * mContent is the fragment this activity treats as current; mNextContent is the fragment
     * waiting for showNextContent to display it.
     */
    protected Fragment mContent, mNextContent;
    /**
     * True while a switchContent request is pending; showNextContent does nothing unless it is
     * set.
     */
    protected boolean mChangeContent;
    /**
     * Set when a notification opened the current screen. While it is true, back presses and
     * toolbar navigation clicks go through backPageFromNotification. It is kept across recreation
     * through the saved state.
     */
    protected boolean isOpenFromNotification = false;
    protected Tracker tracker;
    protected ProgressBar mProgressBar;
    private CharSequence mTitle, mSubTitle;
    protected Toolbar mToolbar;
    protected TabLayout mTabLayout;
    /**
     * One entry per tab, in the same order as the tabs in mTabLayout; refreshTabs and getTabView
     * index into it by tab position.
     */
    protected ArrayList<TabData> tabDatas = new ArrayList<TabData>();
    /**
     * Position of the selected tab. onTabSelected updates it, a chat notification sets it to 1,
     * and setUpTablayout uses it to choose the tab that starts selected.
     */
    protected int mSelectedTab = 0;
    protected boolean tabShowing = false;

    /**
     * Only adds data, with a badge count of 0; the tab view appears only when setUpTablayout runs
     * while the layout has no tabs yet.
     */
    public void addTabItem(int string, int image) {
        tabDatas.add(new TabData(string, image, 0));
    }

    /**
     * Runs after onCreate. A fresh launch picks its first screen here, and a recreated activity
     * rebuilds its tab and toolbar state from the bundle written by onSaveInstanceState.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        // On a fresh launch the startup fragment is shown only when the launch intent was not
        // routed to a screen by a notification.
        if (savedInstanceState == null) {
            if (!openFromNotification(getIntent())) {
                switchContent(getStartupFragment());
            }
            // On a fresh launch tabDatas holds only what was added with addTabItem before this
            // point.
            setUpTablayout();
        } else {
            isOpenFromNotification = savedInstanceState.getBoolean("isOpenFromNotification");
            mSelectedTab = savedInstanceState.getInt("selectedTab");
            tabShowing = savedInstanceState.getBoolean("tabShowing");
            // The restored list replaces the current one, so tab items added before this point are
            // dropped.
            tabDatas = (ArrayList<TabData>) savedInstanceState.getSerializable("tabDatas");
            setUpTablayout();
            // The fragment manager restores the fragment by itself, but mContent is not saved, so
            // it is read back from the frame.
            mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);
            // showTab() passes -1, which selects nothing, so the tab setUpTablayout marked as
            // selected stays selected.
            if (tabShowing) {
                showTab();
            } else {
                hideTab();
            }
            // enableDrawer runs first and checkDrawerStatus then switches to the up arrow when
            // there is a back stack or a notification screen.
            enableDrawer();
            checkDrawerStatus();
            updateToolbarStyle();
        }
    }

    /**
     * Shows each tab's badge count. The BadgeView is created on first use and cached in the tab's
     * custom-view tag. tabDatas must have an entry for every tab, and every tab needs a custom
     * view with a badgeViewContainer. A count of 0 hides the badge, and a count of 3 shows the
     * text "3".
     */
    public void refreshTabs() {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            View tabView = mTabLayout.getTabAt(i).getCustomView();
            View frameLayout = tabView.findViewById(R.id.badgeViewContainer);
            BadgeView badgeLabel = (BadgeView) tabView.getTag();
            if (badgeLabel == null) {
                badgeLabel = new BadgeView(this, frameLayout);
                badgeLabel.setBadgePosition(BadgeView.POSITION_CENTER);
                badgeLabel.setBadgeMargin(100, 0);
                badgeLabel.hide();
                tabView.setTag(badgeLabel);
            }
            TabData data = tabDatas.get(i);
            if (data.getBadgeCount() == 0) {
                badgeLabel.hide();
            } else {
                badgeLabel.setText(data.getBadgeCount() + "");
                badgeLabel.show();
            }
        }
    }

    /**
     * Changes only the stored count; call refreshTabs to show it. Indexes at or past the size of
     * tabDatas are ignored.
     */
    public void setTabBadge(int index, int count) {
        if (index < tabDatas.size()) {
            TabData data = tabDatas.get(index);
            data.setBadgeCount(count);
            tabDatas.set(index, data);
        }
    }

    /**
     * Keeps mContent and the navigation icon in line with the back stack after every push or pop.
     */
    @Override
    public void onBackStackChanged() {
        // Skipped when backStackCount is 0. showNextContent sets that before its inclusive pop, so
        // the fragment it has just assigned to mContent is not replaced by the old fragment still
        // in the frame.
        if (backStackCount != 0) {
            mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);
            if (mContent != null) {
                getSupportFragmentManager().getBackStackEntryCount();
            }
        }
        backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // With any entry on the stack the toolbar shows an up arrow. At the root it shows the
        // drawer indicator, and it locks the drawer again for the sign-in screens listed below.
        if (backStackCount > 0) {
            showBackButton();
        } else {
            hideBackButton();
            if (mContent != null && (mContent.getClass() == LoginFragment.class || mContent.getClass() == PasswordAccessFragment.class || mContent.getClass() == InformationFragment.class || mContent.getClass() == SelectCustomerFragment.class)) {
                disableDrawer();
            }
        }
        updateToolbarStyle();
    }

    /**
     * A screen opened from a notification always gets the up arrow. Otherwise the arrow follows
     * the back-stack size.
     */
    public void checkDrawerStatus() {
        if (!isOpenFromNotification) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                showBackButton();
            } else {
                hideBackButton();
            }
        } else {
            showBackButton();
        }
    }

    /**
     * Hides the drawer indicator and locks the drawer closed, but leaves the action bar's home
     * flags unchanged, unlike showBackButton and hideBackButton.
     */
    public void disableDrawer() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.syncState();
        Slog.log("----disableDrawer----");
    }

    public void enableDrawer() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.syncState();
        Slog.log("----enableDrawer----");
    }

    /**
     * Brings back the drawer indicator, turns off the up affordance and unlocks the drawer so it
     * can also be swiped open.
     */
    public void hideBackButton() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.syncState();
        Slog.log("----hideBackButton----");
    }

    /**
     * The tabs and tabDatas are kept; showTab can make them visible again.
     */
    public void hideTab() {
        mTabLayout.setVisibility(View.GONE);
        tabShowing = false;
    }

    /**
     * Unlike hideTab, this drops every tab and its data and resets the selection to the first
     * position.
     */
    public void clearTabs() {
        hideTab();
        mTabLayout.removeAllTabs();
        tabDatas.clear();
        mSelectedTab = 0;
    }

    /**
     * Does nothing when there are no tabs. Otherwise the tabs become visible, and the tab at
     * tabSelection is selected only when that position exists. With 2 tabs, showTab(1) selects the
     * second tab, while showTab(2) or showTab(-1) only shows the row.
     */
    public void showTab(int tabSelection) {
        if (mTabLayout.getTabCount() > 0) {
            mTabLayout.setVisibility(View.VISIBLE);
            tabShowing = true;
            if (tabSelection > -1 && tabSelection < mTabLayout.getTabCount()) {
                TabLayout.Tab tab = mTabLayout.getTabAt(tabSelection);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }

    public void showTab() {
        showTab(-1);
    }

    /**
     * Switches the toolbar to an up arrow and locks the drawer closed, so it cannot be swiped open
     * while the arrow is shown.
     */
    public void showBackButton() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        AppSetting setting = AppSetting.defaultSetting();
        if (actionBar != null) {
            // When a title-bar text colour is configured, the toolbar's current navigation icon is
            // tinted with it (SRC_ATOP) and set as the up indicator.
            if (setting != null && setting.titleBarTextColor != null) {
                Drawable upArrow = mToolbar.getNavigationIcon();
                int textColor = UIHelpers.getColorFromString(setting.titleBarTextColor);
                if (upArrow != null) {
                    upArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(upArrow);
                }
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.syncState();
        Slog.log("----showBackButton----");
    }

    /**
     * Applies only while the content is a BaseWebFragment. If its WebView has history, the up
     * arrow is shown with the drawer locked. Otherwise, a signed-in user at the back-stack root
     * gets the drawer back, a SelectCustomerFragment gets neither control, and any other case is
     * left as it is.
     */
    public void checkBackButtonState() {
        if (mContent instanceof BaseWebFragment) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                BaseWebFragment webFragment = (BaseWebFragment) mContent;
                if (webFragment.webView.canGoBack()) {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mDrawerToggle.syncState();
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                } else {
                    if (AppUser.getDefaultUser() != null && backStackCount == 0) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setHomeButtonEnabled(false);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        mDrawerToggle.syncState();
                    } else if (mContent instanceof SelectCustomerFragment) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setHomeButtonEnabled(false);
                        mDrawerToggle.setDrawerIndicatorEnabled(false);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mDrawerToggle.syncState();
                    }
                }
            }
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. The new fragment replaces the
     * current one on the back stack, so popping brings the previous one back.
     */
    @Override
    public void pushContent(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContent = fragment;
                try {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    // A commit made after the activity state is saved throws
                    // IllegalStateException; it is printed here rather than passed on.
                    fragmentTransaction.commit();
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * The pop runs asynchronously; onBackStackChanged then updates mContent and the toolbar.
     */
    @Override
    public void popContent() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * The current fragment is hidden rather than replaced, so its view stays in the frame
     * underneath the new one. mContent is updated only after the commit succeeds.
     */
    @Override
    public void addContent(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(mContent);
                    fragmentTransaction.add(R.id.frame_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    mContent = fragment;
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the UI thread so network callbacks can call it directly.
     */
    @Override
    public void showProgress(boolean includeNav) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Swaps fragments in the main content view
     */
    @Override
    public void switchContent(final Fragment nextFragment) {
        // Queues the switch when nothing is shown yet or the class differs. For the classes listed
        // here, and for any BaseOAuthWebFragment, it is queued even when the class is the same.
        // With MainFragment showing, switchContent(new MainFragment()) queues nothing and the
        // screen stays, while SettingsFragment to SettingsFragment is replaced.
        if (mContent == null || nextFragment.getClass() != mContent.getClass() || nextFragment.getClass() == SettingsFragment.class || nextFragment.getClass() == PagesFragment.class || nextFragment.getClass() == PageListFragment.class || nextFragment.getClass() == FlexibleMessageDetailFragment.class || nextFragment.getClass() == ChatMessageFragment.class || (nextFragment instanceof BaseOAuthWebFragment)) {
            mNextContent = nextFragment;
            mChangeContent = true;
        }
        // If the drawer is open it is only closed here, and onDrawerClosed shows the pending
        // fragment after the close finishes; otherwise the fragment is shown at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    showNextContent();
                }
            }
        });
    }

    /**
     * Stores the title and passes it to the action bar when one is set.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
        }
    }

    public void setSubTitle(CharSequence title) {
        mSubTitle = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(mSubTitle);
        }
    }

    /**
     * Calls onResume directly to rebuild the menu without a lifecycle change, just as
     * onDrawerOpened does.
     */
    public void reloadMenu() {
        mMenuFragment.onResume();
    }

    /**
     * These keys must match the ones onPostCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isOpenFromNotification", isOpenFromNotification);
        outState.putInt("selectedTab", mSelectedTab);
        outState.putBoolean("tabShowing", tabShowing);
        outState.putSerializable("tabDatas", tabDatas);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * setContentView must come before every findViewById below. The network clients load their
     * configuration before any fragment can send requests.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (SelnoNorApplication) this.getApplication();
        tracker = application.getTracker();

        APIHttpClient.getInstance().loadConfig(this);
        RestClient.getRestInstance().loadConfig(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Listen for any back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        mTitle = getTitle();
        mTabLayout = findViewById(R.id.tab_layout);
        // Starts with an empty tab row; setUpTablayout fills it only when it has no tabs.
        mTabLayout.removeAllTabs();

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Set up the action bar.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // A content inset of 0 keeps the logo and title next to the navigation icon.
        mToolbar.setLogo(R.drawable.toolbar_icon);
        mToolbar.setContentInsetStartWithNavigation(0);

        // Set up the drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // Finishes a switchContent request that was waiting for the drawer to close.
                super.onDrawerClosed(view);
                showNextContent();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mMenuFragment.onResume();
            }
        };
        // At the root, when no notification screen is showing and the content is not web content,
        // the navigation icon opens or closes the drawer. Otherwise it acts as back, so web pages
        // step back through their history first.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOpenFromNotification) {
                    final int count = getSupportFragmentManager().getBackStackEntryCount();
                    if (count == 0 && !(mContent instanceof BaseWebFragment)) {
                        toggleDrawer();
                        return;
                    }
                }
                onBackPressed();
            }
        });

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The drawer stays locked until a screen or the back-stack handling enables it.
        disableDrawer();
        updateToolbarStyle();

        // The menu fragment comes from the layout, so mMenuFragment may be null before setContentView.
        // onDrawerOpened calls onResume on it to refresh the menu.
        mMenuFragment = (MenuListFragment) getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        // mContent is still null here; it is set when the first fragment is pushed or switched in.
        mProgressBar = findViewById(R.id.mainProgressBar);
    }

    /**
     * The toggle consumes the home click while its drawer indicator is enabled. When the up arrow
     * is showing, the home click is handled as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar gets its main-page style only while the content is a MainFragment or an
     * AppMenuFragment. The check runs when the posted task executes, so it sees the latest
     * mContent.
     */
    public void updateToolbarStyle() {
        if (mToolbar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelpers.setToolBarStyle(BaseActionBarActivity.this, mToolbar, mDrawerToggle, mContent instanceof MainFragment || mContent instanceof AppMenuFragment);
                }
            });
        }
    }

    /**
     * Opens the left drawer if it is closed, closes it if it is open.
     */
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Applies a switchContent request. The whole back stack is dropped and the pending fragment
     * becomes the only content, with no back-stack entry of its own.
     */
    @MainThread
    protected void showNextContent() {
        if (mChangeContent) {
            backStackCount = 0;
            mContent = mNextContent;
            try {
                // Only pop when there is a back stack to pop
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // The immediate inclusive pop empties the stack before the replace, so back
                    // from the new root goes to checkBackToMainPage rather than to older entries.
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_content, mContent);
                fragmentTransaction.commit();
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
            // The request is cleared even when the transaction throws, so a failed switch is not
            // retried.
            mNextContent = null;
            mChangeContent = false;
            updateToolbarStyle();
        }
    }

    /**
     * Order: a notification screen goes back through its own path first. Then web content lets its
     * chrome client take the press, then steps back in its WebView history after closing any PDF,
     * and only then falls back to checkBackToMainPage. An open drawer is closed before other
     * content reacts.
     */
    @Override
    public void onBackPressed() {
        hideProgress();
        System.out.println("notification: " + isOpenFromNotification);
        if (isOpenFromNotification) {
            backPageFromNotification();
        } else {
            if (mContent instanceof BaseWebFragment) {
                BaseWebFragment webFragment = (BaseWebFragment) mContent;
                if (!webFragment.webChromeClient.handleBackPressed()) {
                    WebView webView = webFragment.webView;
                    if (webView.canGoBack()) {
                        webFragment.closePDF();
                        webView.goBack();
                    } else {
                        checkBackToMainPage();
                    }
                }
            } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                checkBackToMainPage();
            }
        }
    }

    /**
     * At the back-stack root with a signed-in user, back returns to the landing page before the
     * activity gets the default back press, and the menu selection resets to its first item.
     * Example: with a default landing page and a send-message module, back from SettingsFragment
     * shows MainFragment. Back from MainFragment matches no branch, so it reaches
     * super.onBackPressed.
     */
    public void checkBackToMainPage() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (AppUser.getDefaultUser() != null) {
                // Without a default landing page the landing screen is the AppMenuFragment. A
                // default landing page with a send-message module uses MainFragment
                // (ChatListFragment also counts as landed). Without that module,
                // AboutSchoolFragment is the landing screen.
                if (!(mContent instanceof AppMenuFragment) && !application.getCustomer().isDefaultLandingPage()) {
                    mMenuFragment.currentTab = 0;
                    mMenuFragment.getListView().setItemChecked(mMenuFragment.currentTab, true);
                    switchContent(new AppMenuFragment());
                } else if (!(mContent instanceof MainFragment) && !(mContent instanceof ChatListFragment) && application.getCustomer().isDefaultLandingPage() && application.getCustomer().hasSendMessageModule()) {
                    mMenuFragment.currentTab = 0;
                    mMenuFragment.getListView().setItemChecked(mMenuFragment.currentTab, true);
                    switchContent(getMainFragment());
                } else if (!(mContent instanceof AboutSchoolFragment) && !application.getCustomer().hasSendMessageModule()) {
                    mMenuFragment.currentTab = 0;
                    mMenuFragment.getListView().setItemChecked(mMenuFragment.currentTab, true);
                    switchContent(new AboutSchoolFragment());
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on, not the one that first started
        // the activity.
        setIntent(intent);
        openFromNotification(intent);  //open from push notification
        // The payment fragment gets every new intent, whether or not a notification branch handled
        // it.
        if (mContent instanceof CommonPaymentFragment) {
            ((CommonPaymentFragment) mContent).handleIntent(intent);
        }
    }

    /**
     * Shows the screen that the intent's notification extras point to.
     *
     * @param intent
     * @return true if the intent was handled
     */
    protected boolean openFromNotification(Intent intent) {
        // The first matching flag below decides the screen; an intent with no extras, or with no
        // known flag, returns false.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Extras that carry a google.message_id key are rebuilt through PushDataHelper before
            // any flag is read; a null result returns false.
            if (extras.containsKey("google.message_id")) {
                extras = PushDataHelper.createExtras(extras, PushDataHelper.createJsonFromBundle(extras));
            }
            if (extras == null) {
                return false;
            } else if (extras.getBoolean("OPEN_FROM_NOTIFICATION", false)) {
                // A message notification is only opened for a signed-in user with a network
                // connection. Without a network, a dialog is shown, and it leads to the main page.
                // When no user is signed in, nothing is shown and false is returned.
                if (extras.containsKey("Message")) {
                    if (AppUser.getDefaultUser() != null) {
                        if (application != null && application.isNetworkAvailable()) {
                            isOpenFromNotification = extras.getBoolean("OPEN_FROM_NOTIFICATION", false);
                            Fragment newFragment = new FlexibleMessageDetailFragment();
                            newFragment.setArguments(extras);
                            switchContent(newFragment);
                            // switchContent only posts the change, so the up arrow is set here
                            // straight away. The analytics event uses the current time in
                            // milliseconds as its value.
                            showBackButton();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("OpenNotification").setValue(System.currentTimeMillis()).build());
                        } else {
                            UIHelpers.showMessageDialog(this, R.string.network_error_title, R.string.network_error_message, new Runnable() {
                                @Override
                                public void run() {
                                    showMainPage();
                                }
                            });
                        }
                    } else {
                        return false;
                    }
                } else {
                    // A notification without a Message key opens the main page and still counts as
                    // handled.
                    showMainPage();
                }
                return true;
            } else if (extras.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false)) {
                // isOpenFromNotification is set only when the LeaveApplication key is present;
                // both branches open the same leave screen.
                if (extras.containsKey("LeaveApplication")) {
                    isOpenFromNotification = extras.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false);
                    switchContent(new LeaveApplicationWebFragment());
                } else {
                    switchContent(new LeaveApplicationWebFragment());
                }
                return true;
            } else if (extras.getBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", false)) {
                try {
                    // The webView extra must be JSON with a path field. A JSONException while
                    // reading it returns false and shows nothing.
                    JSONObject web = new JSONObject(extras.getString("webView"));
                    System.out.println(web);
                    isOpenFromNotification = extras.getBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", false);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("path", web.getString("path"));
                    bundle.putBoolean("openFromNotification", true);
                    Fragment newFragment = new PushWebViewFragment();
                    newFragment.setArguments(bundle);
                    switchContent(newFragment);
                    // Unlike the message and chat screens, this screen keeps the drawer rather
                    // than showing an up arrow.
                    enableDrawer();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            } else if (extras.getBoolean("OPEN_FROM_BOOKING", false)) {
                switchContent(new BookingMainFragment());
                enableDrawer();
                return true;
            } else if (extras.getBoolean("OPEN_FROM_SCHEDULE", false)) {
                switchContent(new ScheduleMainFragment());
                enableDrawer();
                return true;
            } else if (extras.getBoolean("OPEN_FROM_CHAT", false)) {
                // The chat tab is picked even if the group lookup fails. In that case no screen is
                // switched and false is returned.
                mSelectedTab = 1;
                try {
                    JSONObject chat = new JSONObject(extras.getString("chat"));
                    System.out.println(chat);
                    // Looks up the group by the groupID in the chat JSON; when the lookup returns
                    // null, no screen is shown.
                    ChatGroups chatGroup = ChatGroups.getGroup(chat.getInt("groupID"));
                    if (chatGroup != null) {
                        isOpenFromNotification = extras.getBoolean("OPEN_FROM_CHAT", false);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("chatGroup", chatGroup);
                        bundle.putBoolean("openFromNotification", true);
                        Fragment newFragment = new ChatMessageFragment();
                        newFragment.setArguments(bundle);
                        switchContent(newFragment);
                        showBackButton();
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            } else if (extras.getBoolean("OPEN_FROM_CONTACT", false)) {
                switchContent(new ContactRecordMainFragment());
                enableDrawer();
                return true;
            } else if (extras.getBoolean("OPEN_FROM_TEACHER_LEAVE", false)) {
                // isOpenFromNotification is not set here, so back from this screen follows the
                // normal back-stack path.
                try {
                    JSONObject teacherLeave = new JSONObject(extras.getString("teacherLeave"));
                    Bundle bundle = new Bundle();
                    bundle.putString("leaveReactUrl", teacherLeave.getString(("leaveReactUrl")));
                    Fragment newFragment = new TeacherLeaveMainFragment();
                    newFragment.setArguments(bundle);
                    switchContent(newFragment);
                    enableDrawer();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // Bad JSON reports false, so a fresh start falls back to the startup fragment.
                    return false;
                }
                return true;
            } else if (extras.getBoolean("OPEN_FROM_PORTFOLIO", false)) {
                // A user with any related users first picks a student; otherwise the portfolio
                // opens directly.
                boolean haveStudents = AppUser.getRelatedUsers().size() > 0;
                Fragment fragment = null;
                if (haveStudents) {
                    fragment = new ParentSelectStudentFragment();
                } else {
                    fragment = new PortfolioMainFragment();
                }
                switchContent(fragment);
                enableDrawer();
                return true;
            } else if (extras.getBoolean("OPEN_FROM_EMERGENCY", false)) {
                switchContent(new EmergencyAcknowledgedRecordsFragment());
                enableDrawer();
                return true;
            }
        }
        return false;
    }

    /**
     * Back handling for a screen opened from a notification. Every branch except the photo viewer
     * clears isOpenFromNotification before switching, so later back presses take the normal path.
     */
    public void backPageFromNotification() {
        if (mContent != null) {
            Slog.log("backPageFromNotification:" + mContent.toString());
        }
        // The photo viewer keeps the notification flag and the up arrow while checkBackToMainPage
        // decides where to go.
        if (mContent instanceof PhotoViewFragment) {
            checkBackToMainPage();
            showBackButton();
        } else if (mContent instanceof LeaveApplicationWebFragment) {
            isOpenFromNotification = false;
            Fragment newFragment = new LeaveApplicationWebFragment();
            switchContent(newFragment);
        } else if (mContent instanceof ChatMessageFragment) {
            // Back from a notified chat goes to the chat list. When the customer uses the default
            // landing page, the second tab (index 1) is also selected.
            isOpenFromNotification = false;
            Fragment newFragment = new ChatListFragment();
            switchContent(newFragment);
            if (application.getCustomer().isDefaultLandingPage()) {
                showTab(1);
            }
            hideBackButton();
        } else {
            isOpenFromNotification = false;
            showMainPage();
            hideBackButton();
        }
    }

    /**
     * The customer's landing setting decides the main screen: MainFragment or AppMenuFragment.
     */
    public void showMainPage() {
        if (application.getCustomer().isDefaultLandingPage()) {
            switchContent(getMainFragment());
        } else {
            switchContent(new AppMenuFragment());
        }
    }

    /**
     * Public and overridable; showMainPage and checkBackToMainPage get their main screen through
     * it.
     */
    public MainFragment getMainFragment() {
        return new MainFragment();
    }

    public LoginFragment getLoginFragment() {
        return new LoginFragment();
    }

    /**
     * onPostCreate shows this fragment on a fresh launch that no notification routed.
     */
    public StartupFragment getStartupFragment() {
        return new StartupFragment();
    }

    /**
     * Builds tabs only when there is data and the layout is empty, so repeated calls never
     * duplicate tabs. The listener is attached before the tabs are added, so the tab added as
     * selected is coloured by onTabSelected. Example: 3 entries, mSelectedTab 1 and tabShowing
     * true add the second tab as selected.
     */
    public void setUpTablayout() {
        if (tabDatas.size() > 0 && mTabLayout.getTabCount() == 0) {
            mTabLayout.setOnTabSelectedListener(this);
            for (int i = 0; i < tabDatas.size(); i++) {
                mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(i)), i == mSelectedTab && tabShowing);
            }
        }
    }

    /**
     * Inflates a separate view for each tab with no parent, filled from tabDatas at the same
     * position.
     */
    public View getTabView(int pos) {
        View v = LayoutInflater.from(this).inflate(R.layout.tablayout_format, null);
        TextView text = v.findViewById(R.id.textView);
        text.setText(tabDatas.get(pos).getText());
        ImageView image = v.findViewById(R.id.imageView);
        image.setImageResource(tabDatas.get(pos).getImage());
        return v;
    }

    /**
     * The icon drawable is copied from its constant state and mutated before tinting, so drawables
     * that share that state are not tinted too. It also records the selected position.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ImageView icon = tab.getCustomView().findViewById(R.id.imageView);
        Drawable drawable = icon.getDrawable().getConstantState().newDrawable().mutate();
        drawable.setColorFilter(UIHelpers.getArrowColor(this), PorterDuff.Mode.SRC_IN);
        icon.setImageDrawable(drawable);
        TextView text = tab.getCustomView().findViewById(R.id.textView);
        text.setTextColor(UIHelpers.getArrowColor(this));
        mSelectedTab = tab.getPosition();
    }

    /**
     * Resets the icon and label to black; mSelectedTab is changed only by the next selection.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ImageView icon = tab.getCustomView().findViewById(R.id.imageView);
        Drawable drawable = icon.getDrawable().getConstantState().newDrawable().mutate();
        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        icon.setImageDrawable(drawable);
        TextView text = tab.getCustomView().findViewById(R.id.textView);
        text.setTextColor(Color.BLACK);
    }

    /**
     * Selecting the tab that is already selected changes nothing.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Gives subclasses the fragment this activity treats as current.
     */
    protected Fragment getContent() {
        return mContent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the HTTP client whose configuration onCreate loaded.
        APIHttpClient.getInstance().shutdown();
    }
}
