/*
 * Drives the booking screens end to end under Robolectric through AppDriver and the Screens
 * helpers, then checks what was stored by reading the JSON snapshot from StandIn. Each test signs
 * in, opens the Booking menu and then walks rows, form cells, the toolbar action and the dialogs
 * in the order a user would, calling settle or waitFor between steps. The bookings helper filters
 * the snapshot's "bookings" array by purpose, so assertions see only the rows a test created.
 * Other tests check the main menu rows for users with and without a pending count, booking pages
 * nested by level, that failed loads hide the progress bar without uncaught exceptions, and the
 * URLs of the web screens.
 */
package hk.ralteto.schoolinkdev.booking;

import static hk.ralteto.schoolinkdev.booking.Screens.action;
import static hk.ralteto.schoolinkdev.booking.Screens.answer;
import static hk.ralteto.schoolinkdev.booking.Screens.cell;
import static hk.ralteto.schoolinkdev.booking.Screens.date;
import static hk.ralteto.schoolinkdev.booking.Screens.openMenu;
import static hk.ralteto.schoolinkdev.booking.Screens.pick;
import static hk.ralteto.schoolinkdev.booking.Screens.rowTexts;
import static hk.ralteto.schoolinkdev.booking.Screens.tapRow;
import static hk.ralteto.schoolinkdev.booking.Screens.time;
import static hk.ralteto.schoolinkdev.booking.Screens.toggle;
import static hk.ralteto.schoolinkdev.booking.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.booking.BookableResourcesFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingNewFormFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingNewRequestFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingPageListFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingPagesFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.booking.ManageBookingFragment;
import hk.ralteto.schoolinkdev.fragments.booking.MyBookingsFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /** The bookings the stand-in stored for a purpose. */
    private static List<JsonObject> bookings(String purpose) {
        // Parses a fresh snapshot on each call, so it sees every booking stored so far; the result
        // keeps the array's order, which the tests compare against an expected date order.
        List<JsonObject> out = new ArrayList<>();
        JsonArray all = JsonParser.parseString(standin.StandIn.snapshot()).getAsJsonObject().getAsJsonArray("bookings");
        for (JsonElement e : all) if (purpose.equals(e.getAsJsonObject().get("bookingPurpose").getAsString())) out.add(e.getAsJsonObject());
        return out;
    }

    /** A teacher books a room by time, every Monday and Wednesday up to a date: confirmed at once. */
    @Test
    public void newRecurringRoomBookingIsConfirmed() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Booking");
        app.waitForScreen(BookingMainFragment.class);
        tapRow(app, "New booking");
        app.waitForScreen(BookingNewRequestFragment.class);

        // Only the resource type is chosen before submitting, so the first check the form makes is
        // for the empty purpose; answer presses OK and returns the dialog's texts.
        pick(app, "Resource type", "Rooms");
        action(app, R.id.actionButton);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Please enter the purpose."));

        pick(app, "Resource", "Room 301");
        type(app, "Purpose", "Maths club");
        type(app, "Remarks", "20 students");
        pick(app, "Book by", "By time");
        time(app, "Start time", 15, 0);
        time(app, "End time", 16, 0);
        toggle(app, "Repeat");
        toggle(app, "Monday");
        toggle(app, "Wednesday");
        pick(app, "Repeat until", "Until a specific date");
        // The end date is 14 days after today, and the loop below counts both ends; if today is a
        // Monday, the dates are today, +2, +7, +9 and +14, which makes 5.
        LocalDate today = LocalDate.now(), until = today.plusDays(14);
        date(app, "End date", until);
        action(app, R.id.actionButton);

        app.waitForScreen(BookableResourcesFragment.class);
        List<String> days = new ArrayList<>();
        for (LocalDate d = today; !d.isAfter(until); d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.MONDAY || d.getDayOfWeek() == DayOfWeek.WEDNESDAY) days.add(d.toString());
        }
        // The result list must show one row per expected date plus one more row, hence the minus
        // one.
        assertEquals(days.size(), rowTexts(app).size() - 1);
        // The toolbar action opens a first dialog whose texts are not checked; pressing OK there
        // leads to the result dialog read on the next line.
        action(app, R.id.actionButton);
        answer(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Your booking is confirmed."));
        app.waitForScreen(BookingMainFragment.class);

        List<String> booked = new ArrayList<>();
        // Each stored booking must carry resource 11, the 15:00 start and "approved"; booked
        // collects their dates so the last assert checks both the count and the order against
        // days.
        for (JsonObject k : bookings("Maths club")) {
            assertEquals(11, k.get("resourceID").getAsInt());
            assertEquals("15:00:00", k.get("startTime").getAsString());
            assertEquals("approved", k.get("status").getAsString());
            booked.add(k.get("calendarDate").getAsString());
        }
        assertEquals(days, booked);
    }

    /**
     * An approver sees the pending count on the manage row; booking equipment (by periods, on
     * consecutive days, with a destination) waits for approval and raises it.
     */
    @Test
    public void consecutiveEquipmentBookingIsPending() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher2", "teacher234");
        openMenu(app, "Booking");
        app.waitForScreen(BookingMainFragment.class);
        // rowTexts joins all texts of a row with spaces, so the manage row with a count of 1 reads
        // "Manage bookings 1".
        assertEquals(List.of("Booking timetable", "New booking", "My bookings", "Manage bookings 1", "Booking rules"), rowTexts(app));
        tapRow(app, "New booking");
        app.waitForScreen(BookingNewRequestFragment.class);

        pick(app, "Resource type", "Equipment");
        pick(app, "Resource", "Video camera");
        type(app, "Destination", "Room 204");
        pick(app, "Start period", "Period 3");
        pick(app, "End period", "Period 4");
        toggle(app, "Consecutive days");
        // With 2 consecutive days chosen, two bookings are expected, on tomorrow and the day after
        // (see first below).
        pick(app, "Number of days", "2 Days");
        // all other rows filled: the purpose is still asked for
        action(app, R.id.actionButton);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Please enter the purpose."));
        type(app, "Purpose", "Sports day");
        action(app, R.id.actionButton);

        app.waitForScreen(BookableResourcesFragment.class);
        // the user leaves the app and comes back to the form: its confirm action is there again
        app.controller.pause().resume();
        app.settle();
        action(app, R.id.actionButton);
        answer(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Your booking has been submitted and is waiting for approval."));
        app.waitForScreen(BookingMainFragment.class);
        // The count starts at 1 and the two new pending bookings should raise it to 3; waitFor
        // keeps checking the row text until it does.
        app.waitFor("the new pending count", () -> rowTexts(app).contains("Manage bookings 3"));

        // The first consecutive day is expected to be tomorrow, not today.
        LocalDate first = LocalDate.now().plusDays(1);
        List<JsonObject> made = bookings("Sports day");
        assertEquals(2, made.size());
        for (int i = 0; i < 2; i++) {
            // Bookings are checked by index in snapshot order, so booking i must fall on first
            // plus i days; Period 3 to Period 4 must be stored as 10:10:00 to 11:30:00.
            JsonObject k = made.get(i);
            assertEquals(first.plusDays(i).toString(), k.get("calendarDate").getAsString());
            assertEquals(22, k.get("resourceID").getAsInt());
            assertEquals("Room 204", k.get("destination").getAsString());
            assertEquals("10:10:00", k.get("startTime").getAsString());
            assertEquals("11:30:00", k.get("endTime").getAsString());
            assertEquals("pending", k.get("status").getAsString());
        }

        tapRow(app, "Manage bookings");
        // tapRow matches on the first text only, so "Manage bookings" finds the row that shows
        // "Manage bookings 3".
        assertTrue(Screens.page(app, ManageBookingFragment.class, "/booking/manage?access_token=T&userID=1006").contains("Lee Ka Yan (1006)"));
    }

    /**
     * A user who approves nothing gets no manage row, so the fourth row is the first booking page;
     * its pages open level by level down to the page itself.
     */
    @Test
    public void bookingPagesOpenLevelByLevel() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Booking");
        app.waitForScreen(BookingMainFragment.class);
        // The booking page rows arrive after the fixed rows, so the test waits for the fourth row
        // before comparing the list.
        app.waitFor("the booking pages", () -> rowTexts(app).size() == 4);
        assertEquals(List.of("Booking timetable", "New booking", "My bookings", "Booking rules"), rowTexts(app));

        tapRow(app, "Booking rules");
        app.waitForScreen(BookingPageListFragment.class);
        assertEquals(List.of("Equipment"), rowTexts(app));
        tapRow(app, "Equipment");
        // After the tap the shown screen can still be the previous level's list; the lambda
        // returns null until the shown list's parentPageID argument is 62, and only then reads its
        // rows.
        assertEquals(List.of("Returning equipment"), app.waitFor("the third level", () -> {
            BookingPageListFragment list = app.waitForScreen(BookingPageListFragment.class);
            return list.getArguments().getInt("parentPageID") == 62 ? rowTexts(app) : null;
        }));
        tapRow(app, "Returning equipment");
        BookingPagesFragment page = app.waitForScreen(BookingPagesFragment.class);
        // Settling lets the toolbar title update to the page's name before it is read.
        app.settle();
        assertEquals("Returning equipment", Screens.title(app));
        // The page body is checked in the HTML handed to loadDataWithBaseURL, as recorded by the
        // Robolectric shadow, not through a fetched URL.
        assertTrue(shadowOf(Screens.webView(page)).getLastLoadDataWithBaseURL().data.contains("Return equipment by 5 pm."));
    }

    /** Failed loads end the progress: the resource list (its "any" entry stays), the dates' resources, the semester. */
    @Test
    public void failedLoadsEndTheProgress() throws Exception {
        // Any exception thrown on any thread is collected here rather than ending the run; the
        // list is copy-on-write because the handler can run on another thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            AppDriver app = AppDriver.signedIn("teacher2", "teacher234");
            openMenu(app, "Booking");
            app.waitForScreen(BookingMainFragment.class);
            // Two kinds of failure are set up before the form opens, one for the resource list and
            // one for the bookable resources.
            standin.StandIn.failPath("/api/getBookingResources");
            standin.StandIn.refusePath("/api/getBookableResources");
            tapRow(app, "New booking");
            pick(app, "Resource type", "Equipment");
            // After the failed resource load the progress bar must be hidden, and the "Any
            // Equipment" entry must still be there to pick.
            assertFalse(loading(app));
            pick(app, "Resource", "Any Equipment");
            type(app, "Destination", "Room 204");
            type(app, "Purpose", "Sports day");
            pick(app, "Start period", "Period 3");
            pick(app, "End period", "Period 4");
            action(app, R.id.actionButton);
            app.waitForScreen(BookableResourcesFragment.class);
            assertFalse(loading(app));
            // An empty list means no exception reached the default handler during the failed
            // loads.
            assertEquals(List.of(), crashes);

            // Two back presses return to the booking main screen; opening the form again loads the
            // semester, which now fails.
            standin.StandIn.failPath("/api/getBookingSemester");
            for (int i = 0; i < 2; i++) {
                app.activity.onBackPressed();
                app.settle();
            }
            tapRow(app, "New booking");
            app.waitForScreen(BookingNewRequestFragment.class);
            assertFalse(loading(app));
        } finally {
            // Restored in finally so that later tests keep the previous handler even when an
            // assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    /**
     * True while the activity's main progress bar is visible, which the tests read as a load still
     * running.
     */
    private static boolean loading(AppDriver app) {
        return app.activity.findViewById(R.id.mainProgressBar).getVisibility() == android.view.View.VISIBLE;
    }

    /** The web screens: timetable and my bookings, and the web form of a school that books several at once. */
    @Test
    public void bookingWebScreens() throws Exception {
        // signedIn is not used here because the customer setting must be put in place between
        // launching the app and picking the school.
        AppDriver app = AppDriver.launch();
        standin.StandIn.setCustomer("eagles.school.test", "bookingSettings", "{\"enableMultipleBooking\": 1}");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("teacher", "teacher123");
        openMenu(app, "Booking");
        app.waitForScreen(BookingMainFragment.class);

        tapRow(app, "Booking timetable");
        assertTrue(Screens.page(app, BookingTimetableFragment.class, "/booking/timetable?access_token=T&userID=1001").contains("<h1>Booking timetable</h1>"));
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "New booking");
        // With multiple booking enabled, New booking opens the web form screen; its query puts
        // userID before access_token, and page compares the path and query exactly, so that order
        // is checked too.
        assertTrue(Screens.page(app, BookingNewFormFragment.class, "/bookings/new?userID=1001&access_token=T").contains("<h1>New booking</h1>"));
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "My bookings");
        assertTrue(Screens.page(app, MyBookingsFragment.class, "/booking/myBookings?access_token=T&userID=1001").contains("Chan Tai Man (1001)"));
    }
}
