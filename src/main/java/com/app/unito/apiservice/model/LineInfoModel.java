package com.app.unito.apiservice.model;

/**
 * Response type of getLineInfo; no caller reads its content.
 */
public class LineInfoModel {
}
