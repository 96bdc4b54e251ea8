/*
 * Checks that each web module screen, whether reached from the side menu, a child row or a tapped
 * push, loads its school page with the right user IDs and an access token. Each test signs in as
 * one role through AppDriver and navigates with WebJobs. It then calls opened(), which waits for
 * the OAuth web screen, fetches the URL it loaded, and checks the page's heading and user label.
 * Finally it masks the token so the whole URL can be compared exactly. Two tests change the
 * school's data first: one refuses the token, the other leaves a parent with a single child.
 */
package hk.ralteto.schoolinkdev.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkWebFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.MySubstitutionFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WebModulesJobsTest {
    /**
     * Every expected URL starts with this base, and each test appends a path and query.
     */
    private static final String WEB = "https://web.school.test/en";

    /** The page the screen loaded: its URL (token left out) and the page the stand-in serves for it. */
    private static String opened(AppDriver app, String title, String user) throws Exception {
        app.waitForScreen(BaseOAuthWebFragment.class);
        String url = app.loadedUrl(WebJobs.webView(app));
        String page = AppDriver.fetch(url);
        assertTrue(page, page.contains("<h1>" + title + "</h1>") && page.contains(user));
        // The token differs on each run, so its 32 lowercase hex digits become "T". A token of
        // another length or case would stay as it is and fail the comparison.
        return url.replaceFirst("access_token=[0-9a-f]{32}", "access_token=T");
    }

    @Test
    public void teacherModulesOpenTheirPagesWithAToken() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // Each row holds the menu label, the page's h1 heading and the expected path with its
        // query. The query order differs by module and is compared as written.
        String[][] rows = {
                {"Leave application", "Leave application", "/leave/index?access_token=T&defaultUserID=1001&userID=1001"},
                {"Leave records", "Leave application", "/leave/index?access_token=T&defaultUserID=1001&userID=1001"},
                {"Staff leave", "Teacher leave", "/teacherLeaveReact/index?userID=1001&access_token=T"},
                {"ECA", "ECA", "/eca/index?access_token=T&userID=1001"},
                {"SPE", "SPE", "/spe/index?access_token=T&userID=1001"},
                {"Stickers", "Stickers", "/sticker/index?access_token=T&defaultUserID=1001"},
                // a teacher who manages homework and acts for no one goes straight to their own
                {"Homework", "Homework", "/homework/index?userID=1001&defaultUserID=1001&access_token=T"},
        };
        for (String[] row : rows) {
            // The row's label is the assertion message, so a failure names the module.
            WebJobs.menu(app, row[0]);
            assertEquals(row[0], WEB + row[2], opened(app, row[1], "Chan Tai Man (1001)"));
        }

        WebJobs.menu(app, "Schedule");
        // Schedule shows a list first, and its row leads to the substitutions page.
        WebJobs.row(app, "My substitutions");
        app.waitForScreen(MySubstitutionFragment.class);
        assertEquals(WEB + "/schedule/mySubstitutions?access_token=T&userID=1001", opened(app, "My substitutions", "Chan Tai Man (1001)"));
        // The action bar's title is checked as well as the page.
        assertEquals("My substitutions", String.valueOf(app.activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void parentPicksAChildsHomeworkAndOpensParenting() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        WebJobs.menu(app, "Parenting");
        assertEquals(WEB + "/parenting/index?access_token=T&userID=1002", opened(app, "Parenting", "(1002)"));

        WebJobs.menu(app, "Homework");
        // A parent with several children picks one. userID becomes the child (1004), while
        // defaultUserID stays the parent (1002).
        WebJobs.row(app, "Wong Siu Fong");
        app.waitForScreen(HomeworkWebFragment.class);
        assertEquals(WEB + "/homework/index?userID=1004&defaultUserID=1002&access_token=T", opened(app, "Homework", "(1004)"));
    }

    /** A parent acting for one child goes straight to that child's homework. */
    @Test
    public void homeworkOfTheOnlyChildOpensForThatChild() throws Exception {
        AppDriver app = AppDriver.launch();
        // Seeding must come before login so the parent has exactly one child. The test then waits
        // for the homework screen without tapping a row.
        StandIn.setChildren(1002, new int[]{1004});
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("parent", "parent123");
        WebJobs.menu(app, "Homework");
        app.waitForScreen(HomeworkWebFragment.class);
        assertEquals(WEB + "/homework/index?userID=1004&defaultUserID=1002&access_token=T", opened(app, "Homework", "(1004)"));
    }

    @Test
    public void studentOpensActivityEvents() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        WebJobs.menu(app, "Activities");
        assertEquals(WEB + "/activity/events?access_token=T&userID=1003", opened(app, "Activities", "(1003)"));
    }

    /** When the school's sign-in server refuses the app a token, the screen loads no page. */
    @Test
    public void refusedTokenShowsNoPage() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // This is set after sign-in, so only the screen's own token request is refused.
        StandIn.setCustomer("eagles.school.test", "_oauthRevoked", "true");
        WebJobs.menu(app, "Leave application");
        app.waitForScreen(LeaveApplicationWebFragment.class);
        WebView webView = WebJobs.webView(app);
        // Pending work has to finish before the null check. Otherwise a null URL could mean only
        // that loading had not happened yet.
        app.settle();
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    /** Tapping a push (Firebase data) in the running app opens the web screen it names. */
    @Test
    public void pushesOpenTheirWebScreens() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");

        // The intent is delivered to the running activity. The push path's fragment "#/records/5"
        // ends up after the added query.
        app.controller.newIntent(push("isWebView", "1", "path", "/leave/index#/records/5"));
        app.settle();
        app.waitForScreen(PushWebViewFragment.class);
        assertEquals(WEB + "/leave/index?access_token=T&defaultUserID=1001&userID=1001#/records/5", opened(app, "Leave application", "(1001)"));
        // Even an empty fragment "#" is kept at the end of the URL.
        app.controller.newIntent(push("isWebView", "1", "path", "/leave/index#"));
        app.settle();
        assertEquals(WEB + "/leave/index?access_token=T&defaultUserID=1001&userID=1001#", opened(app, "Leave application", "(1001)"));

        // A leave push carrying an ID opens the leave page with no fragment.
        app.controller.newIntent(push("leaveApplicationID", "7", "action", "approved"));
        app.settle();
        app.waitForScreen(LeaveApplicationWebFragment.class);
        assertEquals(WEB + "/leave/index?access_token=T&defaultUserID=1001&userID=1001", opened(app, "Leave application", "(1001)"));

        // The leaveReactUrl fragment "#/leave/7" is appended to the teacher leave page's URL.
        app.controller.newIntent(push("leaveReactUrl", "#/leave/7", "content", "Your leave is approved"));
        app.settle();
        app.waitForScreen(TeacherLeaveMainFragment.class);
        assertEquals(WEB + "/teacherLeaveReact/index?userID=1001&access_token=T#/leave/7", opened(app, "Teacher leave", "(1001)"));
    }

    private static Intent push(String... data) {
        Intent intent = new Intent();
        // A nanoTime-based message id gives each built intent a distinct value.
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        intent.putExtra("title", "School news");
        intent.putExtra("content", "");
        // The arguments are key/value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        return intent;
    }
}
