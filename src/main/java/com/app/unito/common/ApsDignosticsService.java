package com.app.unito.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the payload of the diagnostic reply (message 01 01) into the JSON that
 * assets/diagnostics.html renders through fillContent().
 */
public class ApsDignosticsService {

    /**
     * @return {"Length": n, "Data": [unsigned payload bytes]}; "" for an empty payload
     */
    public static String DagnosticProtocolToJsonString(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return "";
        }
        JSONArray data = new JSONArray();
        for (byte value : payload) {
            // Masking with 0xFF keeps the values in 0..255, so a byte 0xF0 is sent as 240, not
            // -16.
            data.put(value & 0xFF);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Length", payload.length);
            json.put("Data", data);
        } catch (JSONException e) {
            // The page receives the same "" as for an empty payload.
            return "";
        }
        return json.toString();
    }
}
