package hk.ralteto.schoolinkdev.models.booking;

/**
 * A day of the booking timetable, parsed with Gson; the new-request form keeps the list but reads
 * no field of it.
 */
public class BookingTimetableDays {
}
