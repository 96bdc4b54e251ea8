/*
 * Keeps the server's app menu grid in a local ActiveAndroid table. handleJsonArray empties the
 * table and rebuilds it from a JSON array inside one database transaction, one row per array
 * element. getMenuTitle returns a cell's label in the current language.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * One cell of the app menu grid, keyed by the server's menuItemID.
 */
@Table(name = "AppMenuItems")
public class AppMenuItems extends Model {
    /**
     * Unique per row. handleJsonArray deletes every row before inserting, so each rebuild starts
     * from an empty table.
     */
    @Column(name = "menuItemID", unique = true)
    public int menuItemID;

    /**
     * 0 a message type (menuReferenceID is its messageTypeID), 6 chat, other values a module.
     */
    @Column(name = "menuType")
    public int menuType;

    @Column(name = "menuReferenceID")
    public int menuReferenceID;

    @Column(name = "menuIcon")
    public String menuIcon;

    /**
     * "" when the cell uses the app-wide background colour.
     */
    @Column(name = "menuBackgroundColor")
    public String menuBackgroundColor;

    @Column(name = "notificationCount")
    public int notificationCount;

    @Column(name = "title")
    public String title;

    @Column(name = "titleChi")
    public String titleChi;

    @Column(name = "titleSChi")
    public String titleSChi;

    @Column(name = "sortOrder")
    public int sortOrder;

    /**
     * Replaces the whole menu in one transaction; on any failure the old items stay.
     */
    public static void handleJsonArray(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();
        try {
            // The delete runs inside the transaction, so a failure on any later element rolls it
            // back along with the partial inserts.
            new Delete().from(AppMenuItems.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                AppMenuItems item = new AppMenuItems();
                // Read with getAsInt directly rather than through APIHelper, so a missing key
                // (Gson's get returns null) or a non-numeric value throws and aborts the whole
                // rebuild.
                item.menuItemID = jsonObject.get("menuItemID").getAsInt();
                item.menuType = APIHelper.jsonInt(jsonObject.get("menuType"));
                item.menuReferenceID = APIHelper.jsonInt(jsonObject.get("menuReferenceID"));
                item.menuIcon = APIHelper.jsonString(jsonObject.get("menuIcon"));
                item.menuBackgroundColor = APIHelper.jsonString(jsonObject.get("menuBackgroundColor"));
                item.notificationCount = APIHelper.jsonInt(jsonObject.get("notificationCount"));
                item.title = APIHelper.jsonString(jsonObject.get("title"));
                item.titleChi = APIHelper.jsonString(jsonObject.get("titleChi"));
                item.titleSChi = APIHelper.jsonString(jsonObject.get("titleSChi"));
                item.sortOrder = APIHelper.jsonInt(jsonObject.get("sortOrder"));
                item.save();
            }
            // Reached only after every element is saved. Without this call, endTransaction rolls
            // everything back.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller returns normally and cannot
            // tell that the old menu was kept.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getMenuTitle() {
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }
}
