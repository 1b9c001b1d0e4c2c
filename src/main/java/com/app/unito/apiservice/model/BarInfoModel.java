package com.app.unito.apiservice.model;

/**
 * Response type of getBarInfo; no caller reads its content.
 */
public class BarInfoModel {
}
