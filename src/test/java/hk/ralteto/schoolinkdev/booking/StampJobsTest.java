/*
 * Robolectric tests that sign in as each role, open the Stamps menu entry and check which screen
 * the role lands on. A teacher gets a three-row main list, and each row opens a web-page fragment
 * whose URL carries the token and the teacher's user ID. A parent gets one row per child, and the
 * tapped child's ID goes into the records URL. A student skips the list. Rows are tapped one after
 * another, so the tests go back and settle between taps to return to the main list first.
 */
package hk.ralteto.schoolinkdev.booking;

import static hk.ralteto.schoolinkdev.booking.Screens.openMenu;
import static hk.ralteto.schoolinkdev.booking.Screens.rowTexts;
import static hk.ralteto.schoolinkdev.booking.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.fragments.stamp.StampCreateStampsFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampExchangeStampsFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampSearchStudentsFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampJobsTest {

    /** A teacher who marks stamps gets the search, mark and exchange pages, named in the school's stamp word. */
    @Test
    public void teacherMarksStamps() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Stamps");
        app.waitForScreen(StampMainFragment.class);
        assertEquals("Stamps", Screens.title(app));
        assertEquals(List.of("Search student stamp records", "Give stamp to students", "Exchange stamp rewards"), rowTexts(app));

        tapRow(app, "Search student stamp records");
        // The userID in the URL is 1001, the signed-in teacher's own ID, not a student's.
        assertTrue(Screens.page(app, StampSearchStudentsFragment.class, "/stamp/searchStudentStamps?access_token=T&userID=1001").contains("<h1>Search student stamps</h1>"));
        // Going back and settling puts the main list on screen again; tapRow looks for its row
        // there, so skipping this would search the web page instead.
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "Give stamp to students");
        assertTrue(Screens.page(app, StampCreateStampsFragment.class, "/stamp/markStamp?access_token=T&userID=1001").contains("<h1>Mark stamps</h1>"));
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "Exchange stamp rewards");
        assertTrue(Screens.page(app, StampExchangeStampsFragment.class, "/stamp/exchangeStamps?access_token=T&userID=1001").contains("<h1>Exchange stamps</h1>"));
    }

    /** A parent picks a child and sees that child's stamp records. */
    @Test
    public void parentSeesAChildsRecords() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openMenu(app, "Stamps");
        app.waitForScreen(StampMainFragment.class);
        assertEquals(List.of("Wong Siu Ming", "Wong Siu Fong"), rowTexts(app));
        tapRow(app, "Wong Siu Fong");
        // The records URL carries the tapped child's ID, 1004, not the parent's.
        assertTrue(Screens.page(app, StampRecordsFragment.class, "/stamp/myStamps?access_token=T&userID=1004").contains("Wong Siu Fong (1004)"));
        assertEquals("My stamp records", Screens.title(app));
    }

    /** A student with no related users goes straight to their own records, under the records title. */
    @Test
    public void studentGoesStraightToOwnRecords() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openMenu(app, "Stamps");
        // There is no wait for StampMainFragment here, since this role never sees that list.
        assertTrue(Screens.page(app, StampRecordsFragment.class, "/stamp/myStamps?access_token=T&userID=1003").contains("Wong Siu Ming (1003)"));
        app.settle();
        // The parent's path in the test above ends under this same title.
        assertEquals("My stamp records", Screens.title(app));
    }
}
