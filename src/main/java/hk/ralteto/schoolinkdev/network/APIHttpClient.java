/*
 * Sends HTTP requests to the app's API through a lazily created shared OkHttp client and returns
 * results through FutureCallback. loadConfig fills the static base URL, user name and key, and
 * every request builder reads them, so it must run before any request is built. Each request
 * method joins a path to baseUrl, adds the key and version headers, and enqueues the call with a
 * callback that turns the response into a String, JsonObject or JsonArray, or reports onException
 * with a code. These callbacks run on OkHttp's dispatcher threads, not on the caller's thread.
 */
package hk.ralteto.schoolinkdev.network;

import android.content.Context;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIHttpClient
{
    /**
     * Protected so RestClient enqueues on its own instance's client. shutdown sets it to null.
     */
    protected OkHttpClient httpClient;
    /**
     * Created by getInstance on first use and cleared by shutdown. The next getInstance then
     * builds a fresh client.
     */
    private static APIHttpClient instance;
    /**
     * These three fields are static, so APIHttpClient and RestClient instances share them. Only
     * loadConfig writes them.
     */
    private static String schoolLinkKey;
    private static String baseUrl;
    private static String userName;

    public String getSchoolLinkKey()
    {
        return schoolLinkKey;
    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * Static, so RestClient's method of the same name hides it rather than overriding it. Every
     * static method declared here uses these headers, including when it is called through
     * RestClient.
     */
    protected static Request.Builder newRequestBuilder(String url)
    {
        return new Request.Builder()
                .url(url)
                .addHeader("SelnoNorKey", getInstance().getSchoolLinkKey())
                .addHeader("ApiVersion", "2.1");
    }

    public APIHttpClient()
    {
        // Each instance builds its own OkHttpClient, so the APIHttpClient and RestClient
        // singletons keep separate dispatchers and connection pools.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Delivers the raw response body as a string, with no JSON parsing.
     */
    public static void getString(String spath ,final FutureCallback<String> futureCallback)
    {
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).build();
        getInstance().httpClient.newCall(request).enqueue(okStringCallback(futureCallback));
    }

    /**
     * The URL is used exactly as given, with nothing prefixed, but the key header is still added.
     */
    @Keep
    public static void getExternalString(String fullUrl ,final FutureCallback<String> futureCallback)
    {
        Request request = newRequestBuilder(fullUrl).build();
        getInstance().httpClient.newCall(request).enqueue(okStringCallback(futureCallback));
    }


    public static OkHttpClient getHttpClient()
    {
        return getInstance().httpClient;
    }

    public static APIHttpClient getInstance()
    {
        if(instance == null)
        {
            instance = new APIHttpClient();
        }
        return instance;
    }

    /**
     * The lenient reader also accepts input strict JSON would reject, such as unquoted names. The
     * cast throws ClassCastException when the top level is not an array, for example for "{}".
     * okJsonArrayCallback catches that exception.
     */
    public static JsonArray parseForJsonArray(String s)
    {
        JsonParser jsonParser = new JsonParser();
        JsonReader jsonReader = new JsonReader(new StringReader(s));
        jsonReader.setLenient(true);
        return (JsonArray)jsonParser.parse(jsonReader);
    }

    public static JsonObject parseForJsonObject(String s)
    {
        JsonParser jsonParser = new JsonParser();
        JsonReader jsonReader = new JsonReader(new StringReader(s));
        jsonReader.setLenient(true);
        return (JsonObject)jsonParser.parse(jsonReader);
    }

    /**
     * Each map entry becomes one form field, in the order the map iterates its keys.
     */
    public static void post(String spath, Map<String, String> params , final FutureCallback<JsonObject> futureCallback)
    {
        FormBody.Builder builder = new FormBody.Builder();
        for(String key: params.keySet()){
            builder.add(key, params.get(key));
        }
        RequestBody body = builder.build();
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).post(body).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(futureCallback));
    }

    /**
     * Transport failures are reported with code 0 here, while the JSON callbacks use -1. A caller
     * can tell either apart from a real HTTP status.
     */
    public static Callback okStringCallback(final FutureCallback<String> futureCallback) {
        return new Callback()
        {
            @Override
            public void onFailure(Call call, IOException exception) {
                futureCallback.onException(0, exception);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Slog.log("Response From: " + response.request().url().toString());
                    futureCallback.onGetData(response.code(), response.body().string());
                } else {
                    // The error is reported first. The body is then read to the end so that the
                    // response is released.
                    futureCallback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    /**
     * A top-level array or primitive in the body fails the cast in parseForJsonObject. That
     * failure reaches onException with the HTTP status code.
     */
    public static Callback okJsonObjectCallback(final FutureCallback<JsonObject> futureCallback) {
        return new Callback()
        {
            @Override
            public void onFailure(Call call, IOException exception) {
                futureCallback.onException(-1, exception);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Slog.log("Response From: " + response.request().url().toString());
                        JsonObject responseObject = parseForJsonObject(response.body().string());
                        futureCallback.onGetData(response.code(), responseObject);
                    }
                    catch (ClassCastException cexp)
                    {
                        cexp.printStackTrace();
                        futureCallback.onException(response.code(), cexp);
                    }
                } else {
                    // For a 404 response with the message "Not Found", the exception text is "404
                    // Not Found". The string and array callbacks pass only "Not Found".
                    futureCallback.onException(response.code(), new Exception(response.code() + " " + response.message()));
                    response.body().string();
                }
            }
        };
    }

    /**
     * Works like okJsonObjectCallback, but it expects a top-level JSON array.
     */
    public static Callback okJsonArrayCallback(final FutureCallback<JsonArray> futureCallback) {
        return new Callback()
        {
            @Override
            public void onFailure(Call call, IOException exception) {
                futureCallback.onException(-1, exception);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Slog.log("Response From: " + response.request().url().toString());
                        JsonArray responseArray = parseForJsonArray(response.body().string());
                        futureCallback.onGetData(response.code(), responseArray);
                    }
                    catch (ClassCastException cexp)
                    {
                        cexp.printStackTrace();
                        futureCallback.onException(response.code(), cexp);
                    }
                } else {
                    futureCallback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    public static void getJsonObject(String spath , final FutureCallback<JsonObject> futureCallback)
    {
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(futureCallback));
    }

    public static void post(String spath, RequestBody body , final FutureCallback<JsonObject> futureCallback)
    {
        // The caller supplies the body, so any content type can be sent. The response is still
        // parsed as a JSON object.
        Request request = newRequestBuilder(getAbsoluteUrl(spath)).post(body).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(futureCallback));
    }

    /**
     * This is plain string concatenation with no separator added, so either the base or the path
     * must carry the slash. If loadConfig has not run, baseUrl is null and the result starts with
     * "null".
     */
    public static String getAbsoluteUrl(String relativeUrl) {
        return getInstance().baseUrl + relativeUrl;
    }

    /**
     * cancelAll stops both queued and running calls. Those calls then reach onFailure in their
     * callbacks. The static configuration fields are kept, so a later getInstance builds a new
     * client that needs no new loadConfig.
     */
    public void shutdown()
    {
        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
            httpClient = null;
        }
        instance = null;
    }

    @Keep
    public interface APIHttpResponseHandler
    {
        /**
         * httpCode is the HTTP status when a response arrived. Otherwise it is 0 or -1, depending
         * on which callback reported the error.
         */
        void onException(int httpCode, Exception exception);
    }

    @Keep
    public interface FutureCallback<T> extends APIHttpResponseHandler
    {
        void onGetData(int httpCode, T t);
    }

    //JSON Convert To Class
    public static <T> T parseObject(JsonObject jsonObject, Class<T> cls) {
        // A new Gson instance is built on every call.
        return new GsonBuilder().create().fromJson(jsonObject, cls);
    }

    public void loadConfig(Context context)
    {
        // The user name is the API domain itself. The key is computed from the same domain,
        // fetched a second time, reversed (for example "abc" becomes "cba") and then hashed.
        userName = APIHelper.getApiDomain(context);
        baseUrl = APIHelper.getApiBaseUrl(context);
        // The key is derived from the reversed API domain
        schoolLinkKey = APIHelper.md5Hex(new StringBuilder(APIHelper.getApiDomain(context)).reverse().toString());
    }
}
