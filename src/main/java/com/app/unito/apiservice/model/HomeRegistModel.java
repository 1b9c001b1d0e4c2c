package com.app.unito.apiservice.model;

/**
 * Response type of homeRegistration; no caller reads its content.
 */
public class HomeRegistModel {
}
