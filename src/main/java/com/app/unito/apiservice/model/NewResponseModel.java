package com.app.unito.apiservice.model;

/**
 * Status-only response: code and msg, mapped by field name.
 */
public class NewResponseModel {

    private int code;
    private String msg;

    /**
     * A reply without a code reads as 0, the int default.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
