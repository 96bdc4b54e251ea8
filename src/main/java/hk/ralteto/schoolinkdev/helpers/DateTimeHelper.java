package hk.ralteto.schoolinkdev.helpers;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date and time text as the server sends it ("yyyy-MM-dd HH:mm:ss", dates "yyyy-MM-dd") and as
 * the screens show it.
 */
public class DateTimeHelper {

    /**
     * HH is the 24-hour clock, so "2024-09-04 15:30:00" parses as 3:30 pm.
     */
    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DISPLAY_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Parses a server timestamp; null when the text is empty or not a real date (such as
     * "0000-00-00 00:00:00").
     */
    public static DateTime getFormattedDateTime(String value) {
        return getFormattedDateTime(value, SERVER_FORMAT);
    }

    /**
     * The whole text must match the pattern; trailing text fails. A bad pattern also throws
     * IllegalArgumentException, so it gives null too. The result is in the default time zone.
     */
    public static DateTime getFormattedDateTime(String value, String pattern) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return DateTimeFormat.forPattern(pattern).parseDateTime(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A server timestamp as shown on screen, without seconds.
     */
    public static String formattedDate(String value) {
        return convertToFormat(value, SERVER_FORMAT, DISPLAY_FORMAT);
    }

    /**
     * Re-formats a date text; text that does not match the first pattern is returned unchanged.
     */
    public static String convertToFormat(String value, String fromPattern, String toPattern) {
        DateTime dateTime = getFormattedDateTime(value, fromPattern);
        // Month and weekday names in toPattern follow the default locale, which
        // SystemHelper.setLanguage sets.
        return dateTime == null ? value : dateTime.toString(toPattern);
    }

    /**
     * Whole days from the first yyyy-MM-dd date to the second (2024-09-01 to 2024-09-04 gives 3).
     */
    public static int getDateDiff(String fromDate, String toDate) {
        // Negative when toDate is earlier. Text that is not yyyy-MM-dd throws
        // IllegalArgumentException instead of giving a number.
        return Days.daysBetween(LocalDate.parse(fromDate), LocalDate.parse(toDate)).getDays();
    }

    /**
     * The day titles of the course and attendance pagers, e.g. "04 Sep (Wed)".
     */
    public static DateTimeFormatter getCourseDateFormatter() {
        // "MMM" and "EEE" take their names from the default locale at print time, so titles follow
        // the language chosen in SystemHelper.setLanguage.
        return DateTimeFormat.forPattern("dd MMM (EEE)");
    }
}
