/*
 * Tests the emergency screens: the native send form with its validation and network errors, the
 * sent and received records as web pages, and the alert activity started from an intent. Results
 * of sending are read back from the "emergencyRecords" array in the StandIn snapshot through
 * records, which parses a fresh snapshot on each call. Network failures are set on StandIn paths
 * before the action that requests them, so that only the intended request fails.
 */
package hk.ralteto.schoolinkdev.booking;

import static hk.ralteto.schoolinkdev.booking.Screens.action;
import static hk.ralteto.schoolinkdev.booking.Screens.answer;
import static hk.ralteto.schoolinkdev.booking.Screens.openMenu;
import static hk.ralteto.schoolinkdev.booking.Screens.pick;
import static hk.ralteto.schoolinkdev.booking.Screens.rowTexts;
import static hk.ralteto.schoolinkdev.booking.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyAcknowledgedRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencySentRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.SendEmergencyFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EmergencyJobsTest {

    /** A teacher sends an emergency: an empty field is refused once, then the stand-in stores it. */
    @Test
    public void sendEmergency() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Emergency");
        app.waitForScreen(EmergencyMainFragment.class);
        assertEquals(List.of("Send emergency", "Sent records", "Received records"), rowTexts(app));
        tapRow(app, "Send emergency");
        app.waitForScreen(SendEmergencyFragment.class);

        pick(app, "Floor", "First floor");
        pick(app, "Situation", "Fire");
        action(app, R.id.actionButton);
        // The refusal happens before any record is stored, so the snapshot must still hold none.
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Please fill in every field."));
        assertEquals(0, records().size());

        pick(app, "Location", "Library");
        action(app, R.id.actionButton);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("The emergency has been sent."));
        // A successful send leaves the emergency screens and returns to the main screen.
        app.waitForScreen(MainFragment.class);

        JsonArray records = records();
        assertEquals(1, records.size());
        JsonObject record = records.get(0).getAsJsonObject();
        // 1001 is the signed-in teacher's userID, the same one the record pages carry in their
        // URLs.
        assertEquals(1001, record.get("_userID").getAsInt());
        assertEquals(22, record.get("locationID").getAsInt());
        assertEquals(1, record.get("situationID").getAsInt());
    }

    /** A failed send, and failed loads of a floor's locations and of the form's lists, say so; the progress ends. */
    @Test
    public void networkErrorsOfTheFormAreShown() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Emergency");
        tapRow(app, "Send emergency");
        app.waitForScreen(SendEmergencyFragment.class);
        pick(app, "Floor", "First floor");
        pick(app, "Location", "Library");
        pick(app, "Situation", "Fire");
        // The failure is set only after the form is filled, so the floor and location loads above
        // succeed and only the insert fails.
        standin.StandIn.failPath("/api/insertEmergencyRecord");
        action(app, R.id.actionButton);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Network error"));
        assertEquals(0, records().size());

        // Picking another floor reloads that floor's locations, which now fails and must show a
        // network error dialog.
        standin.StandIn.failPath("/api/getEmergencyLocations");
        pick(app, "Floor", "Ground floor");
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Network error"));

        // The floor and situation lists load when the form opens, so the failure is set first,
        // then the form is left and opened again.
        standin.StandIn.failPath("/api/getEmergencyFloorsSituations");
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "Send emergency");
        app.waitForScreen(SendEmergencyFragment.class);
        assertTrue(answer(app, DialogInterface.BUTTON_POSITIVE).contains("Network error"));
        // The progress bar must not stay visible after the failed load.
        assertTrue(app.activity.findViewById(R.id.mainProgressBar).getVisibility() != View.VISIBLE);
    }

    private static JsonArray records() {
        return JsonParser.parseString(standin.StandIn.snapshot()).getAsJsonObject().getAsJsonArray("emergencyRecords");
    }

    /** The records sent and received, as web pages of the signed-in user. */
    @Test
    public void emergencyRecords() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Emergency");
        app.waitForScreen(EmergencyMainFragment.class);
        tapRow(app, "Sent records");
        assertTrue(Screens.page(app, EmergencySentRecordsFragment.class, "/emergency/sentRecords?access_token=T&userID=1001").contains("<h1>Emergencies sent</h1>"));
        assertEquals("Sent records", Screens.title(app));
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "Received records");
        assertTrue(Screens.page(app, EmergencyAcknowledgedRecordsFragment.class, "/emergency/acknowledgedRecords?access_token=T&userID=1001").contains("<h1>Emergencies received</h1>"));
    }

    /**
     * An emergency raised by another teacher opens its alert with the record's page. It is started
     * with the extras the push path gives it (userID 0 = the signed-in user, recordID): the data
     * push that leads there is the push issue's.
     */
    @Test
    public void receivedEmergencyAlertShowsTheRecord() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // Stores a record raised by user 1006 and returns its ID, which the alert's URL and page
        // must then carry.
        int recordID = standin.StandIn.sendEmergency(1006, 11, 2);

        Intent intent = new Intent(app.activity, ReceiveEmergencyActivity.class).putExtra("userID", 0).putExtra("recordID", recordID);
        // setup takes the alert activity through create, start and resume, so its dialog is
        // showing when app.dialog reads it.
        ActivityController<ReceiveEmergencyActivity> alert = Robolectric.buildActivity(ReceiveEmergencyActivity.class, intent).setup();
        Dialog dialog = app.dialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).containsAll(List.of("Emergency", "Chan Tai Man")));
        WebView webView = dialog.findViewById(R.id.webView);
        String url = app.loadedUrl(webView);
        // The token is matched as any word characters; the URL must end with the signed-in
        // teacher's userID and the new record ID.
        assertTrue(url, url.matches("https://web\\.school\\.test/en/emergency/acknowledgedRecords\\?access_token=\\w+&userID=1001&recordID=" + recordID));
        assertTrue(AppDriver.fetch(url).contains("recordID: " + recordID));

        // Closing the dialog must finish the alert activity.
        dialog.findViewById(R.id.closeButton).performClick();
        app.settle();
        assertTrue(alert.get().isFinishing());
    }
}
