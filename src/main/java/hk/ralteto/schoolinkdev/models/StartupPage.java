/*
 * Keeps the login screen's page buttons as ActiveAndroid rows in StartupPages, keyed by the
 * server's pageID. handleMultiplePages empties the table and calls handlePage for each JSON
 * object, so after a successful sync the table holds just the pages in that array. findAllPages
 * gives the top-level rows and findSubPages the children of one page, both in ascending sortOrder.
 * The three getters hand the plain, Chi and SChi variants of a text to LanguageHelper to choose
 * one.
 */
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

import java.util.List;

/**
 * Pages offered as buttons on the login screen, nested through parentPageID (0 = top level).
 */
@Table(name = "StartupPages")
public class StartupPage extends Model {
    /**
     * The server's id, used by findPage and handlePage. If one array holds two entries with the
     * same pageID, the second call to handlePage finds the first row and overwrites it, so they
     * end as one row.
     */
    @Column(name = "pageID", unique = true)
    public int pageID;

    /**
     * Holds the pageID of the parent page; findSubPages reads it.
     */
    @Column(name = "parentPageID")
    public int parentPageID;

    @Column(name = "type")
    public String type;

    @Column(name = "sortOrder")
    public int sortOrder;

    /**
     * True only when the JSON value is 1; 0 or 2 both give false.
     */
    @Column(name = "openInApp")
    public boolean openInApp;

    @Column(name = "textColor")
    public String textColor;

    @Column(name = "buttonColor")
    public String buttonColor;

    @Column(name = "title")
    public String title;

    @Column(name = "titleChi")
    public String titleChi;

    @Column(name = "titleSChi")
    public String titleSChi;

    @Column(name = "content")
    public String content;

    @Column(name = "contentChi")
    public String contentChi;

    @Column(name = "contentSChi")
    public String contentSChi;

    @Column(name = "link")
    public String link;

    @Column(name = "linkChi")
    public String linkChi;

    @Column(name = "linkSChi")
    public String linkSChi;

    /**
     * Returns only the pages whose parentPageID is 0; their children come from findSubPages.
     */
    public static List<StartupPage> findAllPages() {
        return new Select().from(StartupPage.class).where("parentPageID = ?", 0).orderBy("sortOrder ASC").execute();
    }

    /**
     * executeSingle gives null when no row matches, which handlePage uses to decide to create a
     * row.
     */
    public static StartupPage findPage(int pageID) {
        return new Select().from(StartupPage.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<StartupPage> findSubPages(int parentPageID) {
        return new Select().from(StartupPage.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /**
     * Rebuilds the whole table inside one transaction; on any failure the old pages stay.
     */
    public static void handleMultiplePages(JsonArray jsonArray) {
        // Starting the transaction before the delete makes the delete and all inserts commit or
        // roll back together.
        ActiveAndroid.beginTransaction();
        try {
            // Clearing first removes pages the server no longer sends.
            new Delete().from(StartupPage.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                // getAsJsonObject throws on an element that is not an object, which aborts and
                // rolls back the whole batch.
                handlePage(jsonArray.get(i).getAsJsonObject());
            }
            // Without this mark, endTransaction rolls back even when every page was saved.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is only printed, so the caller cannot tell that the sync failed.
            e.printStackTrace();
        } finally {
            // In finally so the transaction is closed on both success and failure.
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Upserts one page by pageID, which is required; openInApp is an int where 1 means true.
     */
    public static void handlePage(JsonObject jsonObject) {
        // When pageID is missing, get returns null and this throws a NullPointerException; inside
        // handleMultiplePages that rolls back the batch.
        int pageID = jsonObject.get("pageID").getAsInt();
        StartupPage page = findPage(pageID);
        if (page == null) {
            page = new StartupPage();
            // pageID is set only on a new row, because a found row already has it.
            page.pageID = pageID;
        }
        page.parentPageID = APIHelper.jsonInt(jsonObject.get("parentPageID"));
        page.type = APIHelper.jsonString(jsonObject.get("type"));
        page.sortOrder = APIHelper.jsonInt(jsonObject.get("sortOrder"));
        page.openInApp = APIHelper.jsonInt(jsonObject.get("openInApp")) == 1;
        page.textColor = APIHelper.jsonString(jsonObject.get("textColor"));
        page.buttonColor = APIHelper.jsonString(jsonObject.get("buttonColor"));
        page.title = APIHelper.jsonString(jsonObject.get("title"));
        page.titleChi = APIHelper.jsonString(jsonObject.get("titleChi"));
        page.titleSChi = APIHelper.jsonString(jsonObject.get("titleSChi"));
        page.content = APIHelper.jsonString(jsonObject.get("content"));
        page.contentChi = APIHelper.jsonString(jsonObject.get("contentChi"));
        page.contentSChi = APIHelper.jsonString(jsonObject.get("contentSChi"));
        page.link = APIHelper.jsonString(jsonObject.get("link"));
        page.linkChi = APIHelper.jsonString(jsonObject.get("linkChi"));
        page.linkSChi = APIHelper.jsonString(jsonObject.get("linkSChi"));
        // Updates the row when findPage loaded it and inserts it otherwise.
        page.save();
    }

    public String getPageTitle() {
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }

    public String getPageContent() {
        return LanguageHelper.pickLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.pickLocalizedText(link, linkChi, linkSChi);
    }
}
