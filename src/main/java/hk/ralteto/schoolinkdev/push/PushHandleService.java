/*
 * Handles each queued push work item by turning its extras into JSON and routing it to one
 * PushNotificationHelper handler, chosen by which key the extras contain. Every item first fetches
 * the app tracker, loads the API config and initializes ActiveAndroid, and stops there when no
 * default user exists. The helpers are rebuilt for each item with true as the third argument,
 * where the MQTT services pass false.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.SelnoNorApplication;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushDataHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class PushHandleService extends  BaseNotificationService  {


    @Override
    public void onCreate() {
        super.onCreate();
        Slog.log("PushHandleService started.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Slog.log("PushHandleService ended.");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Slog.log("PushHandleService:onHandleIntent");

        ((SelnoNorApplication) this.getApplication()).getTracker();
        APIHttpClient.getInstance().loadConfig(this);
        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));
        // With no default user the item is dropped before any helper or notification is created.
        if ( AppUser.getDefaultUser() == null ) return;

        notificationHelper = getNotificationHelper(this);
        pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, true);

        Bundle extras = intent.getExtras();
        Slog.log(extras.toString());
        JsonObject jsonObject = PushDataHelper.createJsonFromBundle(extras);
        // An empty JSON object ends the item without calling any handler.
        if (jsonObject.keySet().size() > 0) {

            // Keys are tested on the raw extras in this order and the first match wins; emergency,
            // portfolio and isWebView are handled only on this path, not by NotificationService.
            if (extras.containsKey("leaveApplicationID")) {
                pushNotificationHelper.handleLeaveApplication(jsonObject);
            } else if (extras.containsKey("messageID")) {
                pushNotificationHelper.handleMessage(jsonObject);
            } else if (extras.containsKey("booking")) {
                pushNotificationHelper.handleBooking(jsonObject);
            } else if (extras.containsKey("schedule")) {
                pushNotificationHelper.handleSchedule(jsonObject);
            } else if (extras.containsKey("emergency")) {
                pushNotificationHelper.handleEmergency(jsonObject);
            } else if (extras.containsKey("chat")) {
                pushNotificationHelper.handleChat(jsonObject);
            } else if (extras.containsKey("contactRecordID")) {
                pushNotificationHelper.handleContactRecord(jsonObject);
            } else if (extras.containsKey("leaveReactUrl")) {
                pushNotificationHelper.handleLeaveReact(jsonObject);
            } else if (extras.containsKey("portfolio")) {
                pushNotificationHelper.handlePortfolio(jsonObject);
            } else if (extras.containsKey("isWebView")) {
                pushNotificationHelper.handleWebView(jsonObject);
            }
        }
    }
}
