/*
 * Mirrors the school's information pages in a local table and serves them as a tree.
 * handleMultiplePages empties the table and rebuilds it inside one transaction by passing each
 * element to handlePage, which upserts a single page by pageID. findAllPages returns the roots,
 * findSubPages the children of one page, and findPage a single page. The getters pick the text for
 * the current language.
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
 * Information pages of the school, nested through parentPageID (0 = top level). Public pages are
 * the ones shown before sign-in.
 */
@Table(name = "Pages")
public class Pages extends Model {
    /**
     * Unique key used by findPage, so handlePage updates an existing row rather than inserting a
     * duplicate.
     */
    @Column(name = "pageID", unique = true)
    public int pageID;

    @Column(name = "parentPageID")
    public int parentPageID;

    /**
     * "link" opens link; anything else shows content as HTML.
     */
    @Column(name = "type")
    public String type;

    @Column(name = "sortOrder")
    public int sortOrder;

    /**
     * ActiveAndroid stores booleans as integers, which is why findAllPages filters with isPublic =
     * 1.
     */
    @Column(name = "isPublic")
    public boolean isPublic;

    @Column(name = "openInApp")
    public boolean openInApp;

    @Column(name = "showListBanner")
    public boolean showListBanner;

    @Column(name = "appIconImage")
    public String appIconImage;

    @Column(name = "listBanner")
    public String listBanner;

    @Column(name = "listBannerChi")
    public String listBannerChi;

    @Column(name = "listBannerSChi")
    public String listBannerSChi;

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
     * Top-level pages in sortOrder; with publicOnly just those flagged public.
     */
    public static List<Pages> findAllPages(boolean publicOnly) {
        if (publicOnly) {
            // Only top-level rows are filtered by isPublic. findSubPages applies no such filter,
            // so the children of a public page are listed whatever their own flag.
            return new Select().from(Pages.class).where("parentPageID = ? AND isPublic = ?", 0, 1).orderBy("sortOrder ASC").execute();
        }
        return new Select().from(Pages.class).where("parentPageID = ?", 0).orderBy("sortOrder ASC").execute();
    }

    public static Pages findPage(int pageID) {
        // Null when no page has this ID; handlePage relies on that to decide whether to create a
        // row.
        return new Select().from(Pages.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<Pages> findSubPages(int parentPageID) {
        return new Select().from(Pages.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /**
     * Rebuilds the whole page table inside one transaction; on any failure the old pages stay.
     */
    public static void handleMultiplePages(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();
        try {
            // Because the table is emptied first, each handlePage call below normally creates a
            // new row. A pageID repeated in the array instead updates the row made earlier, so the
            // later element wins.
            new Delete().from(Pages.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                // getAsJsonObject throws for a non-object element, which aborts the loop before
                // setTransactionSuccessful.
                handlePage(jsonArray.get(i).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller returns normally with no sign
            // that the rebuild failed.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Upserts one page by pageID, which is required; flags are ints where 1 means true.
     */
    public static void handlePage(JsonObject jsonObject) {
        // A missing pageID makes get return null and getAsInt throw before anything is written.
        int pageID = jsonObject.get("pageID").getAsInt();
        Pages page = findPage(pageID);
        if (page == null) {
            page = new Pages();
            page.pageID = pageID;
        }
        // Every field is overwritten, so an existing page takes exactly the values from this JSON
        // object.
        page.parentPageID = APIHelper.jsonInt(jsonObject.get("parentPageID"));
        page.type = APIHelper.jsonString(jsonObject.get("type"));
        page.sortOrder = APIHelper.jsonInt(jsonObject.get("sortOrder"));
        // Flags are true only for exactly 1; for example, a value of 2 stores false.
        page.isPublic = APIHelper.jsonInt(jsonObject.get("isPublic")) == 1;
        page.openInApp = APIHelper.jsonInt(jsonObject.get("openInApp")) == 1;
        page.showListBanner = APIHelper.jsonInt(jsonObject.get("showListBanner")) == 1;
        page.appIconImage = APIHelper.jsonString(jsonObject.get("appIconImage"));
        page.listBanner = APIHelper.jsonString(jsonObject.get("listBanner"));
        page.listBannerChi = APIHelper.jsonString(jsonObject.get("listBannerChi"));
        page.listBannerSChi = APIHelper.jsonString(jsonObject.get("listBannerSChi"));
        page.title = APIHelper.jsonString(jsonObject.get("title"));
        page.titleChi = APIHelper.jsonString(jsonObject.get("titleChi"));
        page.titleSChi = APIHelper.jsonString(jsonObject.get("titleSChi"));
        page.content = APIHelper.jsonString(jsonObject.get("content"));
        page.contentChi = APIHelper.jsonString(jsonObject.get("contentChi"));
        page.contentSChi = APIHelper.jsonString(jsonObject.get("contentSChi"));
        page.link = APIHelper.jsonString(jsonObject.get("link"));
        page.linkChi = APIHelper.jsonString(jsonObject.get("linkChi"));
        page.linkSChi = APIHelper.jsonString(jsonObject.get("linkSChi"));
        // When handlePage is called on its own, outside handleMultiplePages, this save runs
        // without a transaction.
        page.save();
    }

    public String getPageTitle() {
        // Passes title, titleChi and titleSChi to LanguageHelper.pickLocalizedText; the other
        // getters do the same with their own three fields.
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }

    public String getPageContent() {
        return LanguageHelper.pickLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.pickLocalizedText(link, linkChi, linkSChi);
    }

    public String getListBanner() {
        return LanguageHelper.pickLocalizedText(listBanner, listBannerChi, listBannerSChi);
    }
}
