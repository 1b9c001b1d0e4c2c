/*
 * Holds a reply's code, message and plain-string data, and defines no accessors.
 */
package com.app.unito.apiservice.model;

public class AlexaResponseModel {

    private Integer code;
    private String msg;
    private String data;
}
