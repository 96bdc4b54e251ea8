package hk.ralteto.schoolinkdev.helpers;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers only.
 */
public class DateHelper {

    /**
     * The weekday keys of a weekly recurring booking, Monday first. Each is shown as the day's
     * row and sent back in the request's weekDayTypes.
     */
    public static List<String> getWeekDayKeys() {
        // A new fixed-size list on each call: callers may reorder it but adding or removing throws
        // UnsupportedOperationException. The order is the row order, Monday first.
        return Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");
    }
}
