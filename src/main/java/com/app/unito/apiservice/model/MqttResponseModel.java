/*
 * Receives the homeVerification reply: a status code, a message and a data block holding product
 * names, firmware versions, a time stamp, a socket token, topic name lists and update flags. The
 * deserializer fills the public fields directly.
 */
package com.app.unito.apiservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MqttResponseModel {

    public int code;
    public String msg;
    public DataDTO data;

    public static class DataDTO {

        @SerializedName("HubProductName")
        public String hubProductName;
        @SerializedName("WsProductName")
        public String wsProductName;
        @SerializedName("WsFwVer")
        public String wsFwVer;
        @SerializedName("HubFwVer")
        public String hubFwVer;
        @SerializedName("UnixUtcTimeStamp")
        public long unixUtcTimeStamp;
        @SerializedName("WebSocketToken")
        public String webSocketToken;
        @SerializedName("MqttTopicNames")
        public List<MqttTopicNamesDTO> mqttTopicNames;
        @SerializedName("HubOtaUpdateButtonEnable")
        public String hubOtaUpdateButtonEnable;
        @SerializedName("WsOtaUpdateButtonEnable")
        public String wsOtaUpdateButtonEnable;
        @SerializedName("LastConnectedToMyProvisionedSystem")
        public String lastConnectedToMyProvisionedSystem;
        /**
         * Integer and Boolean fields stay null when their key is missing, unlike the primitive
         * time stamp, so reading them unboxed throws.
         */
        @SerializedName("AllowAutomaticWaterSystemVersionsUpdate")
        public Integer allowAutomaticWaterSystemVersionsUpdate;
        @SerializedName("UnderTest")
        public Integer underTest;
        @SerializedName("TestMode")
        public Boolean testMode;

        /**
         * Each topic component is a list of strings rather than a single value.
         */
        public static class MqttTopicNamesDTO {

            public List<String> prefix;
            public List<String> hubId;
            public List<String> userId;
        }
    }
}
