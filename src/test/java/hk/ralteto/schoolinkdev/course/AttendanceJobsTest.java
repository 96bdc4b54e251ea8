/*
 * Robolectric tests of the Attendance and Check-in records screens for each role. Each test signs
 * in, opens a menu entry, then walks rows, spinners and month buttons through the course Screens
 * helpers. The expected URL paths, page headings and user IDs are checked on the web pages these
 * screens open. Some steps call StandIn.refusePath on an API path and then check that the screen
 * ends its loading and shows what remains. A refusal lasts for the rest of its test, so those
 * steps come last or are followed only by checks of what a refused load leaves behind.
 */
package hk.ralteto.schoolinkdev.course;

import static hk.ralteto.schoolinkdev.course.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMarkingFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendancePagerFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.StudentRecordsFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {
    private static String title(AppDriver app) {
        // String.valueOf turns a null toolbar title into the text "null" rather than throwing.
        return String.valueOf(((Toolbar) app.activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** The texts of the check-in table, row after row. */
    private static List<String> table(AppDriver app) {
        // Header cells come first, so indexes 0 to 2 are "Date", "Arrival" and "Departure",
        // followed by the data cells row by row.
        return AppDriver.texts(app.activity.findViewById(R.id.tableLayout));
    }

    private static String month(LocalDate day) {
        // The locale is fixed to Locale.US so the expected text does not depend on the test
        // machine's default locale; a day in March gives "Mar" followed by the four-digit year.
        return day.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US));
    }

    @Test
    public void teacherMenuFollowsTheSchoolsSettingsAndAwayOptions() throws Exception {
        // teacher2's school settings: take attendance by class only, no away page
        AppDriver app = AppDriver.signedIn("teacher2", "teacher234");
        openFromMenu(app, "Attendance");
        app.waitForScreen(AttendanceMainFragment.class);
        assertEquals(Arrays.asList("All classes", "Check-in records"), titles(list(app)));

        // without the away options the rows found so far still show (gaps §E 34)
        StandIn.refusePath("/api/getAwayOptions");
        // Tapping a row and going back makes the main list build itself again, this time with the
        // away options refused.
        tapRow(app, "All classes");
        back(app);
        app.waitForScreen(AttendanceMainFragment.class);
        // After the rebuild the Check-in records row is gone, while All classes stays.
        assertEquals(Arrays.asList("All classes"), titles(list(app)));
        // The loading indicator must also be cleared, even though one of the requests was refused.
        assertFalse(loading(app));
    }

    @Test
    public void parentOpensAChildsRecords() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openFromMenu(app, "Attendance");
        app.waitForScreen(AttendanceMainFragment.class);
        assertEquals(Arrays.asList("Wong Siu Ming", "Wong Siu Fong"), titles(list(app)));
        tapRow(app, "Wong Siu Fong");
        app.waitForScreen(StudentRecordsFragment.class);
        // The page shows the signed-in parent as the user (1002), and the tapped child (1004) as
        // studentUserID.
        webPage(app, "/attendance/studentRecords?access_token=", "Student attendance records", "User: Wong Mei Ling (1002)", "studentUserID: 1004");
    }

    @Test
    public void parentPagesAChildsMonthlyCheckIns() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        LocalDate today = LocalDate.now();
        // This is the first day of the previous month; for example, the 15th of a month gives the
        // 1st of the month before.
        LocalDate lastMonth = today.withDayOfMonth(1).minusMonths(1);
        // The check-in is seeded for the second child only (1004), so the first child has no row
        // on that day.
        StandIn.checkIn(1004, lastMonth.toString(), "07:45:00", "16:05:00");
        openFromMenu(app, "Check-in records");
        app.waitForScreen(CheckInRecordsFragment.class);
        assertEquals("Check-in records", title(app));
        Spinner students = app.activity.findViewById(R.id.selectStudent);
        // The spinner holds two entries, one per child.
        assertEquals(2, students.getCount());
        assertEquals(Arrays.asList("Date", "Arrival", "Departure"), table(app).subList(0, 3));
        // The table text is passed as the failure message, so a failed run shows what the table
        // actually held.
        assertTrue(table(app).toString(), table(app).containsAll(Arrays.asList(today.toString(), "07:58:40")));

        students.setSelection(1);
        app.settle();
        assertEquals("Wong Siu Fong", students.getSelectedItem());
        // The month steps back once, so only last month's rows should show.
        app.tap(R.id.prevButton);
        assertEquals(month(lastMonth), ((TextView) app.activity.findViewById(R.id.monthText)).getText().toString());
        assertTrue(table(app).toString(), table(app).containsAll(Arrays.asList(lastMonth.toString(), "07:45:00", "16:05:00")));
        assertFalse(table(app).contains(today.toString()));

        // the other child's month
        students.setSelection(0);
        app.settle();
        // The month stays on last month across the change of child, and this child has no record
        // on that day.
        assertFalse(table(app).contains(lastMonth.toString()));

        // One step forward from last month brings the view back to this month, which shows the
        // month survived the child switch.
        app.tap(R.id.nextButton);
        assertEquals(month(today), ((TextView) app.activity.findViewById(R.id.monthText)).getText().toString());
        assertTrue(table(app).contains(today.toString()));

        // a refused load shows no rows rather than the last ones
        StandIn.refusePath("/api/getCheckInRecords");
        students.setSelection(1);
        app.settle();
        // Only the three header cells remain; the rows of the earlier child are cleared.
        assertEquals(Arrays.asList("Date", "Arrival", "Departure"), table(app));
        assertFalse(loading(app));

        // back on the screen from one pushed over it, each child is listed once
        ((BaseActionBarActivity) app.activity).pushContent(new Fragment());
        app.settle();
        back(app);
        // The count is 2, not 4: coming back to the screen does not add each child to the spinner
        // again.
        assertEquals(2, ((Spinner) app.waitForScreen(CheckInRecordsFragment.class).getView().findViewById(R.id.selectStudent)).getCount());
    }

    @Test
    public void teacherTakesAttendanceOfADaysLesson() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Attendance");
        app.waitForScreen(AttendanceMainFragment.class);
        tapRow(app, "Teaching classes");
        app.waitForScreen(AttendancePagerFragment.class);
        pagesReachEndDate(app);
        // a weekday of this school year (1 September to 31 August)
        LocalDate day = LocalDate.now();
        while (day.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) > 0) day = day.plusDays(day.getMonthValue() == 8 ? -1 : 1);
        AttendanceTimetableFragment page = dayPage(app, AttendanceTimetableFragment.class, day);
        // Each row is the period label and its times joined by a newline, then the lesson name;
        // period 2 has no lesson on this day.
        assertEquals(Arrays.asList(Arrays.asList("Period 1\n08:30:00 - 09:10:00", "5A Mathematics"),
                Arrays.asList("Period 3\n10:10:00 - 10:50:00", "5A English")), rows(list(page.getView())));
        tapRow(app, list(page.getView()), "5A English");
        app.waitForScreen(AttendanceMarkingFragment.class);
        // The periodTime has no spaces around its hyphen, unlike the row text "10:10:00 -
        // 10:50:00".
        webPage(app, "/attendance/takeAttendance?access_token=", "Take attendance", "User: Chan Tai Man (1001)",
                "groupID: 52", "date: " + day, "periodTime: 10:10:00-10:50:00");
    }

    @Test
    public void teacherMenuOpensEachWebScreenWithItsToken() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Attendance");
        app.waitForScreen(AttendanceMainFragment.class);
        assertEquals(Arrays.asList("Teaching classes", "All classes", "All groups", "All user groups", "Special days", "Activities", "Check-in records"),
                titles(list(app)));
        // Each entry holds the row title, the URL path prefix and the page heading, in the index
        // order used by the loop below.
        String[][] screens = {
                {"All classes", "/attendance/takeAttendanceClassesList?access_token=", "Take attendance: classes"},
                {"All groups", "/attendance/generalAttendance?access_token=", "General attendance"},
                {"All user groups", "/attendance/userGroupAttendance?access_token=", "User group attendance"},
                {"Special days", "/attendance/specialDay?access_token=", "Special day attendance"},
                {"Activities", "/attendance/away?userID=1001&access_token=", "Away"},
                {"Check-in records", "/attendance/studentRecordsClassesList?access_token=", "Attendance records: classes"},
        };
        for (String[] screen : screens) {
            tapRow(app, screen[0]);
            // The first argument is a label for the wait; the wait ends once any other fragment
            // has replaced the main list.
            app.waitFor(screen[0], () -> !(app.shown() instanceof AttendanceMainFragment));
            assertEquals(screen[0], title(app));
            String url = webPage(app, screen[1], screen[2], "User: Chan Tai Man (1001)");
            // Each URL, whatever its path, must carry userID=1001; the url itself is the failure
            // message.
            assertTrue(url, url.contains("userID=1001"));
            // The main list must be back before the next loop pass taps its row.
            back(app);
            app.waitForScreen(AttendanceMainFragment.class);
        }
    }
}
