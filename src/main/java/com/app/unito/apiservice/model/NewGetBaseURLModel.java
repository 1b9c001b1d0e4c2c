package com.app.unito.apiservice.model;

/**
 * Response of getBaseUrl_new: status code and message, and in data the REST base URL and the MQTT
 * broker's host and port.
 */
public class NewGetBaseURLModel {

    /**
     * The field names must match the reply's keys, because the reply is mapped by field name.
     */
    private int code;
    private String msg;
    private DataDTO data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataDTO getData() {
        return data;
    }

    /**
     * These values replace Const.BASE_URL2, MQTT_URL and MQTT_PORT at run time.
     */
    public static class DataDTO {

        private String linuxBaseUrl;
        private String mqttBaseUrl;
        /**
         * A reply without a port leaves this at 0, the int default.
         */
        private int mqttPort;

        public String getLinuxBaseUrl() {
            return linuxBaseUrl;
        }

        public String getMqttBaseUrl() {
            return mqttBaseUrl;
        }

        public int getMqttPort() {
            return mqttPort;
        }
    }
}
