package com.app.unito.apiservice.model;

/**
 * Response wrapped in a single "d" field, whose text is itself JSON that the callers parse.
 */
public class ResponseModel {

    /**
     * This holds JSON as text. It is null when the reply had no "d" key.
     */
    private String d;

    public String getD() {
        return d;
    }
}
