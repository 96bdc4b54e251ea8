// Part of the stand-in for the school's servers (see StandIn): the push broker. A real MQTT broker
// (moquette, from Maven Central) run in this JVM on push.example's loopback address, port 443, as
// the app's "tcp://push.example:443". It takes the app's placeholder credentials
// (MQTT_USERNAME / MQTT_PASSWORD) and refuses others. The stand-in publishes to it what the
// school's server would push: /messages/<udid> (QoS 1) and /chatMessages/<key>/<groupID> (QoS 0).
package standin;

import com.google.gson.JsonObject;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class Push {
    private final Server broker = new Server();
    /** The topics each connected client has subscribed to (guarded by itself). */
    private final Map<String, Set<String>> subscribed = new HashMap<>();

    Push(String address, int port) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", address);
        p.setProperty("port", Integer.toString(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                synchronized (subscribed) {
                    subscribed.computeIfAbsent(msg.getClientID(), c -> new HashSet<>()).add(msg.getTopicFilter());
                    subscribed.notifyAll();
                }
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
                synchronized (subscribed) {
                    subscribed.getOrDefault(msg.getClientID(), new HashSet<>()).remove(msg.getTopicFilter());
                }
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                synchronized (subscribed) {
                    subscribed.remove(msg.getClientID());
                }
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage msg) {
                synchronized (subscribed) {
                    subscribed.remove(msg.getClientID());
                }
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }), null, (clientID, user, password) -> "MQTT_USERNAME".equals(user) && password != null
                && "MQTT_PASSWORD".equals(new String(password, StandardCharsets.UTF_8)), null);
    }

    void publish(String topic, JsonObject payload, int qos) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.valueOf(qos))
                .payload(Unpooled.copiedBuffer(payload.toString().getBytes(StandardCharsets.UTF_8)))
                .build(), "standin");
    }

    /** Waits until a connected client holds the topic (true), or the time is up (false). */
    boolean awaitSubscription(String topic, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (subscribed) {
            while (subscribed.values().stream().noneMatch(topics -> topics.contains(topic))) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                subscribed.wait(left);
            }
        }
        return true;
    }

    /** Closes every client's connection. */
    void disconnectAll() {
        for (ClientDescriptor client : broker.listConnectedClients()) broker.disconnectClient(client.getClientID());
    }

    void stop() {
        broker.stopServer();
    }
}
