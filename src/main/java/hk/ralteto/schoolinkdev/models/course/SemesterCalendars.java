package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A school day of the active semester: which timetable and timetable day it follows. The ids are
 * kept as text, as the callers parse or send them. Stored by CourseSemesters.handleJson.
 */
@Table(name = "SemesterCalendars")
public class SemesterCalendars extends Model {
    @Column(name = "calendarID")
    public String calendarID;

    /**
     * yyyy-MM-dd.
     */
    @Column(name = "calendarDate")
    public String calendarDate;

    @Column(name = "timetableID")
    public String timetableID;

    @Column(name = "dayID")
    public String dayID;

    /**
     * Null for a date that is not a school day.
     */
    public static SemesterCalendars findCalendar(String calendarDate) {
        // Matches the exact yyyy-MM-dd text, so "2024-9-2" finds nothing where "2024-09-02" would.
        return new Select().from(SemesterCalendars.class).where("calendarDate = ?", calendarDate).executeSingle();
    }

    /**
     * For example "2024-09-02" gives "2 Sep 2024 (Mon)".
     */
    public String calendarDateDisplay() {
        return DateTimeHelper.convertToFormat(calendarDate, "yyyy-MM-dd", "d MMM yyyy (EEE)");
    }

    /**
     * Midnight of calendarDate in the default time zone; today if the date cannot be read.
     */
    public Calendar toJavaCalendar() {
        // Starts as the current moment. If parsing fails, the result keeps today's time of day
        // rather than midnight.
        Calendar calendar = Calendar.getInstance();
        try {
            // Locale.US keeps parsing independent of the device locale. The parsed date is 00:00
            // in the default time zone.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(calendarDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }
}
