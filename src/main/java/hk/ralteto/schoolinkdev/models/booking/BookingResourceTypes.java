package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A kind of bookable resource, parsed with Gson from the resource types call; the picker shows
 * toString().
 */
public class BookingResourceTypes {
    /**
     * Gson fills these by name. The three name fields feed getName.
     */
    public int resourceTypeID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    /**
     * Shown under the form, or null.
     */
    public String remarks;

    /**
     * 1 makes the remarks row required.
     */
    public int remarksField;

    /**
     * 1 adds the destination row.
     */
    public int destinationField;

    /**
     * "recurring" (weekdays), "cycleDay", "consecutive", or anything else for single bookings.
     */
    public String repeatMode;

    /**
     * "both", "byTime" or "byPeriod".
     */
    public String scheduleType;

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * Only exactly 1 adds the row. 0, any other number, or a missing key (read as 0) leave it out.
     */
    public boolean hasDestinationField() {
        return destinationField == 1;
    }

    /**
     * This is the picker label, so it follows whichever name getName picks.
     */
    @Override
    public String toString() {
        return getName();
    }
}
