/*
 * Saves schools, each with its sub-schools, from the server's JSON and checks how the app picks a
 * school from them. It covers the default school, the login flags and modules, the list offered at
 * login, the app-wide look and the API domain in use. The saveSchool helper repeats the callers'
 * order: save the parent with parent id 0, clear its old sub-schools, then save each sub-school
 * under the parent's id. The second test checks that clearExtraCustomers and a reset default fall
 * back to the first school saved.
 */
package hk.ralteto.schoolinkdev.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerInfoTest {
    /**
     * School 1 has one sub-school, 2, and each has its own title bar colour. Its modules string
     * contains chat but no course activity module.
     */
    private static final String EAGLES = "{customerID: 1, domainName: 'eagles.school.test', nameEng: 'Eagles',"
            + " allowGuestLogin: 1, allowGoogleLogin: 0, modules: 'sendMessage,chat', loginPageType: 3,"
            + " settings: {titleBarTextColor: '#112233'},"
            + " subCustomers: [{customerID: 2, domainName: 'junior.school.test', nameEng: 'Junior',"
            + " settings: {titleBarTextColor: '#445566'}}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores a school the way SelectCustomerFragment.selectCustomer and AppManager.syncCustomerInfo do. */
    private static CustomerInfo saveSchool(String text) throws Exception {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        // A parent id of 0 marks a top-level school. The sub-schools below are saved with the
        // parent's customerID.
        CustomerInfo parent = CustomerInfo.saveCustomerInfo(json, 0);
        // Old sub-schools are cleared before the JSON's list is saved again, as the callers do.
        CustomerInfo.clearSubCustomers(parent.customerID);
        JsonArray subs = json.getAsJsonArray("subCustomers");
        for (int i = 0; i < subs.size(); i++) {
            CustomerInfo.saveCustomerInfo(subs.get(i).getAsJsonObject(), parent.customerID);
        }
        return parent;
    }

    private static List<Integer> ids(List<CustomerInfo> customers) {
        List<Integer> ids = new ArrayList<>();
        for (CustomerInfo c : customers) {
            ids.add(c.customerID);
        }
        return ids;
    }

    @Test
    public void savedSchoolIsTheDefaultAndOffersItsSubSchoolsAtLogin() throws Exception {
        saveSchool(EAGLES);

        // No default id has been set yet, so the saved school comes back.
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        assertEquals(1, customer.customerID);
        assertTrue(customer.allowGuestLogin);
        assertFalse(customer.allowGoogleLogin);
        assertTrue(customer.hasChatModule());
        assertFalse(customer.hasCourseActivityModule());
        // The list for school 1 holds the parent followed by its sub-school.
        assertEquals(Arrays.asList(1, 2), ids(CustomerInfo.getCustomerList(1)));
        // Only the top-level school sets the app-wide look
        assertEquals("#112233", AppSetting.defaultSetting().titleBarTextColor);

        // Picking the sub-school in the login spinner sends the API calls to its domain
        CustomerInfo.setDefaultCustomerID(context, 2);
        assertEquals("junior.school.test", APIHelper.getApiDomain(context));
    }

    @Test
    public void retypingTheDomainDropsSchoolsChosenAfterTheFirst() throws Exception {
        saveSchool(EAGLES);
        // School 9 and its sub-school 10 are chosen after school 1 and made the default.
        saveSchool("{customerID: 9, domainName: 'other.school.test', subCustomers: [{customerID: 10}]}");
        CustomerInfo.setDefaultCustomerID(context, 9);
        // Choosing the first school again updates it in place, so it stays the first
        saveSchool(EAGLES);
        assertEquals(1, CustomerInfo.getFirstCustomer().customerID);

        // LoginFragment's retypeDomain button
        CustomerInfo.clearExtraCustomers();
        // Resetting the default to 0 makes getDefaultCustomer fall back to the first school.
        CustomerInfo.setDefaultCustomerID(context, 0);

        assertEquals(1, CustomerInfo.getDefaultCustomer(context).customerID);
        // The login page type from the re-saved first school is kept.
        assertEquals(3, CustomerInfo.getFirstCustomer().loginPageType);
        assertEquals(Arrays.asList(1, 2), ids(CustomerInfo.getCustomerList(1)));
        assertTrue(CustomerInfo.getCustomerList(9).isEmpty());
    }
}
