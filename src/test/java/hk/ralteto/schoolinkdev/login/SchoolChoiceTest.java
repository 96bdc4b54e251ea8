/*
 * Tests the school choice: AppDriver picks a school by domain, and the school's loginPageType,
 * sub-school list and password decide whether the password gate, the login form or the public
 * information pages come next. StandIn.setCustomer edits the one school's settings before the
 * pick, so a single school covers each landing, and the tests also read back the saved
 * CustomerInfo records. tapRow taps rows of the plain ListView screens on the way.
 */
package hk.ralteto.schoolinkdev.login;

import static hk.ralteto.schoolinkdev.login.LoginJobsTest.dialogSays;
import static hk.ralteto.schoolinkdev.login.LoginJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** Choosing the school (jobs.md §2): the picker page, the password gate, the information landing. */
@RunWith(RobolectricTestRunner.class)
public class SchoolChoiceTest {

    /** Taps the row of a list screen that shows the text. */
    static void tapRow(AppDriver app, String text) {
        // Waits for the shown fragment's android.R.id.list, the id ListFragment layouts give their
        // list.
        ListView list = app.waitFor("a list", () -> (ListView) app.shown().getView().findViewById(android.R.id.list));
        // withText may return a view nested inside a list item; the loop after it climbs to the
        // list's direct child, the item view itself.
        View row = app.waitFor("a row " + text, () -> AppDriver.withText(list, text));
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        // The item view, its adapter position and the list's id for that position go to
        // performItemClick, as a real tap would pass them.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        app.settle();
    }

    @Test
    public void pickingTheSchoolSavesItWithItsSubSchoolAndOpensItsPasswordGate() throws Exception {
        AppDriver app = AppDriver.launch();

        app.pickSchool("eagles.school.test");

        // With the school's settings unchanged the pick lands on the password gate, titled with
        // the school's name.
        app.waitForScreen(PasswordAccessFragment.class);
        assertEquals("Eagles Primary School", ((TextView) app.activity.findViewById(R.id.loginTitle)).getText().toString());
        // The pick saves customer 1 as the default and stores two customer entries under it, the
        // school and, as the test name says, its sub-school.
        assertEquals(1, CustomerInfo.getDefaultCustomer(app.activity).customerID);
        assertEquals(2, CustomerInfo.getCustomerList(1).size());
    }

    @Test
    public void aSchoolListingNoSubSchoolsGoesByItsLoginPageTypeAndTakesGuests() throws Exception {
        AppDriver app = AppDriver.launch();
        StandIn.setCustomer("eagles.school.test", "loginPageType", "0");
        // loginPageType "0" with subCustomers "null" sends the pick straight to the login form,
        // where the sub-school selector is hidden.
        StandIn.setCustomer("eagles.school.test", "subCustomers", "null");

        app.pickSchool("eagles.school.test");

        app.waitForScreen(LoginFragment.class);
        assertEquals(View.GONE, app.activity.findViewById(R.id.selectCustomer).getVisibility());
        // the school's name is the title of its login form
        assertEquals("Eagles Primary School", app.activity.getSupportActionBar().getTitle().toString());
        // guest login reloads the school's settings, which list no sub-schools either
        app.tap("Continue as guest");
        app.waitForScreen(MainFragment.class);
        // Guest login reloaded the settings, so only one customer entry remains under customer 1.
        assertEquals(1, CustomerInfo.getCustomerList(1).size());
    }

    @Test
    public void passwordGateRefusesAWrongPasswordAndLetsTheRightOneIn() throws Exception {
        AppDriver app = AppDriver.launch();
        app.pickSchool("eagles.school.test");

        // A wrong password brings the "Login failed" dialog; afterwards the gate is still shown
        // and its login button is enabled again for another try.
        app.passGate("eagle");
        dialogSays(app, "Login failed");
        press(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.shown() instanceof PasswordAccessFragment);
        assertTrue(app.activity.findViewById(R.id.loginButton).isEnabled());

        app.passGate("eagles");
        app.waitForScreen(LoginFragment.class);
    }

    @Test
    public void informationLandingShowsThePublicPagesThenLeadsToLogin() throws Exception {
        AppDriver app = AppDriver.launch();
        // loginPageType "2" makes the pick land on the information page rather than the gate.
        StandIn.setCustomer("eagles.school.test", "loginPageType", "2");
        app.pickSchool("eagles.school.test");
        app.waitForScreen(InformationFragment.class);

        app.tap(R.id.informationImage);
        app.waitForScreen(PublicPageListFragment.class);
        tapRow(app, "About us");
        app.waitForScreen(PageListFragment.class);
        tapRow(app, "Our history");
        PagesFragment page = app.waitForScreen(PagesFragment.class);
        WebView webView = page.getView().findViewById(R.id.webView);
        // Page content arrives as HTML data, so its text is read from the last loadDataWithBaseURL
        // call.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Founded in 1968"));

        app.activity.onBackPressed();
        // Two backs leave the page and then the page list, back to the public list.
        app.activity.onBackPressed();
        app.waitForScreen(PublicPageListFragment.class);
        // "School website" opens an external browser intent instead of a screen, so the public
        // list stays shown.
        tapRow(app, "School website");
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("https://web.school.test/info/school-website", browser.getDataString());

        app.activity.onBackPressed();
        // Back from the public list returns to the information landing, whose enter button leads
        // to the login form.
        app.waitForScreen(InformationFragment.class);
        app.tap(R.id.enterButton);
        app.waitForScreen(LoginFragment.class);
    }

    @Test
    public void retypingTheDomainReturnsToTheSchoolPicker() throws Exception {
        AppDriver app = AppDriver.launch();
        // a school whose login page asks for the domain: the picker keeps it, and picking it
        // again opens its login form
        StandIn.setCustomer("eagles.school.test", "loginPageType", "3");
        app.pickSchool("eagles.school.test");
        // The first pick of a school with loginPageType "3" returns to the picker, and the second
        // pick of the same domain opens its login form.
        app.pickSchool("eagles.school.test");
        app.waitForScreen(LoginFragment.class);

        app.tap(R.id.retypeDomain);

        app.waitForScreen(SelectCustomerFragment.class);
        // Retyping the domain clears the saved school, so the default customer id reads 0.
        assertEquals(0, CustomerInfo.getDefaultCustomerID(app.activity));
    }
}
