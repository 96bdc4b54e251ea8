package hk.ralteto.schoolinkdev.models.booking;

/**
 * A bookable school period, parsed with Gson from the booking periods call; the picker shows
 * toString().
 */
public class BookingPeriods {
    public int periodID;
    public String periodName;

    @Override
    public String toString() {
        // Returns periodName unchanged, so it is null when the reply lacks it.
        return periodName;
    }
}
