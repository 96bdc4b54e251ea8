/*
 * Base for the push services: a JobIntentService whose onHandleWork does nothing, with two public
 * helper fields that subclasses fill when they start and a factory that supplies the notification
 * helper.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class BaseNotificationService extends JobIntentService {

    public NotificationHelper notificationHelper;
    public PushNotificationHelper pushNotificationHelper;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
    }

    /**
     * Returns a new PopupNotificationHelper on each call; subclasses pass the result into a new
     * PushNotificationHelper.
     */
    protected NotificationHelper getNotificationHelper(Context context) {
        return new PopupNotificationHelper(context);
    }

}
