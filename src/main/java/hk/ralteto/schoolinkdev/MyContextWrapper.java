/*
 * Wraps a Context so that its resources use the app's saved language. attachLanguage picks a
 * default language from the system locale, stores it on first launch, then reads the stored choice
 * and applies it through SystemHelper.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);

    }

    public static ContextWrapper attachLanguage(Context base) {

        String language = Locale.getDefault().getLanguage();

        Slog.log("System Language: " + language);

        String defaultLanguage = "en";
        // This uses contains, not equals, so any language code holding "en" counts as English;
        // every other language defaults to zh_TW.
        if (!language.contains("en")) {
            defaultLanguage = "zh_TW";
        }

        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(base);
        // An empty string marks an unset preference, so an empty stored value is also replaced
        // with the default.
        if (prefs.getString("language", "").isEmpty()) { // first launch
            prefs.edit().putString("language", defaultLanguage).apply();
        }
        String loc = prefs.getString("language", defaultLanguage);
        return new MyContextWrapper(SystemHelper.setLanguage(base, loc));
    }
}
