package com.app.unito.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payload of the hub status reply (message 03 FE). Each link state takes two bits,
 * three to a byte at bits 6-5, 4-3 and 2-1 (the pairs the setup screens test):
 * byte 0: water system, cooker, hood; byte 1: -, app, Wi-Fi; byte 2: HTTPS, WSS, DIR mode;
 * byte 3: -, -, provisioning mode. A state is 0 not connected, 1 trying, 2 does not exist and
 * 3 connected.
 */
public class ApsHubStatusService {

    /**
     * This is indexed by the two-bit state value, so the order must stay 0 to 3 as in the
     * protocol.
     */
    private static final String[] STATES = {"NotConnected", "Trying", "DoesNotExist", "Connected"};

    /**
     * @return JSON with the keys HubWaterSystem, Hubcooker, HubHood, HubApp, HubWiFi, HubHttps and
     * HubWss, each one of the four state names; "" for an empty payload
     */
    public static String HubStatusProtocolToJsonString(byte[] payload) {
        if (payload == null) {
            return "";
        }
        // The bytes become 0..255 so both overloads share one reader. An empty array still ends in
        // "".
        int[] values = new int[payload.length];
        for (int i = 0; i < payload.length; i++) {
            values[i] = payload[i] & 0xFF;
        }
        return HubStatusProtocolToJsonString(values);
    }

    public static String HubStatusProtocolToJsonString(int[] payload) {
        if (payload == null || payload.length == 0) {
            return "";
        }
        JSONObject json = new JSONObject();
        try {
            // A shift of 5 reads bits 6-5, 3 reads bits 4-3 and 1 reads bits 2-1. For example, a
            // byte 0x60 gives HubWaterSystem "Connected" (3).
            putState(json, "HubWaterSystem", payload, 0, 5);
            putState(json, "Hubcooker", payload, 0, 3);
            putState(json, "HubHood", payload, 0, 1);
            putState(json, "HubApp", payload, 1, 3);
            putState(json, "HubWiFi", payload, 1, 1);
            // The DIR mode pair and byte 3 are not put into the JSON.
            putState(json, "HubHttps", payload, 2, 5);
            putState(json, "HubWss", payload, 2, 3);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    // A field whose byte is missing from a short payload is left out.
    private static void putState(JSONObject json, String key, int[] payload, int index, int shift) throws JSONException {
        if (index < payload.length) {
            // The mask leaves 0..3, so the index always lies within STATES.
            json.put(key, STATES[(payload[index] >> shift) & 0x03]);
        }
    }
}
