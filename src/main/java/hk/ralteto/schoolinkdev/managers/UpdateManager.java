/*
 * Checks whether a newer app version exists and prompts the user to open a page where it can be
 * installed. checkForUpdates asks the API's /api/checkUpdates endpoint for the latest version and
 * compares it with the installed one. If the server's version is newer, it either offers the
 * direct download link or, when a Google Play URL is given and Google Play is installed, scrapes
 * that store page through checkGooglePlayVersion. In that case it prompts only if the store's
 * version is newer too. All dialogs and intents go through the activity passed to the constructor.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class UpdateManager {
    /**
     * Host activity used to read the installed version, show dialogs and start view intents.
     */
    private BaseActionBarActivity activity;

    public UpdateManager(BaseActionBarActivity activity) {
        this.activity = activity;

    }

    public void checkGooglePlayVersion(final String url) {
        APIHttpClient.getExternalString(url, new APIHttpClient.FutureCallback<String>() {
            @Override
            public void onGetData(int httpCode, String html) {
                // The version text sits between this marker and the next closing div, so
                // itemprop="softwareVersion"> 1.2.3 </div> yields "1.2.3" after trim.
                String value = "itemprop=\"softwareVersion\">";
                int start = html.indexOf(value),
                        end = html.indexOf("</div>", start);
                // When the marker is missing, start is -1 and indexOf searches from the beginning;
                // this check on start stops a stray closing div from being used.
                if (start != -1 && end != -1 && start < end) {
                    String result = html.substring(start + value.length(), end);
                    String versionName = result.trim();
                    // The prompt appears only when compareVersions ranks the store's version above
                    // the installed version name; fetch failures below are ignored silently.
                    if (SystemHelper.compareVersions(versionName, SystemHelper.getAppVersionName(activity)) > 0) {
                        showGooglePlayUpdateDialog(url);
                    }
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {

            }
        });
    }

    public void checkForUpdates() {

        APIHttpClient.getJsonObject("/api/checkUpdates", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject result) {
                // The response is expected to hold a data object with Version, GooglePlayURL and
                // downloadLink strings.
                JsonObject data = result.get("data").getAsJsonObject();

                if (SystemHelper.compareVersions(data.get("Version").getAsString(), SystemHelper.getAppVersionName(activity)) > 0) {
                    String googlePlayUrl = data.get("GooglePlayURL").getAsString();
                    // The two conditions are complements, so exactly one path runs. An empty Play
                    // URL or a missing Play app sends the user to the direct download link.
                    // Otherwise the Play page is checked first, so the Play prompt appears only
                    // once the store page itself lists a newer version.
                    if (googlePlayUrl.isEmpty() || !SystemHelper.isGooglePlayInstalled(activity)) {
                        showDownloadUpdateDialog(data.get("downloadLink").getAsString());
                    } else if (!googlePlayUrl.isEmpty() && SystemHelper.isGooglePlayInstalled(activity)) {
                        checkGooglePlayVersion(googlePlayUrl);
                    }
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Hands UIHelpers.showConfirmDialog a Runnable that opens the store URL with an ACTION_VIEW
     * intent.
     */
    public void showGooglePlayUpdateDialog(final String url) {
        UIHelpers.showConfirmDialog(activity, R.string.update_title, R.string.update_message_google, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Same prompt flow as showGooglePlayUpdateDialog, but the URL is the server's direct download
     * link, opened by whatever app handles ACTION_VIEW for it.
     */
    public void showDownloadUpdateDialog(final String url) {
        UIHelpers.showConfirmDialog(activity, R.string.update_title, R.string.update_message_google, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                activity.startActivity(intent);
            }
        });
    }
}
