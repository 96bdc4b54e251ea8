/*
 * Client variant that sends the shared user name and key in REST-style username, password and
 * version headers. It keeps its own lazily created instance and OkHttp client. Its get, delete and
 * post hide the parent's static methods so they use this class's builder. Inherited methods such
 * as getJsonObject and getString still use the parent's headers, while the URL base comes from the
 * same static fields that loadConfig sets.
 */
package hk.ralteto.schoolinkdev.network;

import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;

public class RestClient extends APIHttpClient
{
    private static RestClient restInstance;

    /**
     * The values come from the statics shared with APIHttpClient, so loadConfig must have run on
     * either class first.
     */
    protected static Request.Builder newRequestBuilder(String url)
    {
        return new Request.Builder()
                .url(url)
                .addHeader("HTTP_X_REST_USERNAME", getRestInstance().getUserName())
                .addHeader("HTTP_X_REST_PASSWORD", getRestInstance().getSchoolLinkKey())
                .addHeader("HTTP_X_REST_VERSION", "2.1");
    }

    /**
     * This instance is separate from APIHttpClient's and is not cleared when the parent's instance
     * is shut down.
     */
    public static RestClient getRestInstance()
    {
        if(restInstance == null)
        {
            restInstance = new RestClient();
        }
        return restInstance;
    }

    public static void get(String spath , final FutureCallback<JsonObject> futureCallback)
    {
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).build();
        getRestInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(futureCallback));
    }

    /**
     * The DELETE is sent without a body. The response is parsed as a JSON object, the same way as
     * for get.
     */
    public static void delete(String spath , final FutureCallback<JsonObject> futureCallback)
    {
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).delete().build();
        getRestInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(futureCallback));
    }

    public static void post(String spath, RequestBody body , final FutureCallback<JsonObject> futureCallback)
    {
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).post(body).build();
        getRestInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(futureCallback));
    }
}
