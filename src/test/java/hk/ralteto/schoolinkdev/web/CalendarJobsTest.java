package hk.ralteto.schoolinkdev.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.roomorama.caldroid.CaldroidFragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    // the seeded school calendar: days from today and their events
    private static final int[] DAYS = {0, 3, 10, 40};
    /**
     * EVENTS[i] falls on the day DAYS[i] days from today, so the two arrays must keep the same
     * length and order.
     */
    private static final String[] EVENTS = {"Sports day", "Parents' day", "Christmas concert", "School picnic"};

    /**
     * Locale.setDefault is process-wide. The web calendar test leaves it on the last language it
     * tried, and later tests would otherwise start in that language.
     */
    @After
    public void englishAgain() {
        Locale.setDefault(Locale.US);
    }

    /** The events of a month as the list shows them: date and title of each row. */
    private static List<String> listed(ListView list) {
        List<String> rows = new ArrayList<>();
        // the rows the list knows of (a list not told of a change keeps its old count)
        for (int i = 0; i < list.getCount(); i++) rows.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /**
     * Builds rows in DAYS order, each the ISO date and then the title, for the days inside the
     * given date's month and year. With today the 25th of a 31-day month, offsets 0 and 3 land in
     * this month, 10 in the next, and 40 in the one after.
     */
    private static List<String> expected(LocalDate month) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < DAYS.length; i++) {
            LocalDate day = LocalDate.now().plusDays(DAYS[i]);
            if (day.getMonth() == month.getMonth() && day.getYear() == month.getYear()) {
                rows.add(day.toString());
                rows.add(EVENTS[i]);
            }
        }
        return rows;
    }

    @Test
    public void uploadedCalendarMarksTheEventDaysAndFollowsTheMonth() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        WebJobs.menu(app, "Calendar");
        CalendarMainFragment screen = app.waitForScreen(CalendarMainFragment.class);
        CaldroidFragment grid = (CaldroidFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        ListView list = screen.getView().findViewById(android.R.id.list);
        // The list fills after the calendar loads, so it is waited for. Whole rows are compared,
        // so both order and count matter.
        app.waitFor("this month's events", () -> listed(list).equals(expected(LocalDate.now())));

        for (int day : DAYS) {
            assertTrue("day " + day + " marked", grid.isSelectedDate(Date.valueOf(LocalDate.now().plusDays(day))));
        }
        // The day after today has no event: only event days are marked, not the span between them.
        assertTrue(!grid.isSelectedDate(Date.valueOf(LocalDate.now().plusDays(1))));

        // the user swipes to the next month: its events are listed
        grid.getRightArrowButton().performClick();
        app.settle();
        // Checked once after settling rather than waited for, so the next month's rows must be in
        // place by then.
        assertEquals(expected(LocalDate.now().plusMonths(1)), listed(list));
    }

    /** The school's web calendar in the app's language (the menu too); Chinese of other places has no language part. */
    @Test
    public void webCalendarShowsTheSchoolPageInEachLanguage() throws Exception {
        AppDriver app = AppDriver.launch();
        StandIn.setCustomer("eagles.school.test", "calendarType", "\"web\"");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("teacher", "teacher123");
        // Each row holds the language, the country, the path segment the URL carries, and the menu
        // label in that language.
        String[][] languages = {{"en", "US", "/en", "Calendar"}, {"zh", "TW", "/zh_tw", "校曆"}, {"zh", "CN", "/zh_cn", "校历"}, {"zh", "HK", "", "校曆"}};
        for (String[] language : languages) {
            Locale.setDefault(new Locale(language[0], language[1]));
            // the user comes to the calendar from another screen (tapping the shown screen's row keeps it as it is)
            WebJobs.menu(app, "SPE");
            WebJobs.menu(app, language[3]);
            CalendarWebFragment screen = app.waitForScreen(CalendarWebFragment.class);
            WebView webView = WebJobs.webView(app);
            String html = app.waitFor("the calendar", () -> shadowOf(webView).getLastLoadDataWithBaseURL().data);
            // The screen loads its own HTML around the calendar, and the first src attribute in it
            // is the calendar's address.
            Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(html);
            assertTrue(html, src.find());
            assertEquals("https://web.school.test" + language[2] + "/calendar/view?userID=1001", src.group(1));
            String page = AppDriver.fetch(src.group(1));
            assertTrue(page, page.contains("School calendar") && page.contains("Chan Tai Man (1001)"));
        }
    }
}
