package com.app.unito.mqtt;

/**
 * A topic to subscribe to, with its QoS.
 */
public class Subscription {

    private final String topic;
    private final int qos;

    /**
     * qos is not checked here; MQTT allows 0, 1 or 2.
     */
    public Subscription(String topic, int qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }
}
