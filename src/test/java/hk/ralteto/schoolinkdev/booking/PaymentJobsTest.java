/*
 * Opens the Payment menu as three different users and checks which screen each lands on and which
 * URL that screen loads. Depending on the user, the menu goes straight to a class or balance page
 * or first shows a list of people to pick from. Each web page is fetched through Screens.page,
 * which checks the URL and then returns the page text for a name or heading check.
 */
package hk.ralteto.schoolinkdev.booking;

import static hk.ralteto.schoolinkdev.booking.Screens.openMenu;
import static hk.ralteto.schoolinkdev.booking.Screens.rowTexts;
import static hk.ralteto.schoolinkdev.booking.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentBalanceFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentClassFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /** A teacher who views class payments and has no related users goes straight to the class page. */
    @Test
    public void teacherSeesClassPayment() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Payment");
        // The class page opens directly from the menu, with no list screen in between.
        assertTrue(Screens.page(app, PaymentClassFragment.class, "/payment/class?access_token=T&userID=1001").contains("<h1>Class payment</h1>"));
        app.settle();
        // After settling, the toolbar title must read "Account balance" while the class page is
        // shown.
        assertEquals("Account balance", Screens.title(app));
    }

    /** A student without payment rights who acts for one other user sees that user's balance. */
    @Test
    public void theOneListedUsersBalanceOpens() throws Exception {
        AppDriver app = AppDriver.launch();
        // User 1003 is given the single related user 1004 before sign-in, so Payment must open
        // 1004's balance history directly instead of a list.
        standin.StandIn.setChildren(1003, new int[]{1004});
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("student", "student123");
        openMenu(app, "Payment");
        assertTrue(Screens.page(app, PaymentBalanceFragment.class, "/payment/history?access_token=T&userID=1004").contains("Wong Siu Fong (1004)"));
    }

    /** A parent picks themself or a child and sees that person's balance history. */
    @Test
    public void parentSeesBalanceHistories() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openMenu(app, "Payment");
        app.waitForScreen(PaymentMainFragment.class);
        // The list shows the parent first, userID 1002 as its URL below shows, then the two
        // children in this order.
        assertEquals(List.of("Wong Mei Ling", "Wong Siu Ming", "Wong Siu Fong"), rowTexts(app));
        tapRow(app, "Wong Mei Ling");
        assertTrue(Screens.page(app, PaymentBalanceFragment.class, "/payment/history?access_token=T&userID=1002").contains("Wong Mei Ling (1002)"));
        app.activity.onBackPressed();
        app.settle();
        tapRow(app, "Wong Siu Ming");
        assertTrue(Screens.page(app, PaymentBalanceFragment.class, "/payment/history?access_token=T&userID=1003").contains("Wong Siu Ming (1003)"));
    }
}
