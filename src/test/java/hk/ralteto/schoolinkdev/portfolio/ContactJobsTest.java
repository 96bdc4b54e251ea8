/*
 * Drives the contact record screens through AppDriver and checks the results against StandIn's
 * stored records. A parent is refused first for a wrong password, then for an empty record, before
 * submitting a record with a picture. A parent with no children left cannot send a record at all.
 * A teacher opens a record and marks it read. A school whose contactModuleType is 0 gets a web
 * comment form in place of the records. The sign helper taps send, checks the "Sign record"
 * dialog, types the password and confirms, so every submission goes through the password dialog.
 */
package hk.ralteto.schoolinkdev.portfolio;

import static hk.ralteto.schoolinkdev.portfolio.Screens.dialogTexts;
import static hk.ralteto.schoolinkdev.portfolio.Screens.list;
import static hk.ralteto.schoolinkdev.portfolio.Screens.openMenu;
import static hk.ralteto.schoolinkdev.portfolio.Screens.press;
import static hk.ralteto.schoolinkdev.portfolio.Screens.rows;
import static hk.ralteto.schoolinkdev.portfolio.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsDetailFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsFormFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    @Test
    public void parentSubmitsARecordWithAPictureAfterTwoRefusals() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openMenu(app, "Contact records");
        app.waitForScreen(ContactRecordMainFragment.class);
        // The main screen has two rows, and the history row shows a count of 1 before anything is
        // submitted.
        assertEquals(Arrays.asList(Arrays.asList("New contact record"), Arrays.asList("Contact record history", "1")), rows(list(app)));
        tapRow(app, list(app), "New contact record");
        ContactRecordsFormFragment form = app.waitForScreen(ContactRecordsFormFragment.class);
        // The parent's child is already selected in the student spinner.
        assertEquals("Wong Siu Ming", form.studentSpinner.getSelectedItem());

        // One character short of the right password, so the server refuses it.
        sign(app, "parent12");
        assertEquals(Arrays.asList("Submission failed", "The password is incorrect.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        // the server does not save an empty record: the app says so and stays on the form
        sign(app, "parent123");
        assertEquals(Arrays.asList("Submission failed", "The record was not saved. Please check it and try again.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        // After the refusal is dismissed, the form is still shown.
        app.waitForScreen(ContactRecordsFormFragment.class);

        app.type(R.id.content, "Siu Ming has a cough; please let him rest at break.");
        Screens.pickPicture(app, form.attachButton, "note.png");
        sign(app, "parent123");
        assertEquals(Arrays.asList("Submitted", "The contact record has been submitted.", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(ContactRecordMainFragment.class);
        // The history count goes up from 1 to 2.
        assertEquals(Arrays.asList("Contact record history", "2"), rows(list(app)).get(1));

        JSONObject saved = record("Siu Ming has a cough; please let him rest at break.");
        // The submitter is the parent, 1002, and the related user is the child, 1003.
        assertEquals(1002, saved.getInt("submitUserID"));
        assertEquals(1003, saved.getInt("relatedUserID"));
        // The message argument prints the stored path if the prefix check fails.
        assertTrue(saved.getString("attachmentFile"), saved.getString("attachmentFile").startsWith("/files/contact/"));
    }

    @Test
    public void aParentWhoseChildrenLeftCannotSendARecordForNoOne() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        // Deleting every related user leaves the parent with no child to report on.
        for (AppUser child : AppUser.getRelatedUsers()) child.delete();
        openMenu(app, "Contact records");
        tapRow(app, list(app), "New contact record");
        ContactRecordsFormFragment form = app.waitForScreen(ContactRecordsFormFragment.class);
        assertEquals(0, form.studentSpinner.getCount());
        // With an empty spinner, the send button is disabled.
        assertFalse(form.sendButton.isEnabled());
    }

    @Test
    public void teacherReadsARecordAndMarksItRead() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Contact records");
        tapRow(app, list(app), "Contact record history");
        // The content is cut to its first 20 characters and "...". The timestamp is two days
        // before today at 08:15:00, so the expected text is built from the current date.
        assertEquals(Arrays.asList(Arrays.asList("Wong Siu Ming", "Siu Ming will see th...", "Last update: " + java.time.LocalDate.now().minusDays(2) + " 08:15:00", "Unread")),
                rows(list(app)));
        tapRow(app, list(app), "Wong Siu Ming");

        ContactRecordsDetailFragment detail = app.waitForScreen(ContactRecordsDetailFragment.class);
        // The detail screen shows the name, the time, the full content and the mark-read button.
        assertEquals(Arrays.asList("Wong Siu Ming", java.time.LocalDate.now().minusDays(2) + " 08:15:00", "Siu Ming will see the dentist on Friday morning.", "Mark as read"),
                AppDriver.texts(detail.getView()));
        app.tap(R.id.markReadButton);
        // Marking as read asks first, with Cancel and OK.
        assertEquals(Arrays.asList("Mark as read", "Mark this record as read?", "Cancel", "OK"), dialogTexts(app));
        press(app, DialogInterface.BUTTON_POSITIVE);
        // The button is hidden only once the server call has finished, so the test waits for it.
        app.waitFor("the button hidden", () -> detail.markReadButton.getVisibility() == View.GONE);
        // The teacher's id, 1001, is stored as the reader.
        assertEquals(1001, record("Siu Ming will see the dentist on Friday morning.").getInt("readUserID"));
        Screens.back(app);
        // Back on the list, the row's fourth text now says "Read".
        assertEquals("Read", rows(list(app)).get(0).get(3));
    }

    @Test
    public void schoolWithoutContactRecordsTakesCommentsOnItsWebForm() throws Exception {
        AppDriver app = AppDriver.launch();
        // The school setting is changed before the school is picked, so the app reads
        // contactModuleType 0.
        StandIn.setCustomer("eagles.school.test", "contactModuleType", "0");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("parent", "parent123");
        openMenu(app, "Contact records");
        app.waitForScreen(UserCommentsFragment.class);
        // Waits until the shown screen contains the web view.
        WebView web = app.waitFor("a web page", () -> app.shown().getView().findViewById(R.id.webView));
        String page = app.loadedUrl(web);
        // The form URL carries the session token (word characters only) and the parent's userID,
        // 1002.
        assertTrue(page, page.matches("https://web.school.test/en/userComments/form\\?access_token=\\w+&userID=1002"));
        // Fetching the URL shows that the page knows which user it is.
        assertTrue(AppDriver.fetch(page).contains("User: Wong Mei Ling"));
    }

    /** Taps send and signs the record with the password. */
    private static void sign(AppDriver app, String password) {
        app.tap(R.id.sendButton);
        assertEquals("Sign record", dialogTexts(app).get(0));
        // Screens.field finds the password field in the signing dialog.
        Screens.field(app).setText(password);
        press(app, DialogInterface.BUTTON_POSITIVE);
    }

    /** The contact record with the content, as the stand-in stores it. */
    private static JSONObject record(String content) throws Exception {
        // Matches on the exact content in StandIn's contactRecords array.
        JSONArray all = new JSONObject(StandIn.snapshot()).getJSONArray("contactRecords");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("content").equals(content)) return all.getJSONObject(i);
        }
        // It throws instead of returning null, since every caller expects the record to exist
        // already.
        throw new AssertionError("no record " + content);
    }
}
