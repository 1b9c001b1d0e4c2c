package com.app.unito.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Broker settings of one MQTT link: where to connect (ssl:// or tcp://) and with which client id
 * and credentials.
 */
public class Connection {

    private final String host;
    private final int port;
    private final String clientId;
    private final String username;
    private final String password;
    private final boolean ssl;

    /**
     * context is not kept. Every setting is fixed once the object is built.
     */
    public Connection(Context context, String host, int port, String clientId, String username, String password, boolean ssl) {
        this.host = host;
        this.port = port;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.ssl = ssl;
    }

    /**
     * A new, not yet connected client for this broker; state is kept in memory only.
     */
    public MqttClient getMqttClient(Context context) throws MqttException {
        String uri = (ssl ? "ssl://" : "tcp://") + host + ":" + port;
        // Each call returns a separate client. With MemoryPersistence, QoS 1 and 2 messages still
        // in flight are lost when the process ends.
        return new MqttClient(uri, clientId, new MemoryPersistence());
    }

    public MqttConnectOptions getMqttConnectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker drops earlier subscriptions and queued messages on each
        // connect, so subscriptions have to be made again after every connect.
        options.setCleanSession(true);
        options.setUserName(username);
        // A null password leaves none set. The username is passed as given, null included.
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        return options;
    }
}
