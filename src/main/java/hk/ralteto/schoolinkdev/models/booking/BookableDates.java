package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.util.ArrayList;

/**
 * One requested date with the resources still free on it, parsed with Gson from the bookable
 * resources call.
 */
public class BookableDates {
    /**
     * yyyy-MM-dd; also the key of the date in the submitted selection.
     */
    public String calendarDate;
    public boolean bookedBefore;
    public String bookedPerson;
    /**
     * Initialised so a reply that omits availableResources leaves an empty list. An explicit null
     * in the reply still sets null.
     */
    public ArrayList<BookingResources> availableResources = new ArrayList<>();

    /**
     * For example "2024-09-02" gives "2 Sep 2024 (Mon)".
     */
    public String calendarDateDisplay() {
        return DateTimeHelper.convertToFormat(calendarDate, "yyyy-MM-dd", "d MMM yyyy (EEE)");
    }
}
