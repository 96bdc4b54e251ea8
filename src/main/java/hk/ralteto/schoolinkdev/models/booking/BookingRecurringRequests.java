package hk.ralteto.schoolinkdev.models.booking;

import android.app.Activity;

import hk.ralteto.schoolinkdev.R;

import java.util.ArrayList;

/**
 * Choices for how far a recurring booking repeats. The constants are the values sent; the titles
 * only label them.
 */
public class BookingRecurringRequests {
    /**
     * These strings are sent as they are, so changing them changes the request.
     */
    public static final String UNTIL_SEMESTER_END = "semesterEnd";
    public static final String UNTIL_SPECIFIC_DATE = "specificDate";

    /**
     * How long a recurring booking repeats: to the end of the semester, or to a date the user
     * picks ("specificDate" adds the end-date row). The value is sent as repeatUntil.
     */
    public static ArrayList<StringOption> untilTypes(Activity activity) {
        // The list order is the picker order, with the semester end first.
        ArrayList<StringOption> options = new ArrayList<>();
        options.add(new StringOption(activity.getString(R.string.booking_until_semester_end), UNTIL_SEMESTER_END));
        options.add(new StringOption(activity.getString(R.string.booking_until_specific_date), UNTIL_SPECIFIC_DATE));
        return options;
    }
}
