/*
 * An immutable MQTT message to publish, with every field fixed by the constructor.
 */
package com.app.unito.mqtt;

/**
 * One message to publish: topic, payload, QoS and the retained flag.
 */
public class Publish {

    private final String topic;
    private final byte[] payload;
    private final int qos;
    private final boolean retained;

    public Publish(String topic, byte[] payload, int qos, boolean retained) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.retained = retained;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * The same array passed to the constructor is returned, so a caller's changes to it also
     * change this message.
     */
    public byte[] getPayload() {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetained() {
        return retained;
    }
}
