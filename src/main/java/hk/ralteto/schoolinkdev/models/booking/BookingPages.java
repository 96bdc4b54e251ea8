/*
 * Caches the tree of booking information pages sent by the server. handleMultiplePages empties the
 * table and rebuilds it inside one transaction, passing each JSON object to handlePage, which
 * upserts by pageID. Pages with parentPageID 0 form the top level returned by findAllPages.
 * findSubPages returns the children of a given page, so a caller walks the tree one level at a
 * time, with each level ordered by sortOrder ascending. The three getters return the title,
 * content or link for the current language.
 */
package hk.ralteto.schoolinkdev.models.booking;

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

@Table(name = "BookingPages")
public class BookingPages extends Model {
    /**
     * These are the string constants for the type column; nothing in this class checks type
     * against them.
     */
    public static final String TYPE_HTML = "html";
    public static final String TYPE_LINK = "link";

    /**
     * pageID is unique, so handlePage updates the existing row for a pageID instead of inserting a
     * second one.
     */
    @Column(name = "pageID", unique = true)
    public int pageID;

    /**
     * A value of 0 marks a top-level page, because findAllPages filters on parentPageID = 0.
     */
    @Column(name = "parentPageID")
    public int parentPageID;

    @Column(name = "type")
    public String type;

    @Column(name = "sortOrder")
    public int sortOrder;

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

    public static List<BookingPages> findAllPages() {
        return new Select().from(BookingPages.class).where("parentPageID = ? ", 0).orderBy("sortOrder ASC").execute();
    }

    public static BookingPages findPage(int pageID) {
        return new Select().from(BookingPages.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<BookingPages> findSubPages(int parentPageID) {
        return new Select().from(BookingPages.class).where("parentPageID = ? ", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /**
     * The delete and all inserts share one transaction. If any entry throws, the exception is only
     * printed, setTransactionSuccessful is skipped and endTransaction rolls everything back, so
     * the previous pages survive intact.
     */
    public static void handleMultiplePages(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();

        try {
            // first delete all
            new Delete().from(BookingPages.class).execute();

            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                // The table was just emptied, so findPage inside handlePage only finds a page
                // inserted earlier in this same array. For example, with two entries that both
                // have pageID 7, the later entry overwrites the earlier one.
                handlePage(jsonObject);
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Upserts a single page by pageID. It can also be called on its own to refresh one page
     * without clearing the others.
     */
    public static void handlePage(JsonObject jsonObject) {
        // pageID is read without APIHelper, so a missing pageID key throws; inside
        // handleMultiplePages this rolls back the whole batch.
        int pageID = jsonObject.get("pageID").getAsInt();
        BookingPages page = findPage(pageID);

        if (page == null) {
            page = new BookingPages();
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

    /**
     * This getter and the two below all delegate the language choice to
     * LanguageHelper.pickLocalizedText, passing English, Traditional and Simplified Chinese in
     * that order.
     */
    public String getPageContent() {
        return LanguageHelper.pickLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.pickLocalizedText(link, linkChi, linkSChi);
    }

    public String getPageTitle() {
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }
}
