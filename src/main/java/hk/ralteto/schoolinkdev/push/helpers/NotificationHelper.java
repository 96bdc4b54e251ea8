/*
 * Turns push payloads into posted Android notifications. Each show method builds its title, text
 * and an extras Bundle from a Gson JsonObject or a user list, then passes them to
 * buildNotification, which wraps the app's launch intent in a PendingIntent, puts the builder on
 * the default customer's channel and applies the sound and vibration preferences. showNotification
 * then posts it under the tag "SelnoNorLog" and sets the launcher badge. Every kind has its own
 * fixed id from 0 to 10, so a new push of one kind replaces only the earlier notification of that
 * kind. On Android O and later createNotificationChannel has to run before posting, since the
 * builders name a channel by the customer's ID; the chat and message paths also send a broadcast
 * after posting.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHelper {
    /**
     * Posts this helper's notifications, replacing one when tag and id match; obtained once from
     * the context in the constructor.
     */
    protected NotificationManagerCompat notificationManager;
    protected Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Creates or re-registers the channel these notifications use, named after the default
     * customer and keyed by its customerID as a decimal string (customerID 12 gives channel "12").
     */
    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; on older versions the builders' channel ID
        // is ignored, so nothing is needed here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);

        // Without a default customer there is no channel ID, so the method returns without
        // creating a channel.
        if (customer == null) {
            return;
        }

        CharSequence name = customer.getName();
        String notificationChannelId = Integer.toString(customer.customerID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);

            // An existing channel is reused; a new one gets IMPORTANCE_HIGH, which lets its
            // notifications pop up on screen.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_HIGH);
            }

            SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
            // Both preferences default to true when never set; applySoundAndVibration reads the
            // same keys for each notification.
            boolean sound = preferences.getBoolean("notificationSound", true);
            boolean vibration = preferences.getBoolean("notificationVibration", true);

            // Android keeps a channel's lights and vibration as set when it was first created, so
            // for a channel that already exists these calls and the re-registration below leave
            // them unchanged.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });

            // Both branches enable vibration, so only the vibration preference matters: when true
            // vibration is enabled, when false enableVibration is not called, and the sound
            // preference does not change the channel.
            if (sound && vibration) {
                notificationChannel.enableVibration(true);
            } else if (!sound && vibration) {
                notificationChannel.enableVibration(true);
            }

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The app's own launcher intent, looked up on each call; buildNotification uses the result
     * directly, so the package needs a launcher activity.
     */
    protected final Intent getLaunchIntent() {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(context.getPackageName());
    }


    protected NotificationCompat.Builder buildNotification(String title, String content, Bundle extras) {
        Intent intent = getLaunchIntent();
        // The push's extras ride on the launch intent, so its OPEN_FROM flag and payload reach the
        // activity the notification opens.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        // A request code of its own gives each notification its own PendingIntent, so posting one
        // leaves the extras of those already shown as they were.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Unlike createNotificationChannel this does not check for null: a default customer must
        // exist whenever a notification is built, and its ID must match the channel created there.
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        String notificationChannelId = Integer.toString(customer.customerID);

        // Auto-cancel removes the notification when tapped; PRIORITY_HIGH governs pop-up behaviour
        // only below Android O, where channels take over.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setContentIntent(pendingIntent);
        // Preferences are read fresh for each notification, so a changed setting applies from the
        // next push; below Android O these defaults decide sound and vibration, from O the channel
        // does.
        applySoundAndVibration(builder);

        return builder;
    }

    /**
     * The count shown on the notification and the launcher badge are set to the same number before
     * posting.
     */
    protected void showNotification(int id, NotificationCompat.Builder builder, int unreadCount) {
        builder.setNumber(unreadCount);
        Notification notification = builder.build();
        // Tag and id together identify the notification: posting again with both replaces it, and
        // cancelling needs both.
        notificationManager.notify("SelnoNorLog", id, notification);
        // The badge is set from this notification's count alone, replacing any earlier value: a
        // booking push (count 1) after an unread-messages push with count 5 leaves the badge at 1.
        updateBadge(notification, unreadCount);
    }

    /**
     * The payload must have an "action" string; "newBooking" picks the new-booking text and any
     * other value the approved text.
     */
    public void showBookingNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String format;
        if (notificationData.get("action").getAsString().equals("newBooking")) {
            format = context.getString(R.string.booking_notification_new);
        } else {
            format = context.getString(R.string.booking_notification_approved);
        }

        style.addLine(format);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_BOOKING", true);

        NotificationCompat.Builder builder = buildNotification(context.getString(R.string.booking_notification_title), format, bundle);
        builder.setStyle(style);
        showNotification(3, builder, 1);
    }

    protected void sendActionBroadcast(String intentKey) {
        Intent intent = new Intent();
        intent.setAction(intentKey);
        context.sendBroadcast(intent);
    }

    /**
     * ChatMessages.createOrUpdateMessage runs before both early returns, so its work happens even
     * when no notification is posted.
     */
    public void showChatNotification(JsonObject notificationData) {
        AppUser user = AppUser.getDefaultUser();
        ChatMessages message = ChatMessages.createOrUpdateMessage(user, notificationData);
        // No notification for messages whose userID is the default user's own.
        if (message.userID == user.userID) {
            return;
        }

        // Any nonzero current chat group ID suppresses the notification, whichever group the
        // message belongs to.
        if (SystemHelper.getCurrentChatGroupID(context) != 0) {
            return;
        }

        String title;
        // Falls back to the plain title "Chat" when the sender cannot be resolved.
        if (message.getUser() != null) {
            title = message.getUser().getName();
        } else {
            title = "Chat";
        }

        String content = message.content;

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.addLine(message.notificationString());

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_CHAT", true);
        // The whole payload travels as a JSON string, the same shape PushDataHelper.createExtras
        // puts under "chat".
        bundle.putString("chat", notificationData.toString());

        NotificationCompat.Builder builder = buildNotification(title, content, bundle);
        builder.setStyle(style);

        showNotification(6, builder, 1);
        // The broadcast goes out only after a notification was posted; both early returns skip it.
        sendActionBroadcast("hk.selnonor.chat.push.action");
    }

    public void showContactNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_contact);
        String message = context.getString(R.string.contact_notification_message);

        // Only "newContactRecord" uses the pushed title and content. Other actions keep the
        // contact-record strings, and "action" must be present.
        if (notificationData.get("action").getAsString().equals("newContactRecord")) {
            title = notificationData.get("title").getAsString();
            message = notificationData.get("content").getAsString();
        }

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_CONTACT", true);

        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(7, builder, 1);
    }

    /**
     * Title and content must both be present; they always become the notification text, and the
     * full payload goes in the extras under "emergency".
     */
    public void showEmergencyNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_emergency);
        String message = context.getString(R.string.menu_emergency);

        title = notificationData.get("title").getAsString();
        message = notificationData.get("content").getAsString();

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_EMERGENCY", true);
        bundle.putString("emergency", notificationData.toString());
        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(5, builder, 1);
    }

    public void showLeaveApplicationNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_leave_application);
        String message = context.getString(R.string.leave_notification_message);

        // Only "newLeaveApplication" uses the pushed title and content; other actions keep the
        // resource strings, and "action" must be present. PushDataHelper.createJsonFromBundle
        // fills "action" from "leaveAction".
        if (notificationData.get("action").getAsString().equals("newLeaveApplication")) {
            title = notificationData.get("title").getAsString();
            message = notificationData.get("content").getAsString();
        }

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_LEAVE_NOTIFICATION", true);
        bundle.putString("LeaveApplication", notificationData.toString());
        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(1, builder, 1);
    }


    /**
     * The first lines come from the pushed users; then up to five stored unread messages follow (i
     * = 0..4), and the summary counts the unread messages not shown.
     */
    public void showUnreadMessagesNotification(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        // An exception stops the rest of the method, which can leave the notification unposted and
        // the broadcast unsent; it is printed, not rethrown.
        try {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);

            // Ends as the last pushed user's line and becomes the collapsed text; with no users it
            // stays empty.
            String lastNotificationString = "";
            for (AppUser user : users) {
                style.addLine(user.getName() + ": " + content);
                lastNotificationString = user.getName() + ": " + content;
            }


            // Senders not found add no line but still use one of the five slots. With 8 unread
            // messages the loop stops at i = 4 and the summary reads "+3 More".
            List<Messages> unreadMessages = Messages.getAllUnreadMessages();
            if (unreadMessages.size() > 0) {
                for(int i = 0; i < unreadMessages.size(); i++){
                    Messages message = unreadMessages.get(i);
                    AppUser messageUser  =AppUser.findUser(message.userID);
                    if(messageUser != null)
                        style.addLine(messageUser.getName() + ": " + message.getTitle());
                    if(i == 4)
                        break;
                }

                if(unreadMessages.size() > 5){
                    style.setSummaryText("+" + (unreadMessages.size() - 5) + " More");
                }


            }else{
                // Deep-link extras are added only when there are no stored unread messages and
                // exactly one user was pushed; otherwise the launch carries just
                // OPEN_FROM_NOTIFICATION.
                if (users.size() == 1) {
                    bundle.putInt("Message", messageID);
                    bundle.putInt("MessageType", messageType.messageTypeID);
                    bundle.putInt("USER", users.get(0).userID);
                }
            }

            // The default customer must exist here too; its ID names the channel for the wearable
            // page.
            CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
            String notificationChannelId = Integer.toString(customer.customerID);

            NotificationCompat.Builder builder = buildNotification(messageType.getName(), lastNotificationString, bundle);
            builder.setStyle(style);

            // A second page for wearables shows the last line in full under the message type name.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(messageType.getName())
                .bigText(lastNotificationString);
            Notification secondPage = new NotificationCompat.Builder(context, notificationChannelId)
                .setStyle(bigTextStyle)
                .build();

            builder.extend(new NotificationCompat.WearableExtender().addPage(secondPage));

            // The count is the stored unread messages plus the pushed users, e.g. 3 + 2 = 5, shown
            // on the notification and the badge.
            showNotification(0, builder, unreadMessages.size() + users.size());

            sendActionBroadcast("hk.selnonor.push.action");



        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only "title" is read from the payload, and it must be present; the text and the single inbox
     * line are empty.
     */
    public void showPortfolioNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = notificationData.get("title").getAsString();
        String message = "";

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_PORTFOLIO", true);

        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(9, builder, 1);
    }

    /**
     * Posts the plain message notification under id 2, separate from the unread summary under id
     * 0, always with count 1.
     */
    public void showMessageNotification(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        try {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            String lastNotificationString = "";
            for (AppUser user : users) {
                style.addLine(user.getName() + ": " + content);
                lastNotificationString = user.getName() + ": " + content;
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);

            // With exactly one user, Message and USER go in the extras; unlike the unread path, no
            // MessageType is added.
            if (users.size() == 1) {
                bundle.putInt("Message", messageID);
                bundle.putInt("USER", users.get(0).userID);
            }

            NotificationCompat.Builder builder = buildNotification(messageType.getName(), lastNotificationString, bundle);

            showNotification(2, builder, 1);
            sendActionBroadcast("hk.selnonor.push.action");
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showScheduleNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_schedule);
        String message = context.getString(R.string.schedule_new_substitution_title);

        // Only "newSubstitution" uses the pushed title and content; "action" must be present, and
        // the whole payload goes under "schedule".
        if (notificationData.get("action").getAsString().equals("newSubstitution")) {
            title = notificationData.get("title").getAsString();
            message = notificationData.get("content").getAsString();
        }

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_SCHEDULE", true);
        bundle.putString("schedule", notificationData.toString());
        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(4, builder, 1);
    }

    public void showTeacherLeaveNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_staff_leave);
        String message = context.getString(R.string.menu_staff_leave);

        // Title and content must be present and always become the notification text.
        title = notificationData.get("title").getAsString();
        message = notificationData.get("content").getAsString();

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_TEACHER_LEAVE", true);
        bundle.putString("teacherLeave", notificationData.toString());
        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(8, builder, 1);
    }

    public void showWebViewNotification(JsonObject notificationData) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Only "title" is read; the text is empty and the full payload, including any "path", goes
        // under "webView".
        String title = notificationData.get("title").getAsString();
        String message = "";

        style.addLine(message);

        Bundle bundle = new Bundle();

        bundle.putBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", true);
        bundle.putString("webView", notificationData.toString());
        NotificationCompat.Builder builder = buildNotification(title, message, bundle);
        builder.setStyle(style);
        showNotification(10, builder, 1);
    }

    /**
     * Sets the badge both through the notification and directly, with the same count each time.
     */
    protected void updateBadge(Notification notification, int badgeCount) {
        ShortcutBadger.applyNotification(context, notification, badgeCount);
        ShortcutBadger.applyCount(context, badgeCount);
    }

    /**
     * Maps the two preferences (each true if unset) to builder defaults: both on gives
     * DEFAULT_ALL; vibration only gives vibrate and lights; sound only gives sound and lights;
     * neither leaves lights only.
     */
    protected void applySoundAndVibration(NotificationCompat.Builder builder) {
        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
        boolean sound = preferences.getBoolean("notificationSound", true);
        boolean vibration = preferences.getBoolean("notificationVibration", true);
        if (sound && vibration) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else if (!sound && vibration) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else if (sound) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
    }

}
