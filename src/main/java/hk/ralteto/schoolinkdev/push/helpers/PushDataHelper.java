/*
 * Converts raw push data into the forms NotificationHelper and the launch activity use.
 * createJsonFromBundle turns the data Bundle, whose values are strings, into a JsonObject with
 * typed fields under the names the show methods read; createExtras builds the launch-intent extras
 * for the same push, matching the flags and payload strings each show method puts in its own
 * extras. Both test the same keys in the same order and take the first match, so a bundle holding
 * both leaveApplicationID and messageID is treated as a leave application. The messageID branch of
 * createExtras reads messageID, messageTypeID and users from the JsonObject in the shape
 * createJsonFromBundle writes.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.util.List;

public class PushDataHelper {
    // bundle -> extras; jobject -> plain remote message data;
    public static Bundle createExtras(@NonNull Bundle data, @NonNull JsonObject dataJObject) {
        // Returns null both when no known key is present and when the message type is unknown, so
        // callers must handle null.
        if (data.containsKey("leaveApplicationID")) {
            Bundle extras = new Bundle();

            extras.putBoolean("OPEN_FROM_LEAVE_NOTIFICATION", true);
            extras.putString("LeaveApplication", dataJObject.toString());

            return extras;
        } else if (data.containsKey("messageID")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_NOTIFICATION", true);

            // These fields must be in the JsonObject; getAsInt fails on a missing or non-numeric
            // value.
            int messageID = dataJObject.get("messageID").getAsInt();
            int messageTypeID = dataJObject.get("messageTypeID").getAsInt();
            List<AppUser> users = AppUser.findUsers(dataJObject.get("users").getAsString());
            MessageTypes messageType = MessageTypes.findMessageType(messageTypeID);

            if (messageType == null) {
                return null;
            }

            // Same single-user deep link as showUnreadMessagesNotification; with several users
            // only the flag is set.
            if (users.size() == 1) {
                extras.putInt("Message", messageID);
                extras.putInt("MessageType", messageType.messageTypeID);
                extras.putInt("USER", users.get(0).userID);
            }

            return extras;
        } else if (data.containsKey("booking")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_BOOKING", true);
            return extras;
        } else if (data.containsKey("schedule")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_SCHEDULE", true);
            extras.putString("schedule", dataJObject.toString());
            return extras;
        } else if (data.containsKey("emergency")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_EMERGENCY", true);
            extras.putString("emergency", dataJObject.toString());
            return extras;
        } else if (data.containsKey("chat")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_CHAT", true);
            extras.putString("chat", dataJObject.toString());
            return extras;
        } else if (data.containsKey("contactRecordID")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_CONTACT", true);
            return extras;
        } else if (data.containsKey("leaveReactUrl")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_TEACHER_LEAVE", true);
            extras.putString("teacherLeave", dataJObject.toString());
            return extras;
        } else if (data.containsKey("portfolio")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_PORTFOLIO", true);
            return extras;
        } else if (data.containsKey("isWebView")) {
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", true);
            extras.putString("webView", dataJObject.toString());
            return extras;
        } else {
            return null;
        }
    }

    /**
     * Bundle values are read as strings; numeric IDs go through Integer.parseInt, which throws on
     * a missing or non-numeric value ("42" gives 42, "abc" throws).
     */
    public static JsonObject createJsonFromBundle(@NonNull Bundle data) {
        JsonObject dataJSON = new JsonObject();

        if (data.containsKey("leaveApplicationID")) {
            dataJSON.addProperty("title", data.getString("title"));
            dataJSON.addProperty("content", data.getString("content"));
            // Each kind's own action key is stored as "action", the name the show methods compare:
            // leaveAction here, bookingAction, scheduleAction and contactAction below.
            dataJSON.addProperty("action", data.getString("leaveAction"));
            dataJSON.addProperty("leaveApplicationID", Integer.parseInt(data.getString("leaveApplicationID")));
        } else if (data.containsKey("messageID")) {
            int messageID = Integer.parseInt(data.getString("messageID"));
            int messageTypeID = Integer.parseInt(data.getString("messageTypeID"));
            String messageTitle = data.getString("messageTitle");
            String users = data.getString("users");
            // Only the presence of "re-alert" counts; its value is ignored and the JSON flag is
            // added only when present.
            boolean reAlert = data.containsKey("re-alert");

            dataJSON.addProperty("messageID", messageID);
            dataJSON.addProperty("messageTypeID", messageTypeID);
            dataJSON.addProperty("messageTitle", messageTitle);
            dataJSON.addProperty("users", users);

            if (reAlert) {
                dataJSON.addProperty("re-alert", true);
            }
        } else if (data.containsKey("booking")) {
            dataJSON.addProperty("action", data.getString("bookingAction"));
        } else if (data.containsKey("schedule")) {
            dataJSON.addProperty("title", data.getString("title"));
            dataJSON.addProperty("content", data.getString("content"));
            dataJSON.addProperty("action", data.getString("scheduleAction"));
            // PopupNotificationHelper.showScheduleNotification reads this with getAsInt, so it
            // must be present and numeric.
            dataJSON.addProperty("substituteScheduleID", Integer.parseInt(data.getString("substituteScheduleID")));
        } else if (data.containsKey("emergency")) {
            // recordID stays a string; Gson's getAsInt still parses it when the emergency popup
            // reads it.
            dataJSON.addProperty("recordID", data.getString("recordID"));
            dataJSON.addProperty("title", data.getString("title"));
            dataJSON.addProperty("content", data.getString("content"));
        } else if (data.containsKey("chat")) {
            // The message's own keys, as ChatMessages reads them. The parse calls can throw.
            JsonObject chatJSON = dataJSON;
            // chatMessageID is stored under the name messageID.
            chatJSON.addProperty("messageID", Integer.parseInt(data.getString("chatMessageID")));
            chatJSON.addProperty("groupID", Integer.parseInt(data.getString("groupID")));
            chatJSON.addProperty("userID", Integer.parseInt(data.getString("userID")));
            chatJSON.addProperty("content", data.getString("content"));
            chatJSON.addProperty("attachmentName", data.getString("attachmentName"));
            chatJSON.addProperty("attachmentType", data.getString("attachmentType"));
            chatJSON.addProperty("attachmentPath", data.getString("attachmentPath"));
            chatJSON.addProperty("attachmentThumbPath", data.getString("attachmentThumbPath"));
            chatJSON.addProperty("lastUpdateTime", data.getString("lastUpdateTime"));
            chatJSON.addProperty("status", data.getString("status"));
        } else if (data.containsKey("contactRecordID")) {
            dataJSON.addProperty("title", data.getString("title"));
            dataJSON.addProperty("content", data.getString("content"));
            dataJSON.addProperty("action", data.getString("contactAction"));
            dataJSON.addProperty("contactRecordID", Integer.parseInt(data.getString("contactRecordID")));
        } else if (data.containsKey("leaveReactUrl")) {
            dataJSON.addProperty("title", data.getString("title"));
            dataJSON.addProperty("content", data.getString("content"));
            dataJSON.addProperty("leaveReactUrl", data.getString("leaveReactUrl"));
        } else if (data.containsKey("portfolio")) {
            dataJSON.addProperty("title", data.getString("title"));
        } else if (data.containsKey("isWebView")) {
            dataJSON.addProperty("title", data.getString("title"));
            // path is kept as sent and ends up inside the JSON string passed under "webView".
            dataJSON.addProperty("path", data.getString("path"));
        }

        // With no known key the result is an empty JsonObject, not null.
        return dataJSON;
    }
}
