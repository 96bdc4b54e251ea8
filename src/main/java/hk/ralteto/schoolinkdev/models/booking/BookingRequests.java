package hk.ralteto.schoolinkdev.models.booking;

import android.app.Activity;

import hk.ralteto.schoolinkdev.R;

import java.util.ArrayList;

/**
 * Choices for how a booking's time is given. The constants are the values sent.
 */
public class BookingRequests {
    public static final int TIME_TYPE_PERIODS = 1;
    public static final int TIME_TYPE_TIMES = 2;

    /**
     * The choices of how a booking's time is given: by school periods (1) or by clock times (2),
     * the values sent as timeType.
     */
    public static ArrayList<NumberOption> timeTypes(Activity activity) {
        // Built fresh on each call from the activity's strings, so the titles follow its current
        // language.
        ArrayList<NumberOption> options = new ArrayList<>();
        options.add(new NumberOption(activity.getString(R.string.booking_time_type_periods), TIME_TYPE_PERIODS));
        options.add(new NumberOption(activity.getString(R.string.booking_time_type_times), TIME_TYPE_TIMES));
        return options;
    }
}
