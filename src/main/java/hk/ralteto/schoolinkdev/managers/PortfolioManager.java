/*
 * Wraps the server's portfolio and SLP endpoints as static, asynchronous calls that report back
 * through AppManager callbacks. Calls under "/api" go through APIHttpClient, mostly as POSTs with
 * form-encoded parameters, while calls under "/rest" go through RestClient as GET or DELETE with a
 * caller-built route suffix. Each method passes an anonymous FutureCallback that reads the
 * response envelope's boolean "success" field, unwraps its "data" payload and forwards the result.
 * The class keeps no state, so the methods can be called in any order, but each one reports
 * failure in its own way.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PortfolioManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The params body is built by the caller and sent as is. The whole response, including its
     * "success" flag, is passed to onResult without being checked, so the caller must inspect the
     * envelope itself.
     */
    public static void createActivity(RequestBody params, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/createPortfolioActivity", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                callback.onResult(response);
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * Works like createActivity against the update endpoint: the raw envelope goes to onResult and
     * only transport exceptions go to onError.
     */
    public static void updatePortfolioActivity(RequestBody params, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/updatePortfolioActivity", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                callback.onResult(response);
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * The route is appended directly after "/rest/SLPActivities", so it must carry its own
     * separator; for example "/42" produces "/rest/SLPActivities/42". As with the create and
     * update calls, the response is forwarded unchecked.
     */
    public static void deleteSlpActivity(String route, final AppManager.GetJsonCallback callback) {
        RestClient.delete("/rest/SLPActivities" + route, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject data) {
                callback.onResult(data);
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * Both ints are sent as form strings under "userID" and "year"; for example, userId 15 and
     * year 2 become "15" and "2".
     */
    public static void getUserPortfolioActivities(int userId, int year, final AppManager.GetJsonCallback callback) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("userID", userId + "");
        params.add("year", year + "");
        APIHttpClient.post("/api/getPortfolioActivities", params.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                // Only the "data" element reaches onResult. When the server reports failure, the
                // whole envelope is turned into the exception message so the caller can still see
                // the server's answer.
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data");
                    callback.onResult(data);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * The route is appended after "/rest/SLPCategoryMap" the same way as in deleteSlpActivity.
     */
    public static void getSlpCategoryMap(String route, final AppManager.GetJsonCallback callback) {
        RestClient.get("/rest/SLPCategoryMap" + route, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    // REST responses nest the payload one level deeper than the "/api" ones, so
                    // the list is read from data.sLPCategoryMap rather than from data itself.
                    JsonElement data = response.get("data").getAsJsonObject().get("sLPCategoryMap");
                    callback.onResult(data);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    public static void getSlpCategories(final AppManager.GetJsonCallback callback) {
        RestClient.get("/rest/SLPCategories", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data").getAsJsonObject().get("sLPCategories");
                    callback.onResult(data);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            // Unlike most methods here, this one forwards the exception without printing a stack
            // trace.
            @Override
            public void onException(int httpCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * The section id is the only parameter and is sent as the form field "sectionID".
     */
    public static void getApprovalTeachers(int sectionID, final AppManager.GetJsonCallback callback) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("sectionID", sectionID + "");

        APIHttpClient.post("/api/getPortfolioApprovalTeachers", params.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data");
                    callback.onResult(data);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * Unlike the JSON getters, this one hands nothing back to the caller. Instead, the pages array
     * is stored through PortfolioPages and the caller only learns whether that worked.
     */
    public static void getPortfolioPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioPages", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject data) {
                if (data.get("success").getAsBoolean()) {
                    // The pages are handled before onSuccess fires, so code run from the callback
                    // can read the updated PortfolioPages state. Calling onSuccess first would let
                    // listeners see the old pages.
                    PortfolioPages.handleMultiplePages(data.get("data").getAsJsonArray());
                    callback.onSuccess();
                } else {
                    // A response whose "success" is false and a transport exception both end in
                    // the same onFailure call, so the caller cannot tell them apart.
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    public static void getRecordCount(int userID, final AppManager.GetJsonCallback callback) {
        // The form body is built inline with a single "userID" field. The count arrives as the raw
        // "data" element, and its shape is left to the caller.
        APIHttpClient.post("/api/getPortfolioRecordCount", new FormBody.Builder().add("userID", userID + "").build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data");
                    callback.onResult(data);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    public static void getPortfolioTemplates(int userID, final AppManager.GetJsonCallback callback) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("userID", userID + "");

        APIHttpClient.post("/api/getPortfolioTemplates", params.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data");
                    callback.onResult(data);
                } else {
                    // Server-side failure is reported as onError(null), not with an exception
                    // carrying the response, so callers of this method must accept a null
                    // exception.
                    callback.onError(null);
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * Reads the list from data.sLPRoles, in the same nested layout as the other "/rest" getters.
     */
    public static void getSlpRoles(final AppManager.GetJsonCallback callback) {
        RestClient.get("/rest/SLPRoles", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data").getAsJsonObject().get("sLPRoles");
                    callback.onResult(data);
                } else {
                    // Here a server-side failure is reported as onResult(null) instead of onError.
                    // A null result therefore means the server refused, while onError means the
                    // request itself failed.
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Reads the list from data.sLPSections. Server-side failure carries the full envelope in the
     * exception message, as in getSlpCategories.
     */
    public static void getSlpSections(final AppManager.GetJsonCallback callback) {
        RestClient.get("/rest/SLPSections", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data").getAsJsonObject().get("sLPSections");
                    callback.onResult(data);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Integer.toString gives the same form value as the string concatenation used in the other
     * methods.
     */
    public static void getPortfolioYears(int userID, final AppManager.GetJsonCallback callback) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getPortfolioYears", params.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int httpCode, JsonObject response) {
                // This is the only method that checks the HTTP status and that the parsed body is
                // non-null before reading "success". A status other than 200, a missing body, or
                // "success" being false all collapse into onResult(null), so a null result covers
                // every kind of unsuccessful answer.
                if (httpCode == HttpURLConnection.HTTP_OK && response != null) {
                    if (response.get("success").getAsBoolean()) {
                        // The years payload is written to the app log before being forwarded, and
                        // the same "data" element is passed on unchanged.
                        Slog.log(response.get("data").toString());
                        callback.onResult(response.get("data"));
                    } else {
                        callback.onResult(null);
                    }
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int httpCode, Exception e) {
                // Only transport exceptions reach onError here, and no stack trace is printed for
                // them.
                callback.onError(e);
            }
        });
    }

}
