/*
 * Drives the app shell through Robolectric the way users meet it: the sign-in screens, the drawer
 * and its rows, the landing tabs and the app-menu grid, settings and language, the message popup,
 * notifications opening screens, and downloads. Each test gets an AppDriver, either launched fresh
 * or already signed in. It changes server data through StandIn where the app should react, then
 * taps views and waits with waitForScreen or waitFor until the expected fragment or text appears.
 * Private helpers at the end open the drawer and tap rows, read grid cells and badges, normalise
 * loaded URLs and drain started intents. Most of them call settle after a tap, so queued work runs
 * before the next step reads the screen.
 */
package hk.ralteto.schoolinkdev.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.FacebookFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyAcknowledgedRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkWebFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.messages.SendMessageSelectFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentClassFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.sticker.StickerWebFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.fragments.webview.CustomMenuPageFragment;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.PopupActivity;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Prefix of the English web pages. Because url() replaces the access token with T, full
     * expected URLs can be written out as constants.
     */
    private static final String WEB = "https://web.school.test/en";

    /** The drawer stays locked through the sign-in screens; then the landing page, its tabs, back and Up. */
    @Test
    public void shellFromSignInToLandingTabsBackAndUp() throws Exception {
        // The drawer's lock mode is checked at each sign-in screen. It must stay locked closed
        // until login reaches MainFragment, where it becomes unlocked.
        AppDriver app = AppDriver.launch();
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        app.waitForScreen(SelectCustomerFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        app.pickSchool("eagles.school.test");
        app.waitForScreen(PasswordAccessFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        app.passGate("eagles");
        app.waitForScreen(LoginFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        app.login("teacher", "teacher123");

        app.waitForScreen(MainFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertEquals(View.GONE, app.activity.findViewById(R.id.mainProgressBar).getVisibility());
        TabLayout tabs = app.activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(AppDriver.texts(tabs.getTabAt(0).getCustomView()).contains("Messages"));
        // Reads the chat tab's badge before the server adds a chat message, so the wait below
        // expects exactly one more. badge() gives "0" when the tab draws only its label.
        int unread = Integer.parseInt(badge(AppDriver.texts(tabs.getTabAt(1).getCustomView())));
        StandIn.sendChatMessage(1002, 301, "See you at the gate.");
        tabs.getTabAt(1).select();
        app.settle();
        app.waitForScreen(ChatListFragment.class);
        // The tab's texts must equal the new count followed by the label, in that order.
        app.waitFor("the unread chat badge", () -> AppDriver.texts(tabs.getTabAt(1).getCustomView()).equals(List.of(Integer.toString(unread + 1), "Chat")));
        tabs.getTabAt(0).select();
        app.settle();
        app.waitForScreen(MainFragment.class);

        // a menu screen goes back to the landing page; a pushed page goes Up to its list
        openMenu(app, "About us");
        PageListFragment pages = app.waitForScreen(PageListFragment.class);
        // Screens opened from the menu hide the tab bar.
        assertEquals(View.GONE, tabs.getVisibility());
        tapRow(app, pages.getView().findViewById(android.R.id.list), "Our history");
        PagesFragment page = app.waitForScreen(PagesFragment.class);
        assertTrue(shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Founded in 1968"));
        // On the page pushed from the list, the drawer is locked again. The toolbar's home item
        // acts as Up back to the list, and back from the list then returns to MainFragment rather
        // than to the page.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        shadowOf(app.activity).clickMenuItem(android.R.id.home);
        app.settle();
        app.waitForScreen(PageListFragment.class);
        app.activity.onBackPressed();
        app.settle();
        app.waitForScreen(MainFragment.class);
    }

    /** Every row of the teacher's side menu opens its screen; info pages, links and web pages open as set. */
    @Test
    public void everyMenuRowOpensItsScreen() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // The expected rows, in order; the drawer's titles must equal this list exactly. Rows with
        // null have no screen to wait for: the school website opens a viewer, checked after the
        // loop, and Logout is never tapped, so the session lasts through the loop.
        Object[][] rows = {{"Messages", MainFragment.class}, {"Send message", SendMessageSelectFragment.class},
                {"Photo albums", FolderGridFragment.class}, {"Calendar", CalendarMainFragment.class},
                {"About the school", AboutSchoolFragment.class}, {"Facebook", FacebookFragment.class}, {"Home", AppMenuFragment.class},
                {"Course", CourseMainFragment.class}, {"Booking", BookingMainFragment.class},
                {"Leave application", LeaveApplicationWebFragment.class}, {"Leave records", LeaveApplicationWebFragment.class},
                {"Student profile", PortfolioMainFragment.class}, {"Schedule", ScheduleMainFragment.class},
                {"Emergency", EmergencyMainFragment.class}, {"Payment", PaymentClassFragment.class}, {"Stamps", StampMainFragment.class},
                {"SPE", SPEFragment.class}, {"ECA", ECAFragment.class}, {"Staff leave", TeacherLeaveMainFragment.class},
                {"Homework", HomeworkWebFragment.class}, {"Check-in records", CheckInRecordsFragment.class},
                {"Attendance", AttendanceMainFragment.class}, {"Contact records", ContactRecordMainFragment.class},
                {"Stickers", StickerWebFragment.class}, {"About us", PageListFragment.class},
                {"Education Bureau", CustomMenuPageFragment.class}, {"School website", null},
                {"Settings", SettingsFragment.class}, {"Logout", null}};
        List<String> titles = new ArrayList<>();
        for (Object[] row : rows) titles.add((String) row[0]);
        assertEquals(titles, menuTitles(app));

        for (Object[] row : rows) {
            if (row[1] == null) continue;
            // openMenu opens and closes the drawer each time, so every row is reached from
            // whatever screen the previous row left.
            openMenu(app, (String) row[0]);
            Fragment screen = app.waitForScreen(((Class<?>) row[1]).asSubclass(Fragment.class));
            // Link-type screens are checked by the URL their web view loaded, with the token
            // normalised to T.
            if (screen instanceof FacebookFragment) assertEquals("https://web.school.test/info/facebook", url(app, screen));
            if (screen instanceof CustomMenuPageFragment) assertEquals("https://web.school.test/info/education-bureau", url(app, screen));
            if (screen instanceof AboutSchoolFragment) assertEquals(WEB + "/aboutSchool/index?access_token=T&userID=1001", url(app, screen));
        }
        openMenu(app, "School website");
        // The website row hands its URL to a viewer app instead of opening a screen, so it is read
        // from the started ACTION_VIEW intent.
        assertEquals("https://web.school.test/info/school-website", viewed(app));
    }

    /** Rows follow the user's rights: a parent picks a child first and gets the parents' own pages. */
    @Test
    public void menuRowsFollowTheUsersRights() throws Exception {
        AppDriver parent = AppDriver.signedIn("parent", "parent123");
        // The parent's titles must include the parent-only rows and lack rows that only other
        // roles get.
        List<String> titles = menuTitles(parent);
        assertTrue(titles.toString(), titles.contains("Parenting") && titles.contains("Canteen order") && !titles.contains("Education Bureau")
                && !titles.contains("Send message") && !titles.contains("Activities"));
        // For a parent, Course and Student profile first open a picker for the child, not the
        // content itself.
        openMenu(parent, "Course");
        parent.waitForScreen(ParentSelectStudentListFragment.class);
        openMenu(parent, "Student profile");
        parent.waitForScreen(ParentSelectStudentFragment.class);
        openMenu(parent, "Parenting");
        parent.waitForScreen(ParentingMainFragment.class);
        openMenu(parent, "Canteen order");
        CustomMenuPageFragment canteen = parent.waitForScreen(CustomMenuPageFragment.class);
        // userID is the parent's (1002), not the teacher's 1001, because the page is built for
        // whoever is signed in.
        assertEquals(WEB + "/customPage/index?page=canteen&access_token=T&userID=1002", url(parent, canteen));
    }

    @Test
    public void studentsMenuOpensActivities() throws Exception {
        // Activities is checked for a student because the parent's menu lacks it.
        AppDriver student = AppDriver.signedIn("student", "student123");
        openMenu(student, "Activities");
        student.waitForScreen(ActivityMainFragment.class);
    }

    /** Home (the app menu grid) as landing page: badges and colours; a push makes the sync fetch the new message; every tile opens its screen. */
    @Test
    public void appMenuLandingShowsBadgesAndSyncTakesPushedMessages() throws Exception {
        AppDriver app = AppDriver.launch();
        // Set before the school is picked, so the settings the app fetches for it already carry
        // defaultLandingPage "0". The test then expects to land on AppMenuFragment.
        StandIn.setCustomer("eagles.school.test", "defaultLandingPage", "0");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("teacher", "teacher123");
        AppMenuFragment menu = app.waitForScreen(AppMenuFragment.class);
        app.settle();
        assertEquals("Eagles Primary School", app.activity.getSupportActionBar().getTitle());
        AdapterView<?> grid = menu.getView().findViewById(R.id.appMenuGrid);
        // A cell with a badge draws its count before its title: two for albums, one for booking.
        // Calendar has no badge, so only its title is drawn.
        assertEquals(List.of("2", "Photo albums"), cell(grid, "Photo albums"));
        assertEquals(List.of("1", "Booking"), cell(grid, "Booking"));
        assertEquals(List.of("Calendar"), cell(grid, "Calendar"));
        // Reads the sixth cell's background; with the alpha byte masked off, its colour must equal
        // the given RGB value.
        View booking = grid.getAdapter().getView(5, null, (ViewGroup) grid);
        assertEquals(0x1565C0, ((android.graphics.drawable.ColorDrawable) booking.getBackground()).getColor() & 0xFFFFFF);
        int unread = Integer.parseInt(badge(cell(grid, "Circulars")));

        StandIn.addMessage(1, "Swimming gala", "<p>Bring a towel.</p>", new int[]{1001});
        // The push action broadcast makes the app sync, and the Circulars badge should rise by one
        // for the new message.
        app.activity.sendBroadcast(new Intent("hk.selnonor.push.action"));
        app.settle();
        app.waitFor("the new unread count", () -> cell(grid, "Circulars").equals(List.of(Integer.toString(unread + 1), "Circulars")));

        // the grid's chat item is pushed over Home: Up comes back
        tapCell(app, grid, "Chat");
        app.waitForScreen(ChatListFragment.class);
        shadowOf(app.activity).clickMenuItem(android.R.id.home);
        app.settle();
        app.waitForScreen(AppMenuFragment.class);

        // the other tiles open what the side menu opens for their type; back comes home
        Object[][] tiles = {{"Photo albums", FolderGridFragment.class}, {"Calendar", CalendarMainFragment.class},
                {"Booking", BookingMainFragment.class}, {"Student profile", PortfolioMainFragment.class},
                {"Emergency", EmergencyMainFragment.class}};
        // Back from each tile's screen must bring the grid back before the next tile is tapped.
        for (Object[] tile : tiles) {
            tapCell(app, grid, (String) tile[0]);
            app.waitForScreen(((Class<?>) tile[1]).asSubclass(Fragment.class));
            app.activity.onBackPressed();
            app.settle();
            app.waitForScreen(AppMenuFragment.class);
        }
    }

    /** A school without messages: the app starts on its About page. */
    @Test
    public void schoolWithoutMessagesStartsOnItsAboutPage() throws Exception {
        AppDriver app = AppDriver.launch();
        // Only the chat module is configured for the school before it is picked, so messages are
        // not available.
        StandIn.setCustomer("eagles.school.test", "modules", "\"chat\"");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("teacher", "teacher123");
        app.settle();
        // A second start with an empty intent must land on AboutSchoolFragment. Since the wait is
        // for that screen, the earlier sign-in carries over rather than showing a sign-in screen.
        AppDriver.start(new Intent()).waitForScreen(AboutSchoolFragment.class);
    }

    /** The sync after a push also takes the related users: a child no longer linked loses its tab. */
    @Test
    public void syncRefreshesTheChildrenOfTheMainScreen() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        MainFragment main = app.waitForScreen(MainFragment.class);
        // Waits until the second child's tab is drawn before the server change, so its later
        // absence shows a removal rather than a tab that never loaded.
        app.waitFor("the tab of each child", () -> AppDriver.texts(main.getView()).toString().contains("Wong Siu Fong"));
        // Parent 1002 keeps only child 1003. The push broadcast then triggers the sync that should
        // drop the other child's tab while keeping this one.
        StandIn.setChildren(1002, new int[]{1003});
        app.activity.sendBroadcast(new Intent("hk.selnonor.push.action"));
        app.settle();
        app.waitFor("the tab gone", () -> !AppDriver.texts(main.getView()).toString().contains("Wong Siu Fong"));
        assertTrue(AppDriver.texts(main.getView()).toString().contains("Wong Siu Ming"));
    }

    /** Settings: sound and vibration go to the server with the device, pop-ups stay local; the language switches the app, its own labels too. */
    @Test
    public void settingsSwitchSoundVibrationPopupAndLanguage() throws Exception {
        // Saved and restored in finally, so a default locale changed during the test does not leak
        // into later tests.
        Locale system = Locale.getDefault();
        try {
            AppDriver app = AppDriver.signedIn("teacher", "teacher123");
            openMenu(app, "Settings");
            SettingsFragment settings = app.waitForScreen(SettingsFragment.class);
            app.tap(R.id.notificationSoundSwitch);
            app.tap(R.id.notificationPopupSwitch);
            // snapshot() with whitespace stripped gives the server's stored device data. After
            // turning sound off, only sound is "0" and vibration is still "1".
            String devices = StandIn.snapshot().replaceAll("\\s", "");
            assertTrue(devices, devices.contains("\"enableSound\":\"0\",\"enableVibration\":\"1\""));
            app.tap(R.id.notificationVibrationSwitch);
            devices = StandIn.snapshot().replaceAll("\\s", "");
            assertTrue(devices, devices.contains("\"enableSound\":\"0\",\"enableVibration\":\"0\""));
            // The pop-up switch is not sent with the device; it is kept in the shared preferences
            // only.
            assertTrue(PreferenceHelper.getSharedPreferences(app.activity).getBoolean("notificationPopup", false));

            // Choosing Chinese recreates the activity, so the controller now holds a new instance,
            // and the stored language is zh_TW.
            settings.getView().findViewById(R.id.languageTraditionalChinese).performClick();
            app.settle();
            Activity recreated = app.controller.get();
            assertNotSame(app.activity, recreated);
            assertEquals("zh_TW", PreferenceHelper.getSharedPreferences(recreated).getString("language", ""));
            DrawerLayout drawer = recreated.findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.LEFT, false);
            app.settle();
            // The drawer and its list are looked up again on the recreated activity, since the old
            // views belong to the replaced one.
            ListView list = ((androidx.fragment.app.FragmentActivity) recreated).getSupportFragmentManager().findFragmentById(R.id.menuFragment).getView().findViewById(android.R.id.list);
            app.waitFor("the menu in Chinese", () -> AppDriver.texts(list.getAdapter().getView(0, null, list)).contains("訊息"));
            // The last row must show only the Chinese logout label, so the app's own labels
            // switched too, not just the server-supplied ones.
            assertEquals(List.of("登出"), AppDriver.texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)));
        } finally {
            Locale.setDefault(system);
        }
    }

    /** On the first run the app takes its language from the system: Chinese systems get the Chinese pages. */
    @Test
    public void firstRunTakesTheSystemLanguage() throws Exception {
        Locale system = Locale.getDefault();
        try {
            // A Hong Kong Chinese system locale must be stored as zh_TW on the first launch and
            // make the school picker load the zh_tw pages.
            Locale.setDefault(new Locale("zh", "HK"));
            AppDriver app = AppDriver.launch();
            assertEquals("zh_TW", PreferenceHelper.getSharedPreferences(app.activity).getString("language", ""));
            Fragment picker = app.waitForScreen(SelectCustomerFragment.class);
            String url = app.loadedUrl(picker.getView().findViewById(R.id.webView));
            assertTrue(url, url.startsWith("https://web.school.test/zh_tw/selectCustomer/index?"));
        } finally {
            Locale.setDefault(system);
        }
    }

    /** The message popup: Close closes it; Open starts the app on the message, with the watermark; back leads to the main page. */
    @Test
    public void popupOpensTheMessageWithItsWatermark() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        int id = StandIn.addMessage(1, "Swimming gala", "<p>Bring a towel.</p>", new int[]{1001});
        // userID and messageID are the extras PopupActivity starts with; the same intent builds
        // both popups below.
        Intent show = new Intent().putExtra("userID", 1001).putExtra("messageID", id);

        PopupActivity closed = Robolectric.buildActivity(PopupActivity.class, show).setup().get();
        app.settle();
        List<String> texts = AppDriver.texts(app.dialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Swimming gala"));
        // Close must finish the first popup activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, show).setup().get();
        app.settle();
        app.dialog().findViewById(R.id.openButton).performClick();
        // Open starts an intent; AppDriver.start launches a separate app instance on it, as a tap
        // from outside the app would.
        Intent open = shadowOf(popup).getNextStartedActivity();
        AppDriver opened = AppDriver.start(open);
        opened.waitForScreen(BaseMessageDetailFragment.class);
        // The message screen adds five ScreenWatermark views directly under the content frame, and
        // the first must start with the given text. Back to MainFragment must leave none.
        opened.waitFor("the watermark", () -> watermarks(opened.activity).size() == 5);
        assertTrue(watermarks(opened.activity).get(0).startsWith("TEACHER TEACHER"));
        opened.activity.onBackPressed();
        opened.settle();
        opened.waitForScreen(MainFragment.class);
        assertEquals(0, watermarks(opened.activity).size());
    }

    /** Each notification opens its screen, on a fresh start and in the running app, and back leads on from there. */
    @Test
    public void notificationsOpenTheirScreensAndBackLeadsOn() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        TabLayout tabs = app.activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        app.waitForScreen(ChatListFragment.class);
        // Columns are the boolean extra, the optional string extra with its JSON, the screen that
        // opens, and the screen back leads to. A null in the last column means back is not tried.
        Object[][] kinds = {
                {"OPEN_FROM_LEAVE_NOTIFICATION", "LeaveApplication", "{\"leaveApplicationID\":7}", LeaveApplicationWebFragment.class, LeaveApplicationWebFragment.class},
                {"OPEN_FROM_WEB_VIEW_NOTIFICATION", "webView", "{\"path\":\"/leave/index\"}", PushWebViewFragment.class, MainFragment.class},
                {"OPEN_FROM_BOOKING", null, null, BookingMainFragment.class, MainFragment.class},
                {"OPEN_FROM_SCHEDULE", "schedule", "{}", ScheduleMainFragment.class, MainFragment.class},
                {"OPEN_FROM_CHAT", "chat", "{\"groupID\":301}", ChatMessageFragment.class, ChatListFragment.class},
                {"OPEN_FROM_CONTACT", null, null, ContactRecordMainFragment.class, MainFragment.class},
                {"OPEN_FROM_TEACHER_LEAVE", "teacherLeave", "{\"leaveReactUrl\":\"#/leave/7\"}", TeacherLeaveMainFragment.class, MainFragment.class},
                {"OPEN_FROM_PORTFOLIO", null, null, PortfolioMainFragment.class, MainFragment.class},
                {"OPEN_FROM_EMERGENCY", "emergency", "{\"recordID\":\"3\"}", EmergencyAcknowledgedRecordsFragment.class, MainFragment.class},
                {"OPEN_FROM_NOTIFICATION", null, null, MainFragment.class, null}};
        for (Object[] kind : kinds) {
            Intent tap = new Intent().putExtra((String) kind[0], true);
            if (kind[1] != null) tap.putExtra((String) kind[1], (String) kind[2]);
            // Each kind runs twice. The null entry means a fresh AppDriver started on the tap
            // intent; then the running app gets the same intent through newIntent.
            for (AppDriver running : new AppDriver[]{null, app}) {
                AppDriver on = running == null ? AppDriver.start(tap) : running;
                if (running != null) {
                    running.controller.newIntent(tap);
                    running.settle();
                }
                Fragment screen = on.waitForScreen(((Class<?>) kind[3]).asSubclass(Fragment.class));
                if (kind[4] == null) continue;
                on.activity.onBackPressed();
                on.settle();
                Fragment back = on.waitForScreen(((Class<?>) kind[4]).asSubclass(Fragment.class));
                // The two fragments must be different instances, so back really moved on even
                // where both have the same class, as for leave applications.
                assertNotSame(kind[0].toString(), screen, back);
            }
        }
        // a second chat's notification while a chat is shown opens that chat
        for (int group : new int[]{301, 302}) {
            // Two chat notifications in a row: the second one, for group 302, must replace the
            // chat already shown. That is checked by a text that only group 302 holds.
            app.controller.newIntent(new Intent().putExtra("OPEN_FROM_CHAT", true).putExtra("chat", "{\"groupID\":" + group + "}"));
            app.settle();
        }
        app.waitFor("the second chat", () -> app.shown() instanceof ChatMessageFragment && AppDriver.texts(app.shown().getView()).contains("The staff meeting is moved to 4 pm."));
        // a chat the device does not know, or a message with no one signed in: the start screen, not an empty frame
        AppDriver.start(new Intent().putExtra("OPEN_FROM_CHAT", true).putExtra("chat", "{\"groupID\":999}")).waitForScreen(MainFragment.class);
    }

    /** A download asks for storage first and fetches the file once granted; a finished download ends the progress and opens. */
    @Test
    public void downloadsAskForStorageThenOpenTheFile() throws Exception {
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Signs in after the Downloads folder has been placed under external storage on the line
        // above.
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        MainActivity activity = (MainActivity) app.activity;
        String url = "https://eagles.school.test/files/images/information.png";
        // The first call, made without the storage permission, only requests it.
        activity.downloadFile(url, "information.png");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting through the shadow and then calling the callback replays what the system does
        // once the user allows. The file is then fetched into the cache and offered to a viewer as
        // a content URI.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        app.settle();
        String view = viewed(app);
        assertTrue(view, view.startsWith("content://"));
        assertTrue(new File(activity.getCacheDir(), "information.png").length() > 0);

        // With the permission now held, the second call goes through DownloadManager and shows the
        // progress bar until completion is broadcast.
        activity.downloadFile(url, "information.png");
        app.settle();
        View progress = activity.findViewById(R.id.mainProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // the system's download service finishes it
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = 0;
        // Scans ids 1 to 99 and keeps the highest one that has a request.
        for (long i = 1; i < 100; i++) if (downloads.getRequest(i) != null) id = i;
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The status is set to successful first, then the completion broadcast is sent. The app
        // hides the progress and opens the saved file in a viewer.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        app.settle();
        assertEquals(View.GONE, progress.getVisibility());
        String opened = viewed(app);
        assertTrue(opened, opened.endsWith("/information.png"));
    }

    // ---- the side menu ----

    private static ListView menu(AppDriver app) {
        // Opens the drawer without animation and settles, so the menu fragment has built its list.
        // The drawer is left open for the caller to close.
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        app.settle();
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment).getView().findViewById(android.R.id.list);
    }

    private static List<String> menuTitles(AppDriver app) {
        ListView list = menu(app);
        List<String> titles = new ArrayList<>();
        // Takes the first text of each row as its title, so row badges or other texts drawn after
        // it are ignored.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(AppDriver.texts(list.getAdapter().getView(i, null, list)).get(0));
        ((DrawerLayout) app.activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        app.settle();
        return titles;
    }

    /** Opens the drawer (it fills as it opens), taps the row, and lets it close. */
    private static void openMenu(AppDriver app, String title) {
        // Takes the list from menu(), so the drawer is already open and filled when the row is
        // searched.
        tapRow(app, menu(app), title);
        ((DrawerLayout) app.activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        app.settle();
    }

    private static void tapRow(AppDriver app, ListView list, String title) {
        // Returns null until a row with the title is drawn, so waitFor retries while the menu
        // fills. The first matching row wins.
        int row = app.waitFor("the row " + title, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(title)) return i;
            return null;
        });
        // The row's position doubles as its item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        app.settle();
    }

    // ---- the app menu grid ----

    private static List<String> cell(AdapterView<?> grid, String title) {
        // Returns the texts of the first cell that holds the title, or an empty list when none
        // does, so an equality assert fails plainly.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            List<String> texts = AppDriver.texts(grid.getAdapter().getView(i, null, (ViewGroup) grid));
            if (texts.contains(title)) return texts;
        }
        return List.of();
    }

    /**
     * If no cell matches, nothing is tapped, and the caller's waitForScreen then fails instead.
     */
    private static void tapCell(AppDriver app, AdapterView<?> grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (AppDriver.texts(grid.getAdapter().getView(i, null, (ViewGroup) grid)).contains(title)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, (ViewGroup) grid), i, i);
                app.settle();
                return;
            }
        }
    }

    /** The count of a badge drawn before its label, or 0 when it is hidden. */
    private static String badge(List<String> texts) {
        // For example, ["3", "Chat"] gives "3", and ["Chat"] gives "0".
        return texts.size() > 1 ? texts.get(0) : "0";
    }

    // ---- what the screen shows ----

    private static String url(AppDriver app, Fragment screen) {
        // For example, "access_token=ab12" becomes "access_token=T", so fixed URLs can be compared
        // across sign-ins.
        return app.loadedUrl(screen.getView().findViewById(R.id.webView)).replaceAll("access_token=\\w+", "access_token=T");
    }

    /** What the app handed to a viewer app last. */
    private static String viewed(AppDriver app) {
        return app.waitFor("a viewer", () -> {
            // Pops started intents until one has ACTION_VIEW, dropping the others on the way. It
            // returns null when there is none yet, so waitFor retries.
            for (Intent i; (i = shadowOf(app.activity).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
            return null;
        });
    }

    private static List<String> watermarks(Activity activity) {
        // Only direct children of the content frame are counted.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ScreenWatermark) texts.add(((ScreenWatermark) content.getChildAt(i)).getText().toString());
        return texts;
    }
}
