/*
 * Gson-mapped registration object in which each property is written under the capitalized key
 * given in its @SerializedName annotation, so the Kotlin names can differ from the key names.
 * Every field starts null except AllowAutomaticWaterSystemVersionsUpdate, which is a non-null Int
 * starting at 0. Nothing is filled in at construction, so callers set fields one by one after
 * creating the object.
 */
package com.app.unito.apiservice.model

import com.google.gson.annotations.SerializedName

class HomeRegistrationModel {
    @SerializedName("Action")
    var action: String? = null

    @SerializedName("UserAppType")
    var userAppType: String? = null

    @SerializedName("UserName")
    var userName: String? = null

    @SerializedName("UserShortName")
    var userShortName: String? = null

    @SerializedName("UserAppDeviceUUID")
    var userAppDeviceUUID: String? = null

    @SerializedName("UserPushNotificationToken")
    var userPushNotificationToken: String? = null

    @SerializedName("AppVersion")
    var appVersion: String? = null

    @SerializedName("MySelf")
    var mySelf: String? = null

    @SerializedName("CompanyCode")
    var companyCode: String? = null

    /**
     * Stored as a plain nullable string like every other field in this object.
     */
    @SerializedName("UserPassword")
    var userPassword: String? = null

    @SerializedName("HubNetworkMacAddress")
    var hubNetworkMacAddress: String? = null

    @SerializedName("HubToken")
    var hubToken: String? = null

    @SerializedName("HubDescription")
    var hubDescription: String? = null

    @SerializedName("WithLogo")
    var withLogo: String? = null

    @SerializedName("WithWebSocketToken")
    var  withWebSocketToken : String? = null

    @SerializedName("WsProductName")
    var  wsProductName: String? = null

    @SerializedName("TimeZone")
    var timeZone: String? = null

    @SerializedName("TimeZoneId")
    var timeZoneId: String? = null

    @SerializedName("WebServiceError")
    var   webServiceError: String? = null

    /**
     * An Int rather than a String, so it is written as a JSON number, and because it cannot be
     * null, default Gson settings always include it, while null fields are left out.
     */
    @SerializedName("AllowAutomaticWaterSystemVersionsUpdate")
    var AllowAutomaticWaterSystemVersionsUpdate : Int = 0

}
