/*
 * Turns parsed push payloads into on-screen notifications by calling the matching display method
 * on the notification helper, then stopping the owning service. Most handlers show and stop
 * unconditionally. Message payloads instead resolve recipients and the message type, refreshing
 * the type list asynchronously when the type is not known yet, and stop the service only when
 * stopAfterSend is set.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.push.BaseNotificationService;

import java.util.List;

public class PushNotificationHelper {

  /**
   * Read only by dispatchNotification; every other handler stops the service regardless of this
   * flag.
   */
  private boolean stopAfterSend = true;
  private NotificationHelper notificationHelper;
  private BaseNotificationService notificationService;

  public PushNotificationHelper(NotificationHelper notificationHelper, BaseNotificationService baseNotificationService, boolean stopAfterSend) {
    this.notificationHelper = notificationHelper;
    this.notificationService = baseNotificationService;
    this.stopAfterSend = stopAfterSend;
  }

  public void handleBooking(JsonObject data) {
    notificationHelper.showBookingNotification(data);
    notificationService.stopSelf();
  }

  public void handleChat(JsonObject data) {
    notificationHelper.showChatNotification(data);
    notificationService.stopSelf();
  }

  public void handleContactRecord(JsonObject data) {
    notificationHelper.showContactNotification(data);
    notificationService.stopSelf();
  }

  public void handleEmergency(JsonObject data) {
    notificationHelper.showEmergencyNotification(data);
    notificationService.stopSelf();
  }

  public void handleLeaveApplication(JsonObject data) {
    notificationHelper.showLeaveApplicationNotification(data);
    notificationService.stopSelf();
  }

  public void handlePortfolio(JsonObject data) {
    notificationHelper.showPortfolioNotification(data);
    notificationService.stopSelf();
  }

  public void handleMessage(JsonObject data) {
    // Only the presence of the "re-alert" key matters; its value is never read.
    boolean isAlert = data.has("re-alert");
    final int mID = data.get("messageID").getAsInt();
    // messageID is read before this check, so it must exist even when a payload lacks
    // messageTypeID; such payloads show nothing and leave the service running.
    if (data.has("messageTypeID")) {
      final int mType = data.get("messageTypeID").getAsInt();
      String sentTo = data.get("users").getAsString();
      final String mTitle = data.get("messageTitle").getAsString();
      final List<AppUser> recipients = AppUser.findUsers(sentTo);
      final MessageTypes messageTypes = MessageTypes.findMessageType(mType);
      // The callback captures the effectively final locals, and dispatch is deferred until the
      // refresh finishes.
      if (messageTypes == null) {
        // Unknown message type: refresh the message types first, then dispatch
        AppManager.refreshMessageTypes(new AppManager.UpdateCallback() {
          @Override
          public void onUpdated() {
            // The lookup is repeated after the refresh and may still yield null, which is passed
            // on unchanged.
            MessageTypes messageTypes = MessageTypes.findMessageType(mType);
            dispatchNotification(isAlert, recipients, mID, mTitle, messageTypes);
          }
        });
      } else {
        dispatchNotification(isAlert, recipients, mID, mTitle, messageTypes);
      }
    }
  }

  private void dispatchNotification(boolean isAlert, List<AppUser> recipients, int mID, String mTitle, MessageTypes messageTypes) {
    // Re-alerts show the single-message notification; other message payloads show the
    // unread-messages notification.
    if (isAlert) {
      notificationHelper.showMessageNotification(recipients, mID, mTitle, messageTypes);
    } else {
      notificationHelper.showUnreadMessagesNotification(recipients, mID, mTitle, messageTypes);
    }
    if (stopAfterSend)
      notificationService.stopSelf();
  }

  public void handleSchedule(JsonObject data) {
    notificationHelper.showScheduleNotification(data);
    notificationService.stopSelf();
  }

  public void handleLeaveReact(JsonObject data) {
    notificationHelper.showTeacherLeaveNotification(data);
    notificationService.stopSelf();
  }

  public void handleWebView(JsonObject data) {
    notificationHelper.showWebViewNotification(data);
    notificationService.stopSelf();
  }
}
