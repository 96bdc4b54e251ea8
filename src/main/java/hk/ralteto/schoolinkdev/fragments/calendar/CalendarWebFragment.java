/*
 * Loads the calendar page whose URL comes from the app config into the inherited web view. The
 * placeholder user ID is replaced with the default user's ID. For calendar-view URLs, the language
 * segment is set from the device locale. The URL is then passed through UIHelpers.getHTML and
 * loaded against the API base URL.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

public class CalendarWebFragment extends BaseWebFragment {

    public CalendarWebFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.calendar_title);

        AppUser user = AppUser.getDefaultUser();

        String url = application.getConfig().calendarContent;

        // Only the literal "userID=0" is replaced; for example, user ID 42 turns it into
        // "userID=42".
        if (url.contains("userID=0")) {
            url = url.replace("userID=0", "userID=" + user.userID);
        }

        // The language segment is rewritten only for URLs containing "/calendar/view".
        if (url.contains("/calendar/view")) {
            Locale current = Locale.getDefault();
            String lang = "/";
            // Chinese locales other than TW and CN drop the language segment, turning "/zh_tw/"
            // into "/".
            if (current.getLanguage().contains("zh")) {
                if (current.getCountry().equals("TW")) {
                    lang = "/zh_tw/";
                } else if (current.getCountry().equals("CN")) {
                    lang = "/zh_cn/";
                }
            } else {
                // Any non-Chinese language uses English.
                lang = "/en/";
            }

            // Every "/en/", "/zh_tw/" or "/zh_cn/" segment becomes lang; for example, under zh-TW
            // "/en/calendar/view" becomes "/zh_tw/calendar/view".
            url = url.replaceAll("/(en|zh_tw|zh_cn)/", lang);
            Slog.log(url);
        }

        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTML(url), "text/html", "UTF-8", "");
    }
}
