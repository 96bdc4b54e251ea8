package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

/**
 * Server calls of the send-emergency form. The floor and location lists come as the response's
 * "data" (null when success is false); the insert passes the whole response on. Callbacks run on
 * OkHttp threads.
 */
public class EmergencyManager {

    /**
     * data: {floors: [...], situations: [...]}.
     */
    public static void getEmergencyFloorsSituations(int userID, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getEmergencyFloorsSituations", builder.build(), AppManager.dataCallback(listener));
    }

    /**
     * Lists the locations on one floor; floorID comes from the floors list.
     */
    public static void getEmergencyLocations(int floorID, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("floorID", Integer.toString(floorID));
        APIHttpClient.post("/api/getEmergencyLocations", builder.build(), AppManager.dataCallback(listener));
    }

    /**
     * The listener reads "data" of the whole response as the sent / not sent flag.
     */
    public static void insertEmergencyRecord(String userID, int locationID, int situationID, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        // Sent as the caller's string, unlike the int userID of the other calls.
        builder.add("userID", userID);
        builder.add("locationID", Integer.toString(locationID));
        builder.add("situationID", Integer.toString(situationID));
        // Uses a raw callback, so the listener gets the response even when success is false or the
        // status is not 200.
        APIHttpClient.post("/api/insertEmergencyRecord", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                listener.onResult(response);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                listener.onError(e);
            }
        });
    }
}
