/*
 * Drives the student profile screens for a parent, a student and a teacher: the menus, the records
 * grouped by school-year tabs, the new and edit record forms with their save and delete dialogs,
 * the info pages, and how loading failures end the progress bar. Screen actions come from the
 * statically imported `Screens` helpers. The helpers at the end add year tabs, form filling by row
 * label, error-dialog checks and lookups of saved records in `StandIn.snapshot()`.
 * `StandIn.refusePath` and `failPath` change the server's answers until `StandIn.reset`, so the
 * tests reset between phases that need the paths working again.
 */
package hk.ralteto.schoolinkdev.portfolio;

import static hk.ralteto.schoolinkdev.portfolio.Screens.action;
import static hk.ralteto.schoolinkdev.portfolio.Screens.choose;
import static hk.ralteto.schoolinkdev.portfolio.Screens.dialogTexts;
import static hk.ralteto.schoolinkdev.portfolio.Screens.list;
import static hk.ralteto.schoolinkdev.portfolio.Screens.openMenu;
import static hk.ralteto.schoolinkdev.portfolio.Screens.press;
import static hk.ralteto.schoolinkdev.portfolio.Screens.row;
import static hk.ralteto.schoolinkdev.portfolio.Screens.rows;
import static hk.ralteto.schoolinkdev.portfolio.Screens.schoolYear;
import static hk.ralteto.schoolinkdev.portfolio.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioEditRequest;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioNewRequest;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioPageListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioPagerFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioPagesFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    @Test
    public void parentPicksAChildAndSeesTheirRecordsAndSelfAccount() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openMenu(app, "Student profile");
        app.waitForScreen(ParentSelectStudentFragment.class);
        tapRow(app, list(app), "Wong Siu Ming");

        app.waitForScreen(PortfolioMainFragment.class);
        AdapterView<?> menu = list(app);
        // These are the rows a parent gets, in this order. Unlike the student's menu, there is no
        // "New record" or "Learning logbook".
        assertEquals(Arrays.asList("View records", "Self account (Chinese)", "Self account (English)", "Manage report order",
                "About the student profile", "Guidelines", "Help"), texts(menu));
        // The action bar title carries the name of the chosen child.
        assertEquals("Student profile - Wong Siu Ming", app.activity.getSupportActionBar().getTitle().toString());

        tapRow(app, menu, "Self account (Chinese)");
        String page = app.loadedUrl(web(app));
        // The page URL carries both the parent's ID, 1002, as userID and the child's, 1003, as
        // studentUserID, followed by an access token.
        assertTrue(page, page.startsWith("https://web.school.test/en/portfolio/description?userID=1002&studentUserID=1003&access_token="));
        assertTrue(AppDriver.fetch(page).contains("User: Wong Mei Ling"));
        Screens.back(app);

        tapRow(app, list(app), "View records");
        AdapterView<?> records = yearList(app, schoolYear());
        // Section headers render as a single text. Record rows render the record name and its
        // approval status.
        assertEquals(Arrays.asList(Arrays.asList("Inside school activities"), Arrays.asList("School choir", "Pending approval"),
                Arrays.asList("Outside school activities"), Arrays.asList("Awards")), rows(records));
        // a record row once offered to a header, then offered to another header, shows that header
        View record = records.getAdapter().getView(1, null, records);
        // Row 1's record view is handed back as the convertView for header 0. Passing it again for
        // header 3 checks that each rebind replaces the texts and that no record text is left
        // over.
        records.getAdapter().getView(0, record, records);
        assertEquals(Arrays.asList("Awards"), AppDriver.texts(records.getAdapter().getView(3, record, records)));
    }

    @Test
    public void studentSavesANewRecordWithAPickedPicture() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openMenu(app, "Student profile");
        tapRow(app, list(app), "New record");
        app.waitForScreen(PortfolioNewRequest.class);
        // The count is above 20 only once the form's rows are built. Returning null keeps
        // `waitFor` waiting, so a shorter form never matches.
        AdapterView<?> form = app.waitFor("the form", () -> list(app).getAdapter().getCount() > 20 ? list(app) : null);
        // the first section that takes students' records: inside school
        assertEquals(Arrays.asList("Location", "Inside school"), AppDriver.texts(row(app, form, "Location")));

        // An empty form fails on the missing attachment first, before the check on required
        // fields.
        action(app, R.id.actionButton);
        assertEquals(Arrays.asList("Error", "Please add an attachment.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        Screens.pickPicture(app, row(app, form, "Choose picture"), "certificate.png");
        // The picture's view, child 1 of the row, gets a height above 0 only once the picked image
        // has been laid out in the row.
        app.waitFor("the picture in its row", () -> ((ViewGroup) row(app, form, "Choose picture")).getChildAt(1).getLayoutParams().height > 0);
        type(app, form, "Programme name (English)", "Chess club");
        action(app, R.id.actionButton);
        // The English name alone is not enough; the other required rows must be filled before a
        // save goes through.
        assertEquals(Arrays.asList("Error", "Please fill in every required field.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);

        type(app, form, "Programme name (Chinese)", "棋藝學會");
        type(app, form, "Organisation", "Eagles Chess Club");
        // Clicking the "Arts" category row selects it; it is saved as category 3.
        row(app, form, "Arts").performClick();
        // "Leader" is stored as roleID 2.
        select(app, form, "Participating role", "Leader");
        // the section's default teacher shows only when the teachers came before the form was built
        select(app, form, "Approval teacher", "Chan Tai Man");
        // Year labels read "N - N+1" for a school year starting in N, the same form as the tab
        // labels in `yearList`.
        String year = schoolYear() + " - " + (schoolYear() + 1);
        select(app, form, "Start school year", year);
        select(app, form, "End school year", year);
        // `saveFails` resets the server at its end, so the save right after reaches it normally.
        saveFails(app, R.id.actionButton, "/api/createPortfolioActivity");
        action(app, R.id.actionButton);
        assertEquals(Arrays.asList("Success", "The record has been saved.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(PortfolioMainFragment.class);

        JSONObject saved = activity("Chess club");
        assertEquals(1003, saved.getInt("_userID"));
        // Section 1 is the inside-school section the form opened on, with location "InsideSchool".
        assertEquals(1, saved.getInt("sectionID"));
        assertEquals("InsideSchool", saved.getString("location"));
        assertEquals("棋藝學會", saved.getString("activityNameChi"));
        assertEquals(2, saved.getInt("roleID"));
        // The chosen approval teacher is saved as user 1001, and the record starts as
        // `pendingApproval`.
        assertEquals(1001, saved.getInt("approvalTeacherID"));
        assertEquals("pendingApproval", saved.getString("approvalStatus"));
        assertEquals(schoolYear(), saved.getInt("startYear"));
        assertEquals("[3]", saved.getJSONArray("_categories").toString());
        assertEquals(1, saved.getJSONArray("attachments").length());
    }

    @Test
    public void studentEditsARecordThenDeletesIt() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openMenu(app, "Student profile");
        tapRow(app, list(app), "View records");
        tapRow(app, yearList(app, schoolYear()), "School choir");

        app.waitForScreen(PortfolioEditRequest.class);
        AdapterView<?> form = app.waitFor("the form", () -> list(app).getAdapter().getCount() > 20 ? list(app) : null);
        // The edit form opens with the record's saved values already in its rows.
        assertEquals(Arrays.asList("Organisation", "Eagles Primary School"), AppDriver.texts(row(app, form, "Organisation")));
        // the record's own picture is sent again from the image cache, once it has shown
        app.waitFor("the record's picture", () -> com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(
                "https://eagles.school.test/files/images/portfolio-choir.png",
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache()));
        type(app, form, "Programme name (English)", "School choir (alto)");
        app.controller.pause().resume(); // as on coming back from the gallery
        // Here the edit form's own save button is used, whereas the new form saves through
        // `actionButton`.
        saveFails(app, R.id.saveButton, "/api/updatePortfolioActivity");
        action(app, R.id.saveButton);
        assertEquals(Arrays.asList("Success", "The record has been saved.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        JSONObject saved = activity("School choir (alto)");
        // The saved record keeps activityID 3001, so the edit updated the record in place.
        assertEquals(3001, saved.getInt("activityID"));
        assertEquals("[3]", saved.getJSONArray("_categories").toString());
        // The attachment count stays at 1: the existing picture is sent again, not dropped.
        assertEquals(1, saved.getJSONArray("attachments").length());

        // Dismissing the success dialog returns to the records pager, where the renamed record is
        // listed.
        app.waitForScreen(PortfolioPagerFragment.class);
        tapRow(app, yearList(app, schoolYear()), "School choir (alto)");
        app.waitForScreen(PortfolioEditRequest.class);
        action(app, R.id.deleteButton);
        assertEquals(Arrays.asList("Delete record", "Are you sure you want to delete this record?", "Cancel", "Confirm"), dialogTexts(app));
        // On the confirmation dialog the positive button is "Confirm".
        press(app, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Success", "The record has been deleted.", "OK"), dialogTexts(app));
        // Once deleted, the record is gone from the server's snapshot.
        assertEquals(null, activity("School choir (alto)"));

        // an older record without a location opens with the row empty
        press(app, DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(PortfolioMainFragment.class);
        tapRow(app, list(app), "View records");
        // The previous school year's tab holds the record with no location.
        tapRow(app, yearList(app, schoolYear() - 1), "Beach clean-up");
        assertEquals(Arrays.asList("Location"), AppDriver.texts(row(app, list(app), "Location")));
    }

    @Test
    public void teacherSeesPendingCountThenAClassStudentsRecords() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Student profile");
        AdapterView<?> menu = list(app);
        // The row is found by its label, not by a fixed position, because the teacher's menu order
        // is not pinned here.
        int approve = Screens.indexOf(app, menu, "Approve student records");
        // The badge shows 1, the number of records waiting for this teacher's approval.
        assertEquals(Arrays.asList("Approve student records", "1"), AppDriver.texts(menu.getAdapter().getView(approve, null, (ViewGroup) menu)));
        // a row drawn again for another item shows that item's badge
        assertEquals(Arrays.asList("Approve student records", "1"),
                AppDriver.texts(menu.getAdapter().getView(approve, menu.getAdapter().getView(0, null, (ViewGroup) menu), (ViewGroup) menu)));
        assertEquals(Arrays.asList("Manage report order"),
                AppDriver.texts(menu.getAdapter().getView(0, menu.getAdapter().getView(approve, null, (ViewGroup) menu), (ViewGroup) menu)));

        tapRow(app, menu, "Approve student records");
        String page = app.loadedUrl(web(app));
        assertTrue(page, page.startsWith("https://web.school.test/en/portfolio/teacherApproval?access_token="));
        // The userID sits after the token at the end of the URL, unlike the parent's self-account
        // page.
        assertTrue(page, page.endsWith("&userID=1001"));
        Screens.back(app);

        tapRow(app, list(app), "Student records");
        tapRow(app, list(app), "5A");
        AdapterView<?> students = list(app);
        // Class 5A has a single student, listed with the class number before the name.
        assertEquals(Arrays.asList(Arrays.asList("07 Wong Siu Ming")), rows(students));
        tapRow(app, students, "07 Wong Siu Ming");
        // Index 1 is the first record row, since index 0 is a section header.
        assertEquals("School choir", rows(yearList(app, schoolYear())).get(1).get(0));
    }

    @Test
    public void infoPagesOpenTheirSubPagesLevelByLevel() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openMenu(app, "Student profile");
        tapRow(app, list(app), "Help");
        app.waitForScreen(PortfolioPageListFragment.class);
        // Each level opens a new `PortfolioPageListFragment`; the last opens
        // `PortfolioPagesFragment`.
        tapRow(app, list(app), "Writing your records");
        app.waitForScreen(PortfolioPageListFragment.class);
        tapRow(app, list(app), "Examples");
        PortfolioPagesFragment page = app.waitForScreen(PortfolioPagesFragment.class);
        // That page's content is loaded as data into its WebView, so the shadow's last loaded data
        // holds the text.
        assertTrue(org.robolectric.Shadows.shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("A club, a prize, a service."));
        // Three backs undo the three levels and return to the profile menu.
        Screens.back(app);
        Screens.back(app);
        Screens.back(app);

        tapRow(app, list(app), "Guidelines");
        // The guidelines page is a fixed address with no token or user ID.
        assertEquals("https://web.school.test/info/portfolio-guidelines", app.loadedUrl(web(app)));
        Screens.back(app);
        tapRow(app, list(app), "Learning logbook");
        String logbook = app.loadedUrl(web(app));
        // The logbook URL must carry a token of word characters and the student's ID, 1003, in
        // this exact order.
        assertTrue(logbook, logbook.matches("https://web.school.test/en/portfolio/learningLogbook\\?access_token=\\w+&userID=1003"));
        assertTrue(AppDriver.fetch(logbook).contains("User: Wong Siu Ming"));
    }

    @Test
    public void menuShowsWhenThePortfolioPagesCannotLoad() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        // The failure is set before the menu opens, so the menu is built while the pages request
        // fails.
        StandIn.failPath("/api/getPortfolioPages");
        openMenu(app, "Student profile");
        // The built-in rows still show. Unlike the parent's menu above, there are no info rows
        // such as "Help" or "Guidelines".
        assertEquals(Arrays.asList("View records", "New record", "Learning logbook", "Self account (Chinese)", "Self account (English)",
                "Manage report order"), texts(list(app)));
    }

    @Test
    public void loadingErrorsOnTheStudentRecordsEndTheProgress() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Student profile");
        tapRow(app, list(app), "Student records");
        tapRow(app, list(app), "5A");
        // Each failure is set just before the step that loads the level. The check then asserts
        // that the progress bar is hidden again.
        StandIn.refusePath("/rest/SLPSections");
        tapRow(app, list(app), "07 Wong Siu Ming");
        assertFalse(busy(app));
        StandIn.refusePath("/api/getPortfolioActivities");
        Screens.back(app);
        tapRow(app, list(app), "07 Wong Siu Ming");
        assertFalse(busy(app));
        // a refused request (success false, no data) and a failing one, level by level back up
        StandIn.refusePath("/api/getPortfolioYears");
        // Going back shows the previous level again and reloads it, so the failure set just before
        // applies to that reload.
        Screens.back(app);
        tapRow(app, list(app), "07 Wong Siu Ming");
        assertFalse(busy(app));
        StandIn.failPath("/api/getPortfolioYears");
        Screens.back(app);
        tapRow(app, list(app), "07 Wong Siu Ming");
        assertFalse(busy(app));
        StandIn.refusePath("/api/getClassStudents");
        // Here the back itself triggers the class-students load, so the check follows the back
        // with no tap.
        Screens.back(app);
        assertFalse(busy(app));
        StandIn.failPath("/api/getClassStudents");
        Screens.back(app);
        tapRow(app, list(app), "5A");
        assertFalse(busy(app));
        StandIn.refusePath("/api/getClasses");
        Screens.back(app);
        assertFalse(busy(app));
        StandIn.reset(); // the menu needs its sections again
        StandIn.failPath("/api/getClasses");
        Screens.back(app);
        tapRow(app, list(app), "Student records");
        assertFalse(busy(app));
    }

    @Test
    public void failedCategoryLoadsOnTheFormsShowTheNetworkError() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openMenu(app, "Student profile");
        // refused (success false), then failing, level by level down the loading chain
        StandIn.refusePath("/rest/SLPCategories");
        tapRow(app, list(app), "New record");
        networkError(app);
        Screens.back(app);
        StandIn.failPath("/rest/SLPCategories");
        tapRow(app, list(app), "View records");
        tapRow(app, yearList(app, schoolYear()), "School choir");
        networkError(app);
        // `reset` clears the categories failure, so the map request is the one that fails next.
        StandIn.reset();
        StandIn.failPath("/rest/SLPCategoryMap");
        Screens.back(app);
        tapRow(app, yearList(app, schoolYear()), "School choir");
        networkError(app);
    }

    // ---- helpers ----

    private static void networkError(AppDriver app) {
        // A failing request shows the network-error title, the app's string resource and a single
        // "OK". Pressing it must also leave the progress bar hidden.
        assertEquals(Arrays.asList("Network error", app.activity.getString(R.string.network_error_message), "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        assertFalse(busy(app));
    }

    /** Saves the form while the server refuses the path, then while it fails: each shows an error and ends the progress. */
    private static void saveFails(AppDriver app, int button, String path) throws Exception {
        // A refused save, with success false and no data, shows "Error" with no message line,
        // unlike the network error a failing save shows.
        StandIn.refusePath(path);
        action(app, button);
        assertEquals(Arrays.asList("Error", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        StandIn.failPath(path);
        action(app, button);
        networkError(app);
        // `reset` clears every path change, not only this one, so the caller's next save goes
        // through.
        StandIn.reset();
    }

    private static boolean busy(AppDriver app) {
        // The activity's main progress bar being visible is what counts as busy.
        return app.activity.findViewById(R.id.mainProgressBar).getVisibility() == View.VISIBLE;
    }

    private static java.util.List<String> texts(AdapterView<?> list) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Flattens the rows in order, so each row's texts sit together in the result.
        for (java.util.List<String> row : rows(list)) texts.addAll(row);
        return texts;
    }

    private static WebView web(AppDriver app) {
        // Returns null until the shown fragment's view has a `webView`, so `waitFor` keeps trying
        // across the screen change.
        return app.waitFor("a web page", () -> app.shown().getView().findViewById(R.id.webView));
    }

    /** Taps the tab of a school year on the records screen; the records of that year. */
    private static AdapterView<?> yearList(AppDriver app, int startYear) {
        // The pager keeps several year pages as child fragments, so the matching one is looked up
        // below.
        Fragment pager = app.waitForScreen(PortfolioPagerFragment.class);
        // The tab label has the same "N - N+1" form as the year rows on the form.
        app.tap(startYear + " - " + (startYear + 1));
        return app.waitFor("the records of " + startYear, () -> {
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                // Only the resumed page whose "year" argument starts in the given year counts, so
                // a page still cached from another tab is skipped.
                if (f instanceof PortfolioListFragment && f.isResumed()
                        && ((hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear) f.getArguments().getSerializable("year")).startYear == startYear) {
                    AdapterView<?> list = f.getView().findViewById(android.R.id.list);
                    // The list counts only once its adapter has rows, so a year with no records
                    // would wait until `waitFor` gives up.
                    if (list.getAdapter() != null && list.getAdapter().getCount() > 0) return list;
                }
            }
            return null;
        });
    }

    private static void type(AppDriver app, AdapterView<?> form, String label, String text) {
        ((EditText) ((ViewGroup) row(app, form, label)).getChildAt(1)).setText(text);
        app.settle();
    }

    private static void select(AppDriver app, AdapterView<?> form, String label, String item) {
        // The click opens the row's chooser, and `settle` lets it show before `choose` picks the
        // item.
        row(app, form, label).performClick();
        app.settle();
        choose(app, item);
    }

    /** The portfolio record with the name, as the stand-in stores it, or null. */
    private static JSONObject activity(String name) throws Exception {
        // The snapshot is read at call time, so a record deleted just before is no longer found.
        JSONArray all = new JSONObject(StandIn.snapshot()).getJSONArray("portfolioActivities");
        for (int i = 0; i < all.length(); i++) {
            // The first record whose name matches exactly; `getString` throws if a record has no
            // activityName.
            if (all.getJSONObject(i).getString("activityName").equals(name)) return all.getJSONObject(i);
        }
        return null;
    }
}
