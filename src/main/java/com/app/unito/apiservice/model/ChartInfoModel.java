package com.app.unito.apiservice.model;

/**
 * Response type of getChartInfo; no caller reads its content.
 */
public class ChartInfoModel {
}
