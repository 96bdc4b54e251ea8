/*
 * Builds a locale-aware OAuth base URL from the app manifest's OAUTH_DOMAIN meta-data and uses it
 * to get a client-credentials access token over OkHttp. requestAccessToken derives Basic
 * credentials from the API domain and posts to the base URL plus /oauth/token. It hands the token
 * to the listener through notifyListener, or null on a non-200 status or an exception, so the
 * listener always runs on the activity's UI thread.
 */
package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OAuthManager {

    /**
     * Callback for requestAccessToken; the token is null when the call failed or returned a status
     * other than 200.
     */
    public interface OAuthListener {
        void onTokenReceived(String token);
    }

    /**
     * requestAccessToken uses this form, so the /oauth/token path comes after the language
     * segment.
     */
    public static String getOAuthUrl(Context context) {
        return buildOAuthUrl(context, true);
    }

    public static String buildOAuthUrl(Context context, boolean withLanguage) {
        try {
            // Reads the application meta-data; when the manifest has none, the method returns
            // null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if(bundle == null) return null;
            String url = "https://" + bundle.getString("OAUTH_DOMAIN");
            if(withLanguage) {
                if(Locale.getDefault().getLanguage().contains("zh")) {
                    if(Locale.getDefault().getCountry().equals("TW"))
                        url += "/zh_tw";
                    else if(Locale.getDefault().getCountry().equals("CN"))
                        url += "/zh_cn";
                } else {
                    url += "/en";
                }
            }
            return url;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callbacks from the enqueued call run off the UI thread, so the listener is posted to the
     * activity's UI thread before it can touch views.
     */
    private static void notifyListener(Activity activity, final OAuthListener listener, final String token) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onTokenReceived(token);
            }
        });
    }

    public static void requestAccessToken(final Activity activity, final OAuthListener listener) {
        String domain = APIHelper.getApiDomain(activity);
        OkHttpClient client = APIHttpClient.getInstance().getHttpClient();

        // Basic auth header whose user name is the API domain and whose password is the SHA-1 hex
        // of that same domain, as computed by APIHelper.
        String credential = Credentials.basic(domain, APIHelper.sha1Hex(domain));

        FormBody.Builder params = new FormBody.Builder();
        params.add("grant_type", "client_credentials");

        Request request = new Request.Builder()
                .url(getOAuthUrl(activity) + "/oauth/token")
                .addHeader("Authorization", credential)
                .post(params.build())
                .build();
        // enqueue makes the request asynchronous: this method returns at once, and the result
        // arrives later through the listener.
        client.newCall(request).enqueue(APIHttpClient.okStringCallback(new APIHttpClient.FutureCallback<String>() {
            @Override
            public void onGetData(int httpCode, String data) {
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    JsonObject response = APIHttpClient.parseForJsonObject(data);
                    // A 200 body is expected to be a JSON object carrying access_token as a
                    // string.
                    String authToken = response.get("access_token").getAsString();
                    notifyListener(activity, listener, authToken);
                } else {
                    notifyListener(activity, listener, null);
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                // Network or callback failures are reported the same way as a non-200 status, with
                // a null token.
                notifyListener(activity, listener, null);
            }
        }));
    }
}
