/*
 * Drives the login form's side doors through AppDriver against the StandIn server: the
 * forgot-password and technical-support enquiry forms, the web reset-password page, the startup
 * pages and the about and vendor links, logging out, and the logout and update offer that server
 * changes cause. The helpers fill the EasyTextInputLayout fields, submit through the confirmation
 * dialog and read back what StandIn recorded from its JSON snapshot, so each test checks both the
 * screen flow and the server state. Shared steps such as atLoginForm, dialogSays, press and
 * devices come from LoginJobsTest.
 */
package hk.ralteto.schoolinkdev.login;

import static hk.ralteto.schoolinkdev.login.LoginJobsTest.atLoginForm;
import static hk.ralteto.schoolinkdev.login.LoginJobsTest.devices;
import static hk.ralteto.schoolinkdev.login.LoginJobsTest.dialogSays;
import static hk.ralteto.schoolinkdev.login.LoginJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** The login form's other doors, leaving the account, and the update check (jobs.md §1, §2). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Looks the field up inside the shown fragment's view, so it only works while that form is the
     * shown screen; the id must name an EasyTextInputLayout or the cast fails.
     */
    static void fill(AppDriver app, int id, String text) {
        ((EasyTextInputLayout) app.shown().getView().findViewById(id)).getEditText().setText(text);
    }

    /**
     * Fills every field the two enquiry forms share; passing an empty username is how the
     * forgot-password test leaves one required field blank.
     */
    static void fillEnquiry(AppDriver app, String username) {
        fill(app, R.id.studentName, "Wong Siu Ming");
        fill(app, R.id.studentClass, "5A");
        fill(app, R.id.parentName, "Wong Mei Ling");
        fill(app, R.id.parentMobilePhone, "91234567");
        fill(app, R.id.parentEmail, "parent@example.test");
        fill(app, R.id.username, username);
    }

    /**
     * The submit button first raises a "Submit enquiry" confirmation, and only its positive press
     * sends; the result dialog that follows is left for the caller to check and dismiss.
     */
    static void submit(AppDriver app) {
        app.tap(R.id.submitButton);
        dialogSays(app, "Submit enquiry");
        press(app, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Parses a fresh snapshot on each call, so the array holds every enquiry StandIn has recorded
     * up to now; a refused submit adds nothing to it.
     */
    static JSONArray enquiries() throws Exception {
        return new JSONObject(StandIn.snapshot()).getJSONArray("enquiries");
    }

    /** Opens the side menu, taps its Logout row and confirms; the app closes the menu once logged out. */
    static void logOut(AppDriver app) {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        // Opening without animation puts the drawer fully open at once, so the menu list exists
        // before its rows are searched.
        drawer.openDrawer(Gravity.LEFT, false);
        app.settle();
        ListView menu = ((ListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
        // Rows are built from the adapter with getView instead of the list's children, so the
        // Logout row is found even when it is off screen; the wait repeats until some row's texts
        // contain "Logout" and yields that position.
        int row = app.waitFor("the Logout row", () -> {
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (AppDriver.texts(menu.getAdapter().getView(i, null, menu)).contains("Logout")) return i;
            }
            return null;
        });
        // A null view is enough here, since performItemClick still hands the position and the
        // adapter's id to the list's item listener.
        menu.performItemClick(null, row, menu.getItemIdAtPosition(row));
        app.settle();
        // Logout first asks for confirmation; only the positive press starts it.
        dialogSays(app, "Log out");
        press(app, AlertDialog.BUTTON_POSITIVE);
        // Robolectric draws no frames: each turn is one frame of the menu's closing slide
        app.waitFor("the menu to close", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            // The wait ends only when no part of the drawer is visible, not merely when it starts
            // closing.
            return !drawer.isDrawerVisible(Gravity.LEFT);
        });
    }

    @Test
    public void forgotPasswordEnquiryNeedsEveryRequiredField() throws Exception {
        AppDriver app = atLoginForm();
        app.tap("Forgot password");
        app.waitForScreen(ForgetPasswordFragment.class);

        // The empty username makes the submit end in "Enquiry failed", and the assertion below
        // shows StandIn recorded nothing.
        fillEnquiry(app, "");
        submit(app);
        dialogSays(app, "Enquiry failed");
        press(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, enquiries().length());

        // Only the missing field is filled; the other values are still in the form, so the second
        // submit carries the full set.
        fill(app, R.id.username, "parent");
        submit(app);
        dialogSays(app, "Your enquiry has been sent. The school will reply by SMS and email.");
        press(app, AlertDialog.BUTTON_POSITIVE);

        // After the success dialog the app returns to the login form, and the first recorded
        // enquiry is the one just sent.
        app.waitForScreen(LoginFragment.class);
        JSONObject enquiry = enquiries().getJSONObject(0);
        assertEquals("forgetPassword", enquiry.getString("enquiryType"));
        assertEquals("parent", enquiry.getString("username"));
    }

    @Test
    public void technicalSupportEnquiryCarriesTheQuestion() throws Exception {
        AppDriver app = atLoginForm();
        app.tap("Technical support");
        app.waitForScreen(TechnicalSupportFragment.class);

        fillEnquiry(app, "parent");
        // Technical support takes the shared fields plus the question text, which StandIn stores
        // under technicalSupport.
        fill(app, R.id.technicalSupport, "The app does not show messages.");
        submit(app);
        dialogSays(app, "Enquiry sent");
        press(app, AlertDialog.BUTTON_POSITIVE);

        app.waitForScreen(LoginFragment.class);
        JSONObject enquiry = enquiries().getJSONObject(0);
        assertEquals("technical", enquiry.getString("enquiryType"));
        assertEquals("The app does not show messages.", enquiry.getString("technicalSupport"));
    }

    @Test
    public void resetPasswordPageClosesWhenTheResetIsDone() throws Exception {
        AppDriver app = AppDriver.launch();
        // With allowForgetPassword set to "0" for this school, "Forgot password" opens the web
        // reset page rather than the enquiry form the first test reaches.
        StandIn.setCustomer("eagles.school.test", "allowForgetPassword", "0");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.waitForScreen(LoginFragment.class);

        app.tap("Forgot password");
        WebView webView = app.waitForScreen(ResetPasswordFragment.class).getView().findViewById(R.id.webView);
        String url = app.loadedUrl(webView);
        // The reset page is loaded from the school's web host with an access token in the query;
        // the fetch below checks the page's own heading.
        assertTrue(url, url.startsWith("https://web.school.test/en/resetPassword/index?access_token="));
        assertTrue(AppDriver.fetch(url).contains("<h1>Reset password</h1>"));

        // the page, once the password is reset, navigates to the app's completion link
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "selnonor://completeResetPassword");
        app.settle();
        // Handling the completion link is what closes the reset page and brings back the login
        // form.
        app.waitForScreen(LoginFragment.class);
    }

    @Test
    public void startupPagesAboutAndVendorLinksOpenFromTheLoginForm() throws Exception {
        AppDriver app = atLoginForm();

        app.tap("Admissions");
        WebView webView = app.waitForScreen(StartupPageFragment.class).getView().findViewById(R.id.webView);
        // Admissions is loaded as HTML data with a base URL, so its text is read from the last
        // loadDataWithBaseURL call, while Contact us below is loaded as a URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Admission for next year opens in January."));
        app.activity.onBackPressed();
        app.tap("Contact us");
        webView = app.waitForScreen(StartupPageFragment.class).getView().findViewById(R.id.webView);
        assertEquals("https://web.school.test/info/contact", app.loadedUrl(webView));
        app.activity.onBackPressed();

        app.tap("About");
        app.waitForScreen(AboutSchoolFragment.class);
        app.activity.onBackPressed();
        // The logo starts an ACTION_VIEW intent for the vendor site; Robolectric records it rather
        // than opening a browser.
        app.tap(R.id.ralteToLogo);
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.appvendor.example", browser.getDataString());
    }

    @Test
    public void logoutFromTheMenuUnregistersTheDevice() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        app.waitForScreen(MainFragment.class);
        // Signing in registers this device with StandIn, so one device is listed before logout.
        assertEquals(1, devices().length());

        logOut(app);

        app.waitForScreen(SelectCustomerFragment.class);
        // Logout removes the device record and clears the stored default user before the school
        // picker shows.
        assertEquals(0, devices().length());
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void logoutGoesAheadWhenTheServerNoLongerKnowsTheDevice() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        app.waitForScreen(MainFragment.class);
        // Resetting StandIn after sign-in is what leaves the server without this device; logout
        // must still reach the school picker and clear the user.
        StandIn.reset();

        logOut(app);

        app.waitForScreen(SelectCustomerFragment.class);
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void theSchoolRemovingTheUserLogsTheAppOut() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        app.waitForScreen(MainFragment.class);
        // Removes user 1001 on the server side only; the app learns of it at its next sync.
        StandIn.removeUser(1001);

        // the next sync (the app comes back to the front) finds the user gone
        app.controller.pause().resume();
        app.settle();

        app.waitForScreen(SelectCustomerFragment.class);
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void startingTheAppOffersANewerVersion() throws Exception {
        AppDriver app = AppDriver.launch();
        // Publishes a newer version with its download link; recreating the activity below reruns
        // the startup check that raises "Update available".
        StandIn.setAppVersion("5.2.0", "https://web.school.test/info/download");

        app.controller.recreate();
        app.settle();

        dialogSays(app, "Update available");
        press(app, AlertDialog.BUTTON_POSITIVE);
        // The intent is read from controller.get(), the activity after recreate, not from
        // app.activity.
        Intent download = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals("https://web.school.test/info/download", download.getDataString());
    }
}
