/*
 * Checks how menu and page data from the server is stored and read back: the side menu, content
 * pages, startup pages, the app menu and per-user policies. Each handle method replaces the stored
 * list with the new reply. The tests check sort order, parent–child nesting, the public-only
 * filter and URL building. They also check that a reply with a row missing its id leaves the old
 * app menu in place, and that a policy already accepted is not asked for again.
 */
package hk.ralteto.schoolinkdev.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuModelsTest {

    private static JsonArray array(String text) {
        // Parses a JSON array literal in Gson's lenient form, which allows unquoted keys and
        // single quotes.
        return JsonParser.parseString(text).getAsJsonArray();
    }

    /** The int field named key of each row, e.g. the pageIDs of a page list. */
    private static List<Integer> ints(List<? extends Model> rows, String key) throws Exception {
        // Class.getField finds only public fields, so every key passed in must be a public field
        // of the model. Otherwise NoSuchFieldException fails the test.
        List<Integer> values = new ArrayList<>();
        for (Model row : rows) {
            Field field = row.getClass().getField(key);
            values.add(field.getInt(row));
        }
        return values;
    }

    @Test
    public void sideMenuIsReplacedInSortOrderAndBuildsItsUrls() throws Exception {
        // The items arrive out of order, and menu 3 carries a full external URL.
        MobileSideMenu.handleJsonArray(array("[{menuID: 2, menuType: 2228224, sortOrder: 2, url: '/custom/page?x=1'},"
                + " {menuID: 1, menuType: 65536, sortOrder: 1, pageID: 3},"
                + " {menuID: 3, menuType: 7, sortOrder: 3, url: 'https://fb.example/school'}]"));

        List<MobileSideMenu> items = MobileSideMenu.getAllMenuItems();
        // Read back in sortOrder order, not in the order they arrived.
        assertEquals(Arrays.asList(1, 2, 3), ints(items, "menuID"));
        assertEquals(3, items.get(0).pageID);
        AppUser user = new AppUser();
        user.userID = 5;
        // The relative URL already has a query string, so the token and the userID are appended
        // with "&".
        assertEquals("/custom/page?x=1&access_token=T&userID=5", items.get(1).getApiUrl("T", user));
        assertTrue(items.get(2).isExternalURL());
        // An external URL is returned unchanged, even with a null token.
        assertEquals("https://fb.example/school", items.get(2).getApiUrl(null, user));

        // The second reply replaces the list, so menus 1 and 2 are gone.
        MobileSideMenu.handleJsonArray(array("[{menuID: 3, menuType: 7, url: 'https://fb.example/school'}]"));
        assertEquals(Arrays.asList(3), ints(MobileSideMenu.getAllMenuItems(), "menuID"));
    }

    @Test
    public void pagesNestThroughTheirParentAndPublicOnesShowBeforeLogin() throws Exception {
        // Page 3 names page 1 as its parent, which makes it a sub-page.
        Pages.handleMultiplePages(array("[{pageID: 1, sortOrder: 2, isPublic: 1, title: 'About'},"
                + " {pageID: 2, sortOrder: 1, isPublic: 0, title: 'Staff'},"
                + " {pageID: 3, parentPageID: 1, type: 'link', link: 'https://x.test/history'}]"));

        // Top-level pages only, by sortOrder: page 2 (sortOrder 1) comes before page 1 (sortOrder
        // 2), and sub-page 3 is left out.
        assertEquals(Arrays.asList(2, 1), ints(Pages.findAllPages(false), "pageID"));
        // True keeps only the public pages.
        assertEquals(Arrays.asList(1), ints(Pages.findAllPages(true), "pageID"));
        assertEquals(Arrays.asList(3), ints(Pages.findSubPages(1), "pageID"));
        assertEquals("https://x.test/history", Pages.findPage(3).getPageLink());

        // A new list replaces the old one
        Pages.handleMultiplePages(array("[{pageID: 2, title: 'Staff'}]"));
        // Page 1 is dropped, and so is its child page 3.
        assertNull(Pages.findPage(1));
        assertTrue(Pages.findSubPages(1).isEmpty());

        // The child is listed before its parent. Only parent 10 is a top-level startup page.
        StartupPage.handleMultiplePages(array("[{pageID: 11, parentPageID: 10}, {pageID: 10, openInApp: 1}]"));
        assertEquals(Arrays.asList(10), ints(StartupPage.findAllPages(), "pageID"));
        assertEquals(Arrays.asList(11), ints(StartupPage.findSubPages(10), "pageID"));
        // The JSON value 1 reads back as true.
        assertTrue(StartupPage.findPage(10).openInApp);
    }

    @Test
    public void appMenuIsReplacedAndABrokenReplyKeepsTheOldMenu() throws Exception {
        AppMenuItems.handleJsonArray(array("[{menuItemID: 8, menuType: 0, menuReferenceID: 3, sortOrder: 2},"
                + " {menuItemID: 9, menuType: 6, sortOrder: 1}]"));
        // Read as AppMenuFragment does
        List<AppMenuItems> items = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
        // Item 9 has sortOrder 1, so it comes before item 8.
        assertEquals(Arrays.asList(9, 8), ints(items, "menuItemID"));
        assertEquals(3, items.get(1).menuReferenceID);

        // The second row has no menuItemID. The whole reply is dropped, so even item 7 is not
        // stored.
        AppMenuItems.handleJsonArray(array("[{menuItemID: 7, sortOrder: 1}, {menuType: 6, title: 'no id'}]"));
        items = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
        assertEquals(Arrays.asList(9, 8), ints(items, "menuItemID"));
    }

    @Test
    public void policiesArePerUserAndAnAcceptedOneIsNotAskedAgain() throws Exception {
        // The same policy ids can be stored for two users independently.
        AppPolicy.handleMultiplePolicies(array("[{policyID: 2, content: 'Terms'}, {policyID: 1, content: 'Privacy'}]"), 5);
        AppPolicy.handleMultiplePolicies(array("[{policyID: 1, content: 'Privacy'}]"), 6);

        List<AppPolicy> policies = AppPolicy.findPolicies(5);
        // Returned in ascending policyID order, whatever order they arrived in.
        assertEquals(Arrays.asList(1, 2), ints(policies, "policyID"));
        assertEquals("Privacy", policies.get(0).getContent());
        // AppManager.showPolicyDialog on accept
        policies.get(0).isAccepted = true;
        policies.get(0).save();

        // Next check: policy 1 sent again, 2 withdrawn, 3 new
        AppPolicy.handleMultiplePolicies(array("[{policyID: 1, content: 'Privacy'}, {policyID: 3, content: 'Photos'}]"), 5);
        // Policy 1 is not asked again because user 5 accepted it. Policy 2 was withdrawn and only
        // policy 3 is new.
        assertEquals(Arrays.asList(3), ints(AppPolicy.findPolicies(5), "policyID"));
        // Replacing user 5's policies leaves user 6's untouched.
        assertEquals(Arrays.asList(1), ints(AppPolicy.findPolicies(6), "policyID"));
    }
}
