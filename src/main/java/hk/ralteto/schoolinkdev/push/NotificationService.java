/*
 * Keeps one device-wide MQTT connection subscribed to "/messages/" plus the device udid and hands
 * each payload to PushNotificationHelper by the first known key it contains. The first start loads
 * the API config and database, builds the helpers and client, connects and subscribes, then sets a
 * repeating alarm and a connectivity receiver that both restart the service. Later starts
 * reconnect a dropped client or just subscribe again, which picks up a udid that did not exist
 * earlier.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NotificationService extends BaseNotificationService implements MqttCallback {

    /**
     * Two minutes in milliseconds (120000), used as both the first delay and the repeat period of
     * the alarm.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 2;
    private static final String TOPIC_PREFIX = "/messages/";
    private MqttClient mqttClient;

    @Override
    public void onDestroy() {

        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }

            unregisterBroadcastReceivers();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Slog.log("NotificationService: onStartCommand");
        // Connection options for the push broker
        MqttConnectOptions conOpt;
        conOpt = new MqttConnectOptions();
        // Clean session: the broker forgets subscriptions between connects, so every connect below
        // is followed by subscribe.
        conOpt.setCleanSession(true);
        conOpt.setKeepAliveInterval(30);
        conOpt.setUserName("MQTT_USERNAME");
        conOpt.setPassword("MQTT_PASSWORD".toCharArray());
        if (mqttClient == null) {

            // Config and ActiveAndroid are set up here, on the first start only, before any
            // message can reach the helpers.
            APIHttpClient.getInstance().loadConfig(this);
            ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

            notificationHelper = getNotificationHelper(this);
            pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, false);

            String newclientId = MqttClient.generateClientId();
            try {
                mqttClient = new MqttClient("tcp://push.example:443", newclientId, new MemoryPersistence());
                mqttClient.setCallback(this);
                mqttClient.connect(conOpt);
                this.subscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when connecting failed, so the alarm and receiver later retry through the
            // reconnect branch.
            this.keepAlive();
            this.registerBroadcastReceivers();
        } else if (!mqttClient.isConnected()) {
            Slog.log("NotificationService: Reconnecting");
            try {
                mqttClient.connect(conOpt);
                this.subscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // started again after sign-in: the device's topic exists only once it has a udid
            try {
                this.subscribe();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        // Returned for every start, since the topic comes from the device and no intent extras are
        // needed.
        return START_STICKY;
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        this.handleMessage(topic, message);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    private void handleMessage(String topic, MqttMessage message) {
        Slog.log("MQTT: OnPublish");

        // Compares against the topic rebuilt from the current udid, so a message on any other
        // topic is dropped.
        if (topic.equals(this.getTopic())) {
            Slog.log("Get Messages from MQTT: " + message.toString());
            JsonObject jsonObject = APIHttpClient.parseForJsonObject(message.toString());

            // Checks run in this order and the first match wins: a payload with both
            // leaveApplicationID and messageID goes to handleLeaveApplication, and one with none
            // of these keys is ignored.
            if (jsonObject.has("leaveApplicationID")) {
                pushNotificationHelper.handleLeaveApplication(jsonObject);
            } else if (jsonObject.has("messageID")) {
                pushNotificationHelper.handleMessage(jsonObject);
            } else if (jsonObject.has("booking")) {
                pushNotificationHelper.handleBooking(jsonObject);
            } else if (jsonObject.has("schedule")) {
                pushNotificationHelper.handleSchedule(jsonObject);
            } else if (jsonObject.has("chat")) {
                pushNotificationHelper.handleChat(jsonObject);
            } else if (jsonObject.has("contactRecordID")) {
                pushNotificationHelper.handleContactRecord(jsonObject);
            } else if (jsonObject.has("leaveReactUrl")) {
                pushNotificationHelper.handleLeaveReact(jsonObject);
            }

        }

    }

    private void subscribe() throws MqttException {

        // Without a udid no topic is subscribed, and the connection stays idle until a later start
        // finds one.
        if (SystemHelper.hasUdid(this)) {
            // QoS 1: the broker delivers each message at least once, so a handler can see the same
            // payload twice.
            mqttClient.subscribe(getTopic(), 1);
        }

    }

    private String getTopic() {
        return TOPIC_PREFIX + SystemHelper.getUdid(this);
    }

    /**
     * Null whenever no receiver is registered; register and unregister check it so that repeated
     * calls do nothing.
     */
    private NetworkConnectionIntentReceiver networkConnectionMonitor;


    private void registerBroadcastReceivers() {
        if (networkConnectionMonitor == null) {
            networkConnectionMonitor = new NetworkConnectionIntentReceiver();
            registerReceiver(networkConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

    }

    private void unregisterBroadcastReceivers() {
        if (networkConnectionMonitor != null) {
            unregisterReceiver(networkConnectionMonitor);
            networkConnectionMonitor = null;
        }
    }

    // Restarts the service periodically to keep the connection alive
    private void keepAlive() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClass(this, NotificationService.class);
        intent.setAction("notification." + this.getApplicationContext().getPackageName());
        // The intent carries an action of "notification." plus the package name and no extras;
        // flags 0 returns the existing PendingIntent when one matches.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        // RTC_WAKEUP fires at wall-clock times and wakes the device, first two minutes from now.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pendingIntent);

    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
        private NetworkConnectionIntentReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A plain start with no extras is enough, because onStartCommand needs none;
            // broadcasts received while offline are ignored.
            if (isOnline()) {
                startService(new Intent(getApplicationContext(), NotificationService.class));
            }

        }
    }

}
