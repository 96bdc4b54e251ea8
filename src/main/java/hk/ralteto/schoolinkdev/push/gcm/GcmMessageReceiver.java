package hk.ralteto.schoolinkdev.push.gcm;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.JobIntentService;

import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.cloudmessaging.CloudMessagingReceiver;

import hk.ralteto.schoolinkdev.push.PushHandleService;

/**
 * Receives the Firebase data messages Google Play services delivers and hands the message intent,
 * whose extras are the push data (every value a string), to PushHandleService.
 */
public class GcmMessageReceiver extends CloudMessagingReceiver {
    @Override
    protected int onMessageReceive(Context context, CloudMessage message) {
        // JobIntentService needs the same job ID on every enqueue for one service class, so 1 must
        // stay fixed for PushHandleService. The work runs later, not within this call.
        JobIntentService.enqueueWork(context, PushHandleService.class, 1, message.getIntent());
        // RESULT_OK reports the message as handled.
        return Activity.RESULT_OK;
    }
}
