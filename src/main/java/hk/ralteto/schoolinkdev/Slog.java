package hk.ralteto.schoolinkdev;

import android.util.Log;

/**
 * The app's debug log, written under the tag the notification code also uses.
 */
public class Slog {
    public static final String TAG = "SelnoNorLog";

    public static void log(String message) {
        // String.valueOf makes a null message log as the text null.
        Log.d(TAG, String.valueOf(message));
    }
}
