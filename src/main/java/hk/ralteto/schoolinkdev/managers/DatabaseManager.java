/*
 * Describes the app's local SQLite database to ActiveAndroid. getConfiguration fixes the database
 * file name, its schema version and the model classes whose tables the ORM manages; the returned
 * Configuration is what ActiveAndroid is initialised with. The class keeps no state: it holds two
 * constants and this one factory method.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;

import com.activeandroid.Configuration;

import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.leave.LeaveApplications;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;

public class DatabaseManager {
    /**
     * File name of the SQLite database in the app's database directory; changing it makes the app
     * open a new, empty database instead of the existing one.
     */
    public static final String DATABASE_NAME = "schoolink.db";
    /**
     * Schema version ActiveAndroid compares with the stored database; raising it is how the ORM
     * learns that the schema changed and runs its upgrade step.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * The local database: its file name, version and every table the app keeps.
     */
    public static Configuration getConfiguration(Context context) {
        // Only the classes listed here are registered as tables, so a new model must be added to
        // this list or its table is unknown to ActiveAndroid. Giving the list explicitly also
        // means ActiveAndroid uses these classes rather than scanning the app for models.
        return new Configuration.Builder(context)
                .setDatabaseName(DATABASE_NAME)
                .setDatabaseVersion(DATABASE_VERSION)
                .addModelClasses(
                        AppMenuItems.class,
                        AppPolicy.class,
                        AppSetting.class,
                        AppUser.class,
                        AppUserTypes.class,
                        ContactRecords.class,
                        CustomerInfo.class,
                        MobileSideMenu.class,
                        Pages.class,
                        StartupPage.class,
                        TeacherLeaveSettings.class,
                        BookingPages.class,
                        BookingSettings.class,
                        ChatGroups.class,
                        ChatMessages.class,
                        ChatUsers.class,
                        LocalChatMessages.class,
                        CourseSchedules.class,
                        CourseSemesters.class,
                        SemesterCalendars.class,
                        TimetableDays.class,
                        TimetablePeriods.class,
                        Timetables.class,
                        HWSetting.class,
                        LeaveApplications.class,
                        MessageMarked.class,
                        MessageTypes.class,
                        Messages.class,
                        PortfolioPages.class,
                        PortfolioSettings.class,
                        SPESettings.class,
                        StampSettings.class,
                        StickerCache.class,
                        StickerSetting.class)
                .create();
    }
}
