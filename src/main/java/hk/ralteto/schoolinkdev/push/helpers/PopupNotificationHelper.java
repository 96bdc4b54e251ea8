/*
 * Extends NotificationHelper: each override posts the same notification through the parent, then
 * may start an activity directly. Emergency and schedule pushes always open their activity;
 * message pushes open one per pushed user only when the "notificationPopup" preference is true,
 * which defaults to false. Chat, emergency and teacher-leave payloads are first passed to
 * Slog.log; the other kinds behave as in the parent.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.PopupActivity;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.util.List;

public class PopupNotificationHelper extends NotificationHelper {

    /**
     * Read once in the constructor; each message push reads notificationPopup from it again, so a
     * changed setting applies to the next push.
     */
    protected SharedPreferences preferences;

    public PopupNotificationHelper(Context context) {
        super(context);
        preferences = PreferenceHelper.getSharedPreferences(context);
    }

    @Override
    public void showChatNotification(JsonObject notificationData){
        Slog.log(notificationData.toString());
        super.showChatNotification(notificationData);
    }


    @Override
    public void showEmergencyNotification(JsonObject notificationData) {
        Slog.log(notificationData.toString());
        super.showEmergencyNotification(notificationData);
        // recordID must be present; getAsInt also accepts the string form PushDataHelper stores,
        // e.g. "17" gives 17. userID is always 0 here.
        startEmergencyPopup(0, notificationData.get("recordID").getAsInt());
    }

    @Override
    public void showUnreadMessagesNotification(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        // The parent catches its own exceptions, so the popups still start when posting failed.
        super.showUnreadMessagesNotification(users, messageID, content, messageType);
        boolean popup = preferences.getBoolean("notificationPopup", false);
        if (popup) {
            // One activity start per pushed user, all with the same messageID.
            for (AppUser user : users) {
                startMessagePopup(user.userID, messageID);
            }
        }
    }

    @Override
    public void showMessageNotification(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        super.showMessageNotification(users, messageID, content, messageType);
        boolean popup = preferences.getBoolean("notificationPopup", false);
        if (popup) {
            for (AppUser user : users) {
                startMessagePopup(user.userID, messageID);
            }
        }
    }

    @Override
    public void showScheduleNotification(JsonObject notificationData){
        super.showScheduleNotification(notificationData);
        // Starts the popup whatever the action value; substituteScheduleID must be present.
        startSchedulePopup(notificationData.get("substituteScheduleID").getAsInt());
    }

    @Override
    public void showTeacherLeaveNotification(JsonObject notificationData){
        Slog.log(notificationData.toString());
        super.showTeacherLeaveNotification(notificationData);
    }

    /**
     * Each start uses NEW_TASK, which Android requires when the context is not an Activity, and
     * EXCLUDE_FROM_RECENTS keeps the popup out of the recent-apps list.
     */
    public void startEmergencyPopup(int userID, int recordID){
        Intent intent = new Intent(context, ReceiveEmergencyActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("recordID", recordID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }


    public void startMessagePopup(int userID, int messageID){
        Intent intent = new Intent(context, PopupActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("messageID", messageID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public void startSchedulePopup(int substituteScheduleID){
        Intent intent = new Intent(context, SchedulePopupActivity.class);
        intent.putExtra("substituteScheduleID", substituteScheduleID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
