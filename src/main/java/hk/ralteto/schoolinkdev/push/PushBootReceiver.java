/*
 * Starts NotificationService on each broadcast it receives, but only on devices without Google
 * Play, so the MQTT push path runs only there.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;

public class PushBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Slog.log("PushBootReceiver: Auto Start Service for CampusApp");
        // Nothing is started when Google Play is installed.
        if (!SystemHelper.isGooglePlayInstalled(context)) {

            Intent pushIntent = new Intent(context, NotificationService.class);
            context.startService(pushIntent);
        }
    }
}
