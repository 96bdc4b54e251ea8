package hk.ralteto.schoolinkdev.models.booking;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A bookable resource, parsed with Gson from the booking resources call; the picker shows
 * toString(). A resourceID of -1 stands for "any resource of the type".
 */
public class BookingResources {
    public int resourceID;
    public String resourceName;
    public String remarks;

    /**
     * The most days one consecutive booking may span.
     */
    public int maxBookingDays;

    /**
     * yyyy-MM-dd, or null when the resource can be booked from today.
     */
    public String firstBookableDate;

    /**
     * An explicit no-argument constructor that Gson uses to create instances.
     */
    public BookingResources() {
    }

    /**
     * The first day the resource can be booked; today when none is set or it cannot be read.
     */
    public Date getFirstBookableDate() {
        if (firstBookableDate != null && !firstBookableDate.isEmpty()) {
            try {
                // Locale.US keeps parsing independent of the device locale. A new formatter is
                // made on each call because SimpleDateFormat is not thread-safe.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(firstBookableDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // This is the current moment, not midnight. "2024-09-02" parses to 00:00, but the fallback
        // carries the time of day.
        return new Date();
    }

    @Override
    public String toString() {
        return resourceName;
    }
}
