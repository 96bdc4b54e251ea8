package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file (the default shared preferences file, so a settings screen built
 * on the preference framework reads and writes the same keys). Keys used across the app:
 * customerID, language, firstTimeLogin, notificationSound, notificationVibration,
 * notificationPopup, messagePassword, plus SystemHelper's own keys.
 */
public class PreferenceHelper {

    public static SharedPreferences getSharedPreferences(Context context) {
        // "<package>_preferences" is the file name of the framework's default shared preferences,
        // so both read and write the same keys. MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
