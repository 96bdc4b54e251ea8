package hk.ralteto.schoolinkdev.models.booking;

import java.util.List;

/**
 * The current booking semester, parsed with Gson: bookings end at endDate and cycle-day repeats
 * choose from cycleDays.
 */
public class BookingSemesters {
    /**
     * yyyy-MM-dd.
     */
    public String endDate;
    /**
     * Null when the reply has no cycleDays, because this field has no initial value.
     */
    public List<BookingCycleDay> cycleDays;

    public static class BookingCycleDay {
        /**
         * The row tag and the value sent in cycleDays.
         */
        public String cycleDayKey;
        /**
         * Only a label; cycleDayKey identifies the day.
         */
        public String cycleDayName;
    }
}
