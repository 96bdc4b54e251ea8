/*
 * Stores portfolio pages from the server in the SLPPages table and reads them back as a tree
 * linked by parentPageID. handleMultiplePages replaces the whole table inside one transaction,
 * calling handlePage for each JSON object, and handlePage upserts by pageID. Top-level pages have
 * parentPageID 0, and findAllPages and findSubPages each return one level ordered by sortOrder.
 * The getPage accessors pass the English, traditional and simplified Chinese variants to
 * LanguageHelper.pickLocalizedText.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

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

import java.util.List;

@Table(name = "SLPPages")
public class PortfolioPages extends Model {

    /**
     * Values the server may send in type; this class stores type as received and does not compare
     * it with these.
     */
    public static final String TYPE_HTML = "html";
    public static final String TYPE_LINK = "link";

    /**
     * Server-side page key; it is unique, so handlePage looks it up and updates the row instead of
     * inserting a second one.
     */
    @Column(unique = true)
    public int pageID;

    @Column
    public int parentPageID;

    @Column
    public String type;

    @Column
    public String title;

    @Column
    public String titleChi;

    @Column
    public String titleSChi;

    @Column
    public String content;

    @Column
    public String contentChi;

    @Column
    public String contentSChi;

    @Column
    public String link;

    @Column
    public String linkChi;

    @Column
    public String linkSChi;

    @Column
    public int sortOrder;

    /**
     * Returns top-level pages only, meaning rows whose parentPageID is 0, sorted by sortOrder
     * ascending.
     */
    public static List<PortfolioPages> findAllPages() {
        return new Select()
                .from(PortfolioPages.class)
                .where("parentPageID = ? ", 0)
                .orderBy("sortOrder ASC")
                .execute();
    }

    /**
     * Returns the row with this pageID, or null when none exists.
     */
    public static PortfolioPages findPage(int pageID) {
        return new Select()
                .from(PortfolioPages.class)
                .where("pageID = ?", pageID)
                .executeSingle();
    }

    public static List<PortfolioPages> findSubPages(int parentPageID) {
        return new Select()
                .from(PortfolioPages.class)
                .where("parentPageID = ? ", parentPageID)
                .orderBy("sortOrder ASC")
                .execute();
    }

    public static void handleMultiplePages(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();
        try {
            // Clears every page first, so pages absent from the array disappear; this runs inside
            // the transaction, so it is undone if anything below throws.
            new Delete().from(PortfolioPages.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                handlePage(jsonObject);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void handlePage(JsonObject jsonObject) {
        // pageID is required: Gson returns null for a missing key, and getAsInt on it throws.
        int pageID = jsonObject.get("pageID").getAsInt();
        // After the table is cleared, a match here only happens when the array repeats a pageID;
        // for example, two objects with pageID 7 leave one row holding the later object's fields.
        PortfolioPages page = findPage(pageID);
        if (page == null) {
            page = new PortfolioPages();
            page.pageID = pageID;
        }
        page.parentPageID = APIHelper.jsonInt(jsonObject.get("parentPageID"));
        page.type = APIHelper.jsonString(jsonObject.get("type"));

        page.title = APIHelper.jsonString(jsonObject.get("title"));
        page.titleChi = APIHelper.jsonString(jsonObject.get("titleChi"));
        page.titleSChi = APIHelper.jsonString(jsonObject.get("titleSChi"));

        page.content = APIHelper.jsonString(jsonObject.get("content"));
        page.contentChi = APIHelper.jsonString(jsonObject.get("contentChi"));
        page.contentSChi = APIHelper.jsonString(jsonObject.get("contentSChi"));

        page.link = APIHelper.jsonString(jsonObject.get("link"));
        page.linkChi = APIHelper.jsonString(jsonObject.get("linkChi"));
        page.linkSChi = APIHelper.jsonString(jsonObject.get("linkSChi"));

        page.sortOrder = APIHelper.jsonInt(jsonObject.get("sortOrder"));
        page.save();
    }

    public String getPageContent() {
        return LanguageHelper.pickLocalizedText(this.content, this.contentChi, this.contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.pickLocalizedText(this.link, this.linkChi, this.linkSChi);
    }

    public String getPageTitle() {
        return LanguageHelper.pickLocalizedText(this.title, this.titleChi, this.titleSChi);
    }

}
