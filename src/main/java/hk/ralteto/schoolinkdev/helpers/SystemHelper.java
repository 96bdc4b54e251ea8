package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

/**
 * Device-level facts and the small values kept in preferences: the device id the server gave
 * (udid), the user tab last shown and the chat group on screen.
 */
public class SystemHelper {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String KEY_UDID = "udid";
    private static final String KEY_SELECTED_USER_ID = "selectedUserID";
    private static final String KEY_CURRENT_CHAT_GROUP_ID = "currentChatGroupID";

    /**
     * Compares dotted version names part by part as numbers: "5.10" is newer than "5.9", and a
     * missing part counts as 0. The result is negative, 0 or positive as in Comparable.
     */
    public static int compareVersions(String version1, String version2) {
        // A null version has no parts, so it compares equal to "0". "" splits to [""], which also
        // reads as 0.
        String[] parts1 = version1 == null ? new String[0] : version1.trim().split("\\.");
        String[] parts2 = version2 == null ? new String[0] : version2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // Example: "5.10" against "5.9.1" compares 5 = 5, then 10 > 9, so the result is 1
            // before the third part is read.
            int v1 = i < parts1.length ? versionPart(parts1[i]) : 0;
            int v2 = i < parts2.length ? versionPart(parts2[i]) : 0;
            if (v1 != v2) {
                // The result is only ever -1, 0 or 1.
                return v1 < v2 ? -1 : 1;
            }
        }
        return 0;
    }

    // The leading digits of a part ("3b" gives 3, "" gives 0).
    private static int versionPart(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // Trailing text is ignored, so "2-beta" counts as 2.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Empty rather than null, so callers can compare or show it without a null check.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns a context whose resources use the given language ("en", "zh_TW", "zh_CN"), and makes
     * it the default locale, which the web page URLs are built from.
     */
    public static Context setLanguage(Context context, String language) {
        // "zh_TW" gives Locale("zh", "TW"), while a value without "_" such as "en" gives a
        // language-only locale.
        String[] parts = language.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // The default locale also drives Joda's month and weekday names in DateTimeHelper.
        Locale.setDefault(locale);
        // A copy, so the incoming context's configuration is left as it is. Callers must use the
        // returned context to get the new language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static boolean isGooglePlayInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The push channel the server should use for this device: Firebase with Google Play,
     * otherwise the app's own MQTT connection.
     */
    public static String getPushChannel(Context context) {
        // These values are sent to the server as the device's push channel, so they must stay as
        // they are.
        return isGooglePlayInstalled(context) ? "android" : "android_mqtt";
    }

    public static String getDeviceType(Context context) {
        return getPushChannel(context);
    }

    /**
     * The Firebase token, or null without Google Play or before Firebase has one; the server is
     * then given the udid instead.
     */
    public static String getPushToken(Context context) {
        if (!isGooglePlayInstalled(context)) {
            // Without Google Play there is no Firebase token; the caller falls back to the udid.
            return null;
        }
        try {
            // A RuntimeException is caught here, for example when Firebase is not initialised, and
            // gives null like a missing token.
            return FirebaseInstanceId.getInstance().getToken();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getSelectedUserId(Context context) {
        // 0 when no user tab has been stored yet.
        return PreferenceHelper.getSharedPreferences(context).getInt(KEY_SELECTED_USER_ID, 0);
    }

    public static void setSelectedUserId(Context context, int userID) {
        // apply() updates the in-memory value at once and writes the file in the background.
        PreferenceHelper.getSharedPreferences(context).edit().putInt(KEY_SELECTED_USER_ID, userID).apply();
    }

    public static void setUdid(Context context, String udid) {
        PreferenceHelper.getSharedPreferences(context).edit().putString(KEY_UDID, udid).apply();
    }

    public static String getUdid(Context context) {
        // "" when none is stored; hasUdid and isDeviceRegistered rely on this default.
        return PreferenceHelper.getSharedPreferences(context).getString(KEY_UDID, "");
    }

    public static boolean hasUdid(Context context) {
        return !getUdid(context).isEmpty();
    }

    /**
     * The device counts as registered once the server has given it a udid.
     */
    public static boolean isDeviceRegistered(Context context) {
        return hasUdid(context);
    }

    /**
     * The chat group shown on screen, 0 for none; chat notifications are held back while it is set.
     */
    public static void setCurrentChatGroupID(Context context, int groupID) {
        PreferenceHelper.getSharedPreferences(context).edit().putInt(KEY_CURRENT_CHAT_GROUP_ID, groupID).apply();
    }

    public static int getCurrentChatGroupID(Context context) {
        // 0 means no chat group is on screen.
        return PreferenceHelper.getSharedPreferences(context).getInt(KEY_CURRENT_CHAT_GROUP_ID, 0);
    }
}
