/*
 * Stores each school (customer) the app can sign in to as an ActiveAndroid row, and tracks which
 * one is selected. saveCustomerInfo upserts a customer from a server JSON object; for a top-level
 * customer it also replaces the app-wide settings rows. clearSubCustomers and clearExtraCustomers
 * prune the table. The selected customer ID lives in shared preferences: getDefaultCustomer reads
 * it and falls back to getFirstCustomer, while setDefaultCustomerID writes it and then reloads the
 * API client config. The getters pick the localized name and test the comma-separated modules
 * string and the landing-page flag.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * One school (customer) the app can sign in to, keyed by the server's customerID. A customer saved
 * with parentCustomerID 0 is a top-level one; its sub-customers point at it. The selected customer
 * is the pref "customerID"; 0 means the first top-level customer, the one behind the API_DOMAIN
 * meta-data.
 */
@Table(name = "CustomerInfo")
public class CustomerInfo extends Model implements Serializable {
    /**
     * Module codes are compared exactly against the entries of the modules string, so case and
     * spelling must match what the server sends.
     */
    public static final String MODULE_CHAT = "chat";
    public static final String MODULE_SEND_MESSAGE = "sendMessage";
    public static final String MODULE_COURSE_ACTIVITY = "courseActivity";

    /**
     * Unique, so saveCustomerInfo looks a customer up by this value and updates that row instead
     * of inserting a second one.
     */
    @Column(name = "customerID", unique = true)
    public int customerID;

    /**
     * 0 marks a top-level customer. Every query here that finds top-level customers or
     * sub-customers compares against this column.
     */
    @Column(name = "parentCustomerID")
    public int parentCustomerID;

    @Column(name = "domainName")
    public String domainName;

    @Column(name = "nameEng")
    public String nameEng;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    @Column(name = "appNameEng")
    public String appNameEng;

    @Column(name = "appNameChi")
    public String appNameChi;

    @Column(name = "appNameSChi")
    public String appNameSChi;

    @Column(name = "customerLogo")
    public String customerLogo;

    /**
     * 0 login form, 1 password page, 2 information page, 3 retype domain.
     */
    @Column(name = "loginPageType")
    public int loginPageType;

    @Column(name = "loginPageColor")
    public String loginPageColor;

    /**
     * 0 user comments, any other value contact records.
     */
    @Column(name = "contactModuleType")
    public int contactModuleType;

    /**
     * "upload" shows the uploaded calendar; anything else the web calendar at calendarContent.
     */
    @Column(name = "calendarType")
    public String calendarType;

    @Column(name = "calendarContent")
    public String calendarContent;

    /**
     * Comma-separated module codes, e.g. "sendMessage,chat,courseActivity".
     */
    @Column(name = "modules")
    public String modules;

    /**
     * 1 when the message page is the landing page; otherwise the app menu is.
     */
    @Column(name = "defaultLandingPage")
    public int defaultLandingPage;

    @Column(name = "showAppPolicy")
    public boolean showAppPolicy;

    @Column(name = "androidPopupFeature")
    public boolean androidPopupFeature;

    @Column(name = "showRalteToLogo")
    public boolean showRalteToLogo;

    @Column(name = "showAboutButtonInApp")
    public boolean showAboutButtonInApp;

    @Column(name = "allowResetPassword")
    public boolean allowResetPassword;

    @Column(name = "allowForgetPassword")
    public boolean allowForgetPassword;

    @Column(name = "allowGuestLogin")
    public boolean allowGuestLogin;

    @Column(name = "skipLoginPage")
    public boolean skipLoginPage;

    @Column(name = "allowGoogleLogin")
    public boolean allowGoogleLogin;

    @Column(name = "changePasswordOnLogin")
    public boolean changePasswordOnLogin;

    @Column(name = "allowChangePassword")
    public boolean allowChangePassword;

    @Column(name = "allowCreateGroup")
    public boolean allowCreateGroup;

    @Column(name = "albumShowFoldersInApp")
    public boolean albumShowFoldersInApp;

    @Column(name = "socialSharing")
    public boolean socialSharing;

    @Column(name = "replyMessageConfirm")
    public boolean replyMessageConfirm;

    @Column(name = "appMessageListDisplay")
    public boolean appMessageListDisplay;

    @Column(name = "portfolioCreateActivityShowToStudentsInApp")
    public boolean portfolioCreateActivityShowToStudentsInApp;

    @Column(name = "displayStudentLearningLogs")
    public boolean displayStudentLearningLogs;

    @Column(name = "portfolioStudentDescriptionsShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsShowToStudentsInApp;

    @Column(name = "portfolioStudentDescriptionsEngShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsEngShowToStudentsInApp;

    public static int getDefaultCustomerID(Context context) {
        // Returns 0 when the pref has never been set, which getDefaultCustomer treats as no
        // explicit choice.
        return PreferenceHelper.getSharedPreferences(context).getInt("customerID", 0);
    }

    /** Also points the API clients at the school's domain (they keep it from loadConfig). */
    public static void setDefaultCustomerID(Context context, int customerID) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The loadConfig call that follows therefore sees the new ID if it reads this pref.
        PreferenceHelper.getSharedPreferences(context).edit().putInt("customerID", customerID).apply();
        APIHttpClient.getInstance().loadConfig(context);
    }

    /**
     * The customer named by the pref, or the first top-level customer while the pref is 0. Null
     * when no customer has been saved.
     */
    public static CustomerInfo getDefaultCustomer(Context context) {
        int customerID = getDefaultCustomerID(context);
        // For example, on a fresh install the pref is 0, so the first saved top-level customer is
        // returned.
        if (customerID == 0) {
            return getFirstCustomer();
        }
        // Null when the stored ID has no row, for example after clearExtraCustomers has removed
        // that school. There is no fallback to the first customer in that case.
        return new Select().from(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
    }

    /**
     * The top-level customer saved first, i.e. the one fetched from the API_DOMAIN meta-data.
     */
    public static CustomerInfo getFirstCustomer() {
        // Id is ActiveAndroid's auto-increment row key, so ascending order is insertion order. An
        // upsert keeps the existing row and its Id, so re-saving a customer does not change which
        // one is first.
        return new Select().from(CustomerInfo.class).where("parentCustomerID = ?", 0).orderBy("Id ASC").executeSingle();
    }

    /**
     * The customer itself followed by its sub-customers; more than one entry means the login page
     * lets the user choose the school.
     */
    public static List<CustomerInfo> getCustomerList(int customerID) {
        // Rows come back in insertion order; the named customer is not forced to the front.
        // Passing 0 matches every top-level customer through the parentCustomerID test.
        return new Select().from(CustomerInfo.class)
                .where("customerID = ? OR parentCustomerID = ?", customerID, customerID)
                .orderBy("Id ASC")
                .execute();
    }

    public static void clearSubCustomers(int parentCustomerID) {
        // Removes only the direct children. The parent row itself is kept, and so are rows whose
        // parent is one of the removed children.
        new Delete().from(CustomerInfo.class).where("parentCustomerID = ?", parentCustomerID).execute();
    }

    /**
     * Keeps only the first customer and its sub-customers, dropping every school chosen later.
     */
    public static void clearExtraCustomers() {
        // Example: first customer 10 with sub-customer 11, plus a later top-level school 20 with
        // sub-customer 21. Row 10 fails customerID <> 10 and row 11 fails parentCustomerID <> 10,
        // so both stay. Rows 20 and 21 pass both tests and are deleted.
        CustomerInfo first = getFirstCustomer();
        if (first == null) {
            // With no top-level customer at all, every row is removed, including sub-customers
            // whose parent is gone.
            new Delete().from(CustomerInfo.class).execute();
        } else {
            new Delete().from(CustomerInfo.class)
                    .where("customerID <> ? AND parentCustomerID <> ?", first.customerID, first.customerID)
                    .execute();
        }
    }

    /**
     * Upserts one customer by customerID; "customerID" is required, the other keys go through
     * APIHelper and flags are ints where 1 means true. A top-level customer (parentCustomerID 0)
     * also replaces the app-wide rows: AppSetting from "settings" and, when present, the single
     * booking, teacher-leave, SPE and homework settings. The per-customer stamp, portfolio and
     * sticker settings are stored for every customer that sends them. The caller stores the
     * "appUserTypes" and "subCustomers" arrays.
     */
    public static CustomerInfo saveCustomerInfo(JsonObject json, int parentCustomerID) throws JSONException {
        // A missing customerID makes get return null and getAsInt throw. Nothing here catches it,
        // so nothing is saved and the exception reaches the caller.
        int customerID = json.get("customerID").getAsInt();
        CustomerInfo customer = new Select().from(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
        if (customer == null) {
            customer = new CustomerInfo();
            // A new customer gets its key here. All other fields are filled below, for new and
            // existing rows alike.
            customer.customerID = customerID;
        }

        // Overwritten on each save, so the same customerID saved under a different parent moves to
        // that parent.
        customer.parentCustomerID = parentCustomerID;
        customer.domainName = APIHelper.jsonString(json.get("domainName"));
        customer.nameEng = APIHelper.jsonString(json.get("nameEng"));
        customer.nameChi = APIHelper.jsonString(json.get("nameChi"));
        customer.nameSChi = APIHelper.jsonString(json.get("nameSChi"));
        customer.appNameEng = APIHelper.jsonString(json.get("appNameEng"));
        customer.appNameChi = APIHelper.jsonString(json.get("appNameChi"));
        customer.appNameSChi = APIHelper.jsonString(json.get("appNameSChi"));
        customer.customerLogo = APIHelper.jsonString(json.get("customerLogo"));
        customer.loginPageType = APIHelper.jsonInt(json.get("loginPageType"));
        customer.loginPageColor = APIHelper.jsonString(json.get("loginPageColor"));
        customer.contactModuleType = APIHelper.jsonInt(json.get("contactModuleType"));
        customer.calendarType = APIHelper.jsonString(json.get("calendarType"));
        customer.calendarContent = APIHelper.jsonString(json.get("calendarContent"));
        customer.modules = APIHelper.jsonString(json.get("modules"));
        customer.defaultLandingPage = APIHelper.jsonInt(json.get("defaultLandingPage"));
        // Flags are true only for exactly 1; 0, 2 or any other value stores false.
        customer.showAppPolicy = APIHelper.jsonInt(json.get("showAppPolicy")) == 1;
        customer.androidPopupFeature = APIHelper.jsonInt(json.get("androidPopupFeature")) == 1;
        customer.showRalteToLogo = APIHelper.jsonInt(json.get("showRalteToLogo")) == 1;
        customer.showAboutButtonInApp = APIHelper.jsonInt(json.get("showAboutButtonInApp")) == 1;
        customer.allowResetPassword = APIHelper.jsonInt(json.get("allowResetPassword")) == 1;
        customer.allowForgetPassword = APIHelper.jsonInt(json.get("allowForgetPassword")) == 1;
        customer.allowGuestLogin = APIHelper.jsonInt(json.get("allowGuestLogin")) == 1;
        customer.skipLoginPage = APIHelper.jsonInt(json.get("skipLoginPage")) == 1;
        customer.allowGoogleLogin = APIHelper.jsonInt(json.get("allowGoogleLogin")) == 1;
        customer.changePasswordOnLogin = APIHelper.jsonInt(json.get("changePasswordOnLogin")) == 1;
        customer.allowChangePassword = APIHelper.jsonInt(json.get("allowChangePassword")) == 1;
        customer.allowCreateGroup = APIHelper.jsonInt(json.get("allowCreateGroup")) == 1;
        customer.albumShowFoldersInApp = APIHelper.jsonInt(json.get("albumShowFoldersInApp")) == 1;
        customer.socialSharing = APIHelper.jsonInt(json.get("socialSharing")) == 1;
        customer.replyMessageConfirm = APIHelper.jsonInt(json.get("replyMessageConfirm")) == 1;
        customer.appMessageListDisplay = APIHelper.jsonInt(json.get("appMessageListDisplay")) == 1;
        customer.portfolioCreateActivityShowToStudentsInApp = APIHelper.jsonInt(json.get("portfolioCreateActivityShowToStudentsInApp")) == 1;
        customer.displayStudentLearningLogs = APIHelper.jsonInt(json.get("displayStudentLearningLogs")) == 1;
        customer.portfolioStudentDescriptionsShowToStudentsInApp = APIHelper.jsonInt(json.get("portfolioStudentDescriptionsShowToStudentsInApp")) == 1;
        customer.portfolioStudentDescriptionsEngShowToStudentsInApp = APIHelper.jsonInt(json.get("portfolioStudentDescriptionsEngShowToStudentsInApp")) == 1;
        // The row is saved before any settings are stored, and no transaction wraps this method.
        // If a settings update throws, the customer row stays saved.
        customer.save();

        if (parentCustomerID == 0) {
            JsonElement settings = json.get("settings");
            // A missing or non-object settings value still replaces the stored AppSetting row,
            // built from an empty object, rather than keeping the old one.
            AppSetting.updateObject(settings != null && settings.isJsonObject() ? settings.getAsJsonObject() : new JsonObject());
            // hasObject is checked first because getAsJsonObject throws when the value is not an
            // object. An absent key leaves the existing settings untouched.
            if (hasObject(json, "bookingSettings")) {
                BookingSettings.updateObject(json.getAsJsonObject("bookingSettings"));
            }
            if (hasObject(json, "teacherLeaveSettings")) {
                TeacherLeaveSettings.updateObject(json.getAsJsonObject("teacherLeaveSettings"));
            }
            if (hasObject(json, "speSettings")) {
                SPESettings.updateObject(json.getAsJsonObject("speSettings"));
            }
            if (hasObject(json, "homeworkSettings")) {
                HWSetting.updateObject(json.getAsJsonObject("homeworkSettings"));
            }
        }
        // These checks sit outside the parentCustomerID test, so sub-customers that send these
        // objects also pass them to updateObject.
        if (hasObject(json, "stampSettings")) {
            StampSettings.updateObject(json.getAsJsonObject("stampSettings"));
        }
        if (hasObject(json, "portfolioSettings")) {
            PortfolioSettings.updateObject(json.getAsJsonObject("portfolioSettings"));
        }
        if (hasObject(json, "stickerSetting")) {
            StickerSetting.updateObject(json.getAsJsonObject("stickerSetting"));
        }

        return customer;
    }

    private static boolean hasObject(JsonObject json, String key) {
        // has() is true for an explicit JSON null, but isJsonObject is false for it, so a null
        // value counts as absent.
        return json.has(key) && json.get(key).isJsonObject();
    }

    public String getName() {
        // Passes nameEng, nameChi and nameSChi to LanguageHelper.pickLocalizedText.
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    public String getAppName() {
        return LanguageHelper.pickLocalizedText(appNameEng, appNameChi, appNameSChi);
    }

    public boolean hasChatModule() {
        return hasModule(MODULE_CHAT);
    }

    public boolean hasSendMessageModule() {
        return hasModule(MODULE_SEND_MESSAGE);
    }

    public boolean hasCourseActivityModule() {
        return hasModule(MODULE_COURSE_ACTIVITY);
    }

    public boolean isDefaultLandingPage() {
        return defaultLandingPage == 1;
    }

    private boolean hasModule(String module) {
        // split keeps surrounding spaces, so "sendMessage, chat" yields " chat" and hasChatModule
        // is false. An empty modules string yields [""] and matches no module.
        return modules != null && Arrays.asList(modules.split(",")).contains(module);
    }
}
