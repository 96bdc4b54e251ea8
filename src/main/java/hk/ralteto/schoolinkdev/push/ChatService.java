/*
 * Keeps one MQTT connection open for the chat group named in the starting intent and turns
 * messages on that group's topic into ChatMessages broadcasts. Every start that carries a
 * "chatGroup" extra updates chatGroup, then builds and connects the client, reconnects it, or
 * subscribes again, always through subscribe and getTopic. A repeating alarm and a connectivity
 * receiver both call startService with a group, so they re-enter onStartCommand and take the
 * reconnect branch. onDestroy tears down the client, the receiver and the alarm in turn.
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

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ChatService extends BaseNotificationService implements MqttCallback {
    /**
     * Null until the first start with a group; after that it is reused, and its connected state
     * picks the branch in onStartCommand.
     */
    private MqttClient mqttClient;
    /**
     * Overwritten on each start, so getTopic and the topic filter in handleMessage follow only the
     * most recent group.
     */
    private ChatGroups chatGroup;

    /**
     * Read once, when the client is first built; handleMessage compares its userID with each
     * payload's.
     */
    private AppUser currentUser;
    private NetworkConnectionIntentReceiver networkConnectionReceiver;

    @Override
    public void onDestroy() {

        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        Slog.log("ChatService:onDestroy()");
        // Unregistering the receiver and cancelling the alarm stop both restart paths from
        // bringing the service back after it is destroyed.
        unregisterBroadcastReceivers();
        cancelKeepAlive();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Slog.log("ChatService: onStartCommand");
        // Without a chatGroup there is no topic to build, so the start is ignored and not
        // redelivered.
        if (intent != null && intent.hasExtra("chatGroup")) {

            // Connection options for the push broker
            MqttConnectOptions conOpt;
            conOpt = new MqttConnectOptions();
            // A clean session keeps no subscriptions on the broker across connects, which is why
            // each connect below is followed by subscribe.
            conOpt.setCleanSession(true);
            conOpt.setKeepAliveInterval(30);
            conOpt.setUserName("MQTT_USERNAME");
            conOpt.setPassword("MQTT_PASSWORD".toCharArray());
            chatGroup = (ChatGroups) intent.getSerializableExtra("chatGroup");
            // If connect or subscribe throws here, the alarm and receiver are still set up, so a
            // later start finds a disconnected client and retries through the reconnect branch.
            if (mqttClient == null) {
                currentUser = AppUser.getDefaultUser();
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
                this.keepAlive();
                this.registerBroadcastReceivers();
            } else if (!mqttClient.isConnected()) {
                Slog.log("ChatService: Reconnecting");
                try {
                    mqttClient.connect(conOpt);
                    this.subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // still connected, maybe for another group: its topic is subscribed to
                try {
                    this.subscribe();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }

            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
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
        // Only the topic of the current chatGroup is handled; messages on a topic subscribed for
        // an earlier group are dropped here.
        if (topic.equals(this.getTopic())) {
            Slog.log("Get Messages from MQTT: " + message.toString());
            JsonObject jsonObject = APIHttpClient.parseForJsonObject(message.toString());
            // Ignore messages sent by the current user
            if (currentUser.userID == jsonObject.get("userID").getAsInt()) {
                return;
            }
            // The ChatMessages built from the payload for currentUser is the object broadcast
            // under "chatMessage" to receivers of this action.
            ChatMessages chatMessages = ChatMessages.createOrUpdateMessage(currentUser, jsonObject);
            Intent intent = new Intent("hk.selnonor.chat.service.action");
            intent.putExtra("chatMessage", chatMessages);
            this.sendBroadcast(intent);
        }
    }

    private void subscribe() throws MqttException {
        Slog.log("ChatService: subscribe to " + this.getTopic());
        // QoS 0 means each message is delivered at most once, with no redelivery after a drop.
        mqttClient.subscribe(this.getTopic(), 0);
    }

    private String getTopic() {
        // For a key "abc" and groupID 7 the topic is "/chatMessages/abc/7".
        return "/chatMessages/" + APIHttpClient.getInstance().getSchoolLinkKey() + "/" + chatGroup.groupID;
    }

    private void registerBroadcastReceivers() {
        if (networkConnectionReceiver == null) {
            // The receiver keeps the group it was created with, and it is created only once, so a
            // network restart sends that group, not a later one.
            networkConnectionReceiver = new NetworkConnectionIntentReceiver(chatGroup);
            registerReceiver(networkConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

    }

    private void unregisterBroadcastReceivers() {
        if (networkConnectionReceiver != null) {
            unregisterReceiver(networkConnectionReceiver);
            networkConnectionReceiver = null;
        }
    }

    // Restarts the service every two minutes to keep the connection alive
    private void keepAlive() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this.getApplicationContext(), ChatService.class);
        intent.putExtra("chatGroup", chatGroup);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // chatGroup extra, so each alarm restart carries the group.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 1000 * 60 * 2 is 120000 ms: the first restart fires two minutes from now, then every two
        // minutes, waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 2, 1000 * 60 * 2, pendingIntent);
    }

    private void cancelKeepAlive() {
        // Extras are not part of PendingIntent matching, so this intent without extras finds the
        // one made in keepAlive and cancels it.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this.getApplicationContext(), ChatService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself both available and connected.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        private ChatGroups chatGroup;

        public NetworkConnectionIntentReceiver(ChatGroups chatGroup) {
            this.chatGroup = chatGroup;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts only when a network is up, so losing connectivity is ignored and a regained
            // network leads to the reconnect branch.
            if (isOnline()) {
                Intent serviceIntent = new Intent(getApplicationContext(), ChatService.class);
                serviceIntent.putExtra("chatGroup", chatGroup);
                startService(serviceIntent);
            }
        }
    }
}
