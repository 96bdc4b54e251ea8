package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

/**
 * Server calls of the native booking screens. Like AppManager's load calls, a GetJsonCallback gets
 * the response's "data" when success is true, null when it is false, and onError on an HTTP or
 * network failure. Callbacks run on OkHttp threads.
 */
public class BookingManager {

    /**
     * Stores the pages only when success is true. Otherwise onSuccess still follows, with nothing
     * stored; a missing or malformed field ends in onFailure.
     */
    public static void getBookingPages(final AppManager.CompletionCallback listener) {
        APIHttpClient.getJsonObject("/api/getBookingPages", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                try {
                    // A response without "success" throws here and lands in onFailure.
                    if (response.get("success").getAsBoolean()) {
                        final JsonArray data = response.get("data").getAsJsonArray();
                        BookingPages.handleMultiplePages(data);
                    }
                    // Also reached when success is false, so onSuccess does not mean pages were
                    // stored.
                    listener.onSuccess();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                listener.onFailure();
            }
        });
    }

    /**
     * Requests waiting for the user's approval; only the count is shown.
     */
    public static void getPendingBookings(final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        // Always the default user's ID, unlike the calls that take userID as a parameter.
        builder.add("userID", Integer.toString(AppUser.getDefaultUser().userID));
        APIHttpClient.post("/api/getPendingBookings", builder.build(), AppManager.dataCallback(listener));
    }

    public static void getBookingSemester(final AppManager.GetJsonCallback listener) {
        APIHttpClient.getJsonObject("/api/getBookingSemester", AppManager.dataCallback(listener));
    }

    public static void getBookingTimetableDays(final AppManager.GetJsonCallback listener) {
        APIHttpClient.getJsonObject("/api/getBookingTimetableDays", AppManager.dataCallback(listener));
    }

    public static void getBookableResourceTypes(int userID, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getBookableResourceTypes", builder.build(), AppManager.dataCallback(listener));
    }

    public static void getBookingResources(int resourceTypeID, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("resourceTypeID", Integer.toString(resourceTypeID));
        APIHttpClient.post("/api/getBookingResources", builder.build(), AppManager.dataCallback(listener));
    }

    /**
     * The caller's form: calendarDate, and resourceTypeID / resourceID when chosen.
     */
    public static void getBookingPeriods(FormBody params, final AppManager.GetJsonCallback listener) {
        APIHttpClient.post("/api/getBookingPeriods", params, AppManager.dataCallback(listener));
    }

    /**
     * The dates of the request (a BookingRequestForm as JSON) with the resources free on each.
     */
    public static void getBookableResources(String bookingRequestForm, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(AppUser.getDefaultUser().userID));
        builder.add("bookingRequestForm", bookingRequestForm);
        APIHttpClient.post("/api/getBookableResources", builder.build(), AppManager.dataCallback(listener));
    }

    /**
     * Saves the request with the resource picked for each date ({"date":{"resourceID":n},…}). The
     * whole response goes to the listener, which reads success and data.resultCode.
     */
    public static void saveBookingRequests(String bookingRequestForm, String selectedResources, final AppManager.GetJsonCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(AppUser.getDefaultUser().userID));
        builder.add("bookingRequestForm", bookingRequestForm);
        builder.add("selectedResources", selectedResources);
        // Uses a raw callback instead of dataCallback so the listener still gets the response when
        // success is false and can read data.resultCode.
        APIHttpClient.post("/api/saveBookingRequests", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                // Neither statusCode nor success is checked here; the listener must check both.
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
