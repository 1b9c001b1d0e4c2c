/*
 * Receives the firmware lookup reply from getESPOTAFile and getOTAFile: a status code, a message
 * and a nested block describing two firmware images. The fields carry no serialization
 * annotations, so a deserializer using default naming matches JSON keys to these field names
 * exactly.
 */
package com.app.unito.apiservice.model;

public class GetFirmwareModel {

    /**
     * A primitive int, so a reply without a code leaves 0 rather than null.
     */
    private int code;
    private String msg;
    /**
     * Null when the reply has no data object, and getData then returns null.
     */
    private DataDTO data;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    /**
     * Two parallel groups of URL, version, size and hash, one prefixed hub and one ws. The int
     * fields default to 0 when absent, so a size or version of 0 cannot be told apart from a
     * missing value.
     */
    public static class DataDTO {

        private String hubFwUrl;
        private int hubFwVersion;
        private int hubFwSize;
        private String hubFwHash;
        private String wsFwUrl;
        private int wsFwVersion;
        private int wsFwSize;
        private String wsFwHash;

        public String getHubFwUrl() {
            return hubFwUrl;
        }

        public void setHubFwUrl(String hubFwUrl) {
            this.hubFwUrl = hubFwUrl;
        }

        public int getHubFwVersion() {
            return hubFwVersion;
        }

        public void setHubFwVersion(int hubFwVersion) {
            this.hubFwVersion = hubFwVersion;
        }

        public int getHubFwSize() {
            return hubFwSize;
        }

        public void setHubFwSize(int hubFwSize) {
            this.hubFwSize = hubFwSize;
        }

        public String getHubFwHash() {
            return hubFwHash;
        }

        public void setHubFwHash(String hubFwHash) {
            this.hubFwHash = hubFwHash;
        }

        public String getWsFwUrl() {
            return wsFwUrl;
        }

        public void setWsFwUrl(String wsFwUrl) {
            this.wsFwUrl = wsFwUrl;
        }

        public int getWsFwSize() {
            return wsFwSize;
        }

        public void setWsFwSize(int wsFwSize) {
            this.wsFwSize = wsFwSize;
        }

        public int getWsFwVersion() {
            return wsFwVersion;
        }

        public void setWsFwVersion(int wsFwVersion) {
            this.wsFwVersion = wsFwVersion;
        }

        public String getWsFwHash() {
            return wsFwHash;
        }

        public void setWsFwHash(String wsFwHash) {
            this.wsFwHash = wsFwHash;
        }
    }


}
