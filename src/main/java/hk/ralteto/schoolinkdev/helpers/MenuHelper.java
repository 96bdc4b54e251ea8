/*
 * Builds the side menu as a list of rows appended in call order. The caller empties the lists with
 * clearMenu, runs the check and add methods in the order the rows should appear, then reads each
 * row back by position through getSize, getValue, getMenu and getIcon. Every row goes through
 * addMenu into three parallel lists, while information pages also go into a fourth list whose
 * index is the row's type minus TYPE_PAGE. Each check reads the default AppUser and the
 * application's CustomerInfo when it is called, so a rebuild after a sign-in change reflects the
 * new user. checkFacebook and checkRalteToButton add no row: one stores a link, the other shows or
 * hides the fragment's logo button.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SelnoNorApplication;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the side menu rows. Each check adds at most one row, and only when the customer and the
 * signed-in user may use the module, so MenuListFragment can tell from getSize() whether a server
 * item got its row. A row is a label (a String or a string resource id), an icon (a drawable
 * resource id or a server path) and the menu type code MenuListFragment opens.
 */
public class MenuHelper {

    /**
     * Row type codes are kept in the values list and compared with the server's
     * MobileSideMenu.menuType, as checkFacebook does with TYPE_FACEBOOK. Page rows take TYPE_PAGE
     * plus the page's index, so their values run from 65536 up to 65791, above every other code
     * here, the largest of which is TYPE_LOGOUT at 8192.
     */
    public static final int TYPE_MESSAGES = 1;
    public static final int TYPE_SEND_MESSAGE = 2;
    public static final int TYPE_PHOTO_ALBUM = 3;
    public static final int TYPE_CALENDAR = 4;
    public static final int TYPE_SETTING = 5;
    public static final int TYPE_ABOUT = 6;
    public static final int TYPE_FACEBOOK = 7;
    public static final int TYPE_HOME = 8;
    public static final int TYPE_COURSE = 9;
    public static final int TYPE_BOOKING = 16;
    public static final int TYPE_LEAVE = 17;
    public static final int TYPE_LEAVE_RECORDS = 18;
    public static final int TYPE_PORTFOLIO = 19;
    public static final int TYPE_SCHEDULE = 20;
    public static final int TYPE_EMERGENCY = 21;
    public static final int TYPE_ACTIVITY = 22;
    public static final int TYPE_PAYMENT = 23;
    public static final int TYPE_STAMP = 24;
    public static final int TYPE_PARENTING = 25;
    public static final int TYPE_SPE = 32;
    public static final int TYPE_ECA = 33;
    public static final int TYPE_TEACHER_LEAVE = 34;
    public static final int TYPE_HOMEWORK = 35;
    public static final int TYPE_ATTENDANCE = 258;
    public static final int TYPE_CONTACT = 259;
    public static final int TYPE_STICKER = 260;
    public static final int TYPE_LOGOUT = 8192;
    public static final int TYPE_PAGE = 65536;

    private static final String VENDOR_URL = "http://www.appvendor.example";

    /**
     * The application supplies the customer and the teacher flag. The fragment owns the logo
     * button and is the component the browser is started from.
     */
    private final SelnoNorApplication application;
    private final MenuListFragment fragment;

    /**
     * These are parallel lists: position n in menus, icons and values is one row, so they grow
     * only together through addMenu. A label is either a String or an Integer string resource id,
     * and an icon is either a String server path or an Integer drawable id, so readers must check
     * the type.
     */
    private final List<Object> menus = new ArrayList<>();
    private final List<Object> icons = new ArrayList<>();
    private final List<Integer> values = new ArrayList<>();
    /**
     * This list holds only the pages added by checkPages, in row order. Rows from addPage are not
     * stored here.
     */
    private final List<Pages> pages = new ArrayList<>();
    /**
     * Stays null until checkFacebook finds a type 7 item with a url while a user is signed in.
     */
    private String facebookLink;

    public MenuHelper(SelnoNorApplication application, MenuListFragment fragment) {
        this.application = application;
        this.fragment = fragment;
    }

    /**
     * Also empties pages, so TYPE_PAGE numbering starts again at 0 on the next checkPages.
     * facebookLink is left as it was. Without this call, a second build appends its rows after the
     * first build's rows.
     */
    public void clearMenu() {
        menus.clear();
        icons.clear();
        values.clear();
        pages.clear();
    }

    /**
     * Grows by exactly one whenever a check adds a row, so comparing it before and after a call
     * shows whether that call added one.
     */
    public int getSize() {
        return values.size();
    }

    public int getValue(int position) {
        return values.get(position);
    }

    public Object getMenu(int position) {
        return menus.get(position);
    }

    public Object getIcon(int position) {
        return icons.get(position);
    }

    public String getFacebookLink() {
        return facebookLink;
    }

    /**
     * The information pages listed in the menu; page row n has the type 65536 + n.
     */
    public List<Pages> getPages() {
        return pages;
    }

    /**
     * All three lists are appended in one step, so a row's label, icon and type always share a
     * position.
     */
    private void addMenu(Object menu, Object icon, int value) {
        menus.add(menu);
        icons.add(icon);
        values.add(value);
    }

    // The customer's own name for a module when it has one, otherwise the app's label.
    private static Object label(String name, int fallback) {
        // A name made only of spaces counts as missing: "  " falls back to the resource id, while
        // "Homework 2" is used as is.
        return name != null && !name.trim().isEmpty() ? name : Integer.valueOf(fallback);
    }

    private AppUser user() {
        return AppUser.getDefaultUser();
    }

    private CustomerInfo customer() {
        return application.getCustomer();
    }

    /**
     * The Facebook page is the link of the server's type 7 menu item; it adds no row.
     */
    public void checkFacebook() {
        // Cleared first, so a rebuild whose server menu no longer has a type 7 item drops the old
        // link.
        facebookLink = null;
        AppUser user = user();
        for (MobileSideMenu item : MobileSideMenu.getAllMenuItems()) {
            // The first type 7 item with a url wins. With no signed-in user no link is built at
            // all, since getApiUrl is given the user.
            if (item.menuType == TYPE_FACEBOOK && item.url != null && user != null) {
                facebookLink = item.getApiUrl(null, user);
                break;
            }
        }
    }

    /**
     * The vendor logo in the drawer shows when the customer allows it and opens the vendor site.
     */
    public void checkRalteToButton() {
        // Without the button there is nothing to show or hide, and no view to attach the listener
        // to.
        if (fragment.ralteToMenuButton == null) {
            return;
        }
        CustomerInfo customer = customer();
        if (customer != null && customer.showRalteToLogo) {
            fragment.ralteToMenuButton.setVisibility(View.VISIBLE);
            fragment.ralteToMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VENDOR_URL)));
                }
            });
        } else {
            fragment.ralteToMenuButton.setVisibility(View.GONE);
        }
    }

    public void checkHomePage() {
        addMenu(R.string.menu_home, R.drawable.menu_home, TYPE_HOME);
    }

    /**
     * The circulars and messages screen, for customers with the message module.
     */
    public void checkSendMessage() {
        CustomerInfo customer = customer();
        // Unlike most checks, this one needs no user. With no customer loaded yet the row is still
        // added, and the label is chosen by CustomerHelper.showsCircularAndMessages.
        if (customer == null || customer.hasSendMessageModule()) {
            addMenu(CustomerHelper.showsCircularAndMessages(application) ? R.string.menu_circular_and_messages : R.string.menu_messages,
                    R.drawable.menu_messages, TYPE_MESSAGES);
        }
    }

    /**
     * Sending a message (picking its type first), for users who may send messages.
     */
    public void checkSendMessageSelect() {
        AppUser user = user();
        CustomerInfo customer = customer();
        // Needs both the user's permission and, when a customer is loaded, the message module.
        if (user != null && user.canSendMessage() && (customer == null || customer.hasSendMessageModule())) {
            addMenu(R.string.send_message_select_title, R.drawable.menu_messages, TYPE_SEND_MESSAGE);
        }
    }

    public void checkAttendance() {
        AppUser user = user();
        // A user with related users (a static check on AppUser) gets the row even without either
        // attendance permission. The same rule recurs in the payment, homework, course, portfolio
        // and stamp checks.
        if (user != null && (user.canMarkAttendance() || user.canTakeAttendance() || AppUser.hasRelatedUsers())) {
            addMenu(R.string.menu_attendance, R.drawable.menu_attendance, TYPE_ATTENDANCE);
        }
    }

    public void checkPayment() {
        AppUser user = user();
        if (user != null && (user.canMakePayment() || user.canViewClassPayment() || AppUser.hasRelatedUsers())) {
            addMenu(R.string.menu_account_balance, R.drawable.menu_payment, TYPE_PAYMENT);
        }
    }

    public void checkCalendar() {
        addMenu(R.string.calendar_title, R.drawable.menu_calendar, TYPE_CALENDAR);
    }

    public void checkLeave() {
        AppUser user = user();
        if (user != null && user.canApplyLeave()) {
            addMenu(R.string.menu_leave_application, R.drawable.menu_leave, TYPE_LEAVE);
        }
    }

    public void checkLeaveRecords() {
        AppUser user = user();
        if (user != null && user.canViewLeaveRecords()) {
            addMenu(R.string.menu_leave_records, R.drawable.menu_leave, TYPE_LEAVE_RECORDS);
        }
    }

    public void checkHomework() {
        AppUser user = user();
        if (user != null && (user.canManageHomework() || user.canSubmitHomework() || AppUser.hasRelatedUsers())) {
            HWSetting setting = HWSetting.hwSetting();
            // The customer may rename the module in its settings. When there are no settings or
            // the name is blank, the app's own label is used; the same holds in the teacher leave,
            // SPE, portfolio, stamp and sticker checks.
            addMenu(label(setting != null ? setting.getName() : null, R.string.menu_homework), R.drawable.menu_homework, TYPE_HOMEWORK);
        }
    }

    public void checkTeacherLeave() {
        AppUser user = user();
        if (user != null && user.canApplyTeacherLeave()) {
            TeacherLeaveSettings setting = TeacherLeaveSettings.teacherLeaveSettings();
            addMenu(label(setting != null ? setting.getName() : null, R.string.menu_staff_leave), R.drawable.menu_leave, TYPE_TEACHER_LEAVE);
        }
    }

    public void checkCourse() {
        AppUser user = user();
        if (user != null && (user.canTeachCourse() || user.canTakeCourse() || AppUser.hasRelatedUsers())) {
            addMenu(R.string.menu_course, R.drawable.menu_course, TYPE_COURSE);
        }
    }

    public void checkBooking() {
        AppUser user = user();
        if (user != null && user.canBookResources()) {
            addMenu(R.string.menu_booking, R.drawable.menu_booking, TYPE_BOOKING);
        }
    }

    public void checkPortfolio() {
        AppUser user = user();
        CustomerInfo customer = customer();
        if (user != null && (user.canApplyPortfolio() || user.canViewPortfolio() || user.canManagePortfolio() || AppUser.hasRelatedUsers())) {
            // Portfolio settings are looked up by customer id, so without a loaded customer the
            // default label is used.
            PortfolioSettings setting = customer != null ? PortfolioSettings.findByCustomer(customer.customerID) : null;
            addMenu(label(setting != null ? setting.getMenuName() : null, R.string.menu_portfolio), R.drawable.menu_portfolio, TYPE_PORTFOLIO);
        }
    }

    public void checkEmergency() {
        AppUser user = user();
        if (user != null && user.canSendEmergency()) {
            addMenu(R.string.menu_emergency, R.drawable.menu_emergency, TYPE_EMERGENCY);
        }
    }

    public void checkECA() {
        AppUser user = user();
        // Reads the ECA flags from the user type directly, so a user with no type gets no row.
        AppUserTypes type = user != null ? user.getUserType() : null;
        if (type != null && (type.canTakeECA || type.canManageECA)) {
            addMenu(R.string.menu_eca, R.drawable.menu_activity, TYPE_ECA);
        }
    }

    public void checkSPE() {
        AppUser user = user();
        if (user != null && user.canMarkEvaluation()) {
            SPESettings setting = SPESettings.speSettings();
            addMenu(label(setting != null ? setting.getName() : null, R.string.menu_spe), R.drawable.menu_activity, TYPE_SPE);
        }
    }

    /**
     * The schedule only opens for teachers (ScheduleMainFragment), so only they get the row.
     */
    public void checkSchedule() {
        // Depends only on the application's teacher flag, not on a user permission.
        if (application.isTeacher()) {
            addMenu(R.string.menu_schedule, R.drawable.menu_schedule, TYPE_SCHEDULE);
        }
    }

    public void checkActivity() {
        AppUser user = user();
        if (user != null && user.canEnrollActivity()) {
            addMenu(R.string.menu_activity, R.drawable.menu_activity, TYPE_ACTIVITY);
        }
    }

    public void checkStamp() {
        AppUser user = user();
        CustomerInfo customer = customer();
        if (user != null && (user.canMarkStamp() || user.canTakeStamp() || AppUser.hasRelatedUsers())) {
            StampSettings setting = customer != null ? StampSettings.findByCustomer(customer.customerID) : null;
            addMenu(label(setting != null ? setting.getMenuName() : null, R.string.menu_stamp), R.drawable.menu_stamp, TYPE_STAMP);
        }
    }

    public void checkParenting() {
        AppUser user = user();
        if (user != null && user.canJoinParenting()) {
            addMenu(R.string.menu_parenting, R.drawable.menu_parenting, TYPE_PARENTING);
        }
    }

    public void checkPhotoAlbum() {
        addMenu(R.string.album_title, R.drawable.menu_photo_album, TYPE_PHOTO_ALBUM);
    }

    public void checkAbout() {
        addMenu(R.string.menu_about, R.drawable.menu_about, TYPE_ABOUT);
    }

    /**
     * User comments (contact module type 0) are open to all; contact records need a permission.
     */
    public void checkContact() {
        AppUser user = user();
        CustomerInfo customer = customer();
        // Contact module type 0 counts only when a customer is loaded. Otherwise the user needs
        // one of the two contact record permissions.
        if (user != null && ((customer != null && customer.contactModuleType == 0) || user.canCreateContactRecord() || user.canViewContactRecord())) {
            addMenu(R.string.menu_contact, R.drawable.menu_contact, TYPE_CONTACT);
        }
    }

    public void checkSticker() {
        CustomerInfo customer = customer();
        // Added for every user, with or without a customer; only the label varies.
        StickerSetting setting = customer != null ? StickerSetting.findByCustomer(customer.customerID) : null;
        addMenu(label(setting != null ? setting.getMenuName() : null, R.string.menu_sticker), R.drawable.menu_sticker, TYPE_STICKER);
    }

    /**
     * One row per top-level information page, with the page's own icon when it has one.
     */
    public void checkPages() {
        for (Pages page : Pages.findAllPages(false)) {
            // The check runs before each add, so at most 256 page rows are listed, with types
            // 65536 to 65791. Pages after those are left out.
            if (pages.size() > 255) {
                break;
            }
            // The type is computed before the page is stored: the first page gets 65536 + 0, the
            // second 65537, matching each page's index in pages. A null title shows as an empty
            // label.
            addMenu(page.getPageTitle() != null ? page.getPageTitle() : "", pageIcon(page.appIconImage), TYPE_PAGE + pages.size());
            pages.add(page);
        }
    }

    /**
     * A server page item gets a row only when its page is stored, since opening it reads the page.
     */
    public void addPage(MobileSideMenu menuItem, int index) {
        Pages page = Pages.findPage(menuItem.pageID);
        if (page != null) {
            // The row keeps the server's menuType and title instead of a TYPE_PAGE code, and the
            // page is not added to pages.
            addMenu(menuItem.getTitle(), pageIcon(menuItem.menuIcon), menuItem.menuType);
        }
    }

    /**
     * The server's Facebook item gets a row when it has a link.
     */
    public void addFacebook(MobileSideMenu menuItem) {
        // Unlike checkFacebook, this check treats an empty url the same as no link.
        if (menuItem.url != null && !menuItem.url.isEmpty()) {
            addMenu(menuItem.getTitle(), pageIcon(menuItem.menuIcon), TYPE_FACEBOOK);
        }
    }

    public void addCustomMenu(MobileSideMenu menuItem) {
        // Added unconditionally with the server's type; no permission is checked here.
        addMenu(menuItem.getTitle(), pageIcon(menuItem.menuIcon), menuItem.menuType);
    }

    private static Object pageIcon(String path) {
        // A null or empty path gives the generic page drawable as an Integer. Any other path is
        // returned as the String icon.
        return path != null && !path.isEmpty() ? path : Integer.valueOf(R.drawable.menu_page);
    }

    public void checkSetting() {
        addMenu(R.string.menu_settings, R.drawable.menu_settings, TYPE_SETTING);
    }

    public void checkLogout() {
        AppUser user = user();
        if (user != null && user.canLogout()) {
            addMenu(R.string.menu_logout, R.drawable.menu_logout, TYPE_LOGOUT);
        }
    }
}
