/*
 * Starts the app through AppDriver under Robolectric, waits for a SelectCustomerFragment and
 * checks the URL its web view loaded against the expected selectCustomer page pattern.
 */
package hk.selnonor.cwkeagles;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstLaunchOnAnEmptyDatabaseShowsTheSchoolPickerPage() throws Exception {
        AppDriver app = AppDriver.launch();

        SelectCustomerFragment picker = app.waitForScreen(SelectCustomerFragment.class);
        String page = app.loadedUrl((WebView) picker.getView().findViewById(R.id.webView));
        // matches() must fit the whole URL, so an extra query parameter or an empty access_token
        // fails the test, and the URL itself becomes the failure message.
        assertTrue(page, page.matches("https://web\\.school\\.test/en/selectCustomer/index\\?access_token=\\w+#/"));
    }
}
