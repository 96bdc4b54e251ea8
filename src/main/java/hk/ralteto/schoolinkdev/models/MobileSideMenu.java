package hk.ralteto.schoolinkdev.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the side menu sent by the server, in sortOrder. menuType picks the screen (65536 a
 * page, 2228224 a custom web page, other codes a module).
 */
@Table(name = "MobileSideMenu")
public class MobileSideMenu extends Model implements Serializable {
    @Column(name = "menuID", unique = true)
    public int menuID;

    @Column(name = "menuType")
    public int menuType;

    @Column(name = "title")
    public String title;

    @Column(name = "titleChi")
    public String titleChi;

    @Column(name = "titleSChi")
    public String titleSChi;

    /**
     * Relative path of the icon image.
     */
    @Column(name = "menuIcon")
    public String menuIcon;

    /**
     * The Pages row a page item opens.
     */
    @Column(name = "pageID")
    public int pageID;

    /**
     * Comma-separated permission codes; a custom item shows only to the user type holding all
     * of them.
     */
    @Column(name = "applyUserTypes")
    public String applyUserTypes;

    /**
     * A path on the web host for a custom page, or a full http(s) URL for an external one.
     */
    @Column(name = "url")
    public String url;

    @Column(name = "sortOrder")
    public int sortOrder;

    public static List<MobileSideMenu> getAllMenuItems() {
        // menuID breaks ties between equal sortOrder values, so the order is the same on every
        // load.
        return new Select().from(MobileSideMenu.class).orderBy("sortOrder ASC, menuID ASC").execute();
    }

    /**
     * Replaces the whole menu in one transaction; on any failure the old menu stays.
     */
    public static void handleJsonArray(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();
        try {
            // Emptied first, inside the transaction: menuID is unique, and a failure restores the
            // old rows.
            new Delete().from(MobileSideMenu.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                MobileSideMenu menu = new MobileSideMenu();
                // Required: an item without menuID throws and the whole replace is rolled back.
                menu.menuID = jsonObject.get("menuID").getAsInt();
                menu.menuType = APIHelper.jsonInt(jsonObject.get("menuType"));
                menu.title = APIHelper.jsonString(jsonObject.get("title"));
                menu.titleChi = APIHelper.jsonString(jsonObject.get("titleChi"));
                menu.titleSChi = APIHelper.jsonString(jsonObject.get("titleSChi"));
                menu.menuIcon = APIHelper.jsonString(jsonObject.get("menuIcon"));
                menu.pageID = APIHelper.jsonInt(jsonObject.get("pageID"));
                menu.applyUserTypes = APIHelper.jsonString(jsonObject.get("applyUserTypes"));
                menu.url = APIHelper.jsonString(jsonObject.get("url"));
                menu.sortOrder = APIHelper.jsonInt(jsonObject.get("sortOrder"));
                menu.save();
            }
            // Reached only when every row has saved. An empty array commits an empty menu.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getTitle() {
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }

    public boolean isExternalURL() {
        // The prefix check is case-sensitive. Anything else, a relative path included, is treated
        // as a path on the web host.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * An external URL as it is; otherwise the path with the access token and the user appended,
     * e.g. "/custom/page?x=1" gives "/custom/page?x=1&access_token=T&userID=5".
     */
    public String getApiUrl(String token, AppUser user) {
        if (isExternalURL()) {
            // Returned unchanged: no token or user is added to an external URL.
            return url;
        }
        // Uses "&" when the path already has a query, otherwise starts one. For example, "/p"
        // gives "/p?access_token=T&userID=5".
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "access_token=" + token + "&userID=" + user.userID;
    }
}
