/*
 * Holds push-notification reset data through two constructors: the three-argument one leaves
 * AppPushToken and Language as empty strings, while the five-argument one sets every field.
 */
package com.app.unito.apiservice.model

class NewResetPushNotification {
    var Status: Int? = 0
    var HubToken: String? = ""
    var UserAppDeviceUUID: String? = ""
    var AppPushToken: String? = ""
    var Language: String? = ""

    /**
     * With no primary constructor, the properties keep their initializers until a secondary
     * constructor overwrites them.
     */
    constructor(status: Int?, hubToken: String?, userAppDeviceUUID: String?) {
        Status = status
        HubToken = hubToken
        UserAppDeviceUUID = userAppDeviceUUID
    }

    constructor(
        status: Int?,
        hubToken: String?,
        userAppDeviceUUID: String?,
        appPushToken: String?,
        language: String?
    ) {
        Status = status
        HubToken = hubToken
        UserAppDeviceUUID = userAppDeviceUUID
        AppPushToken = appPushToken
        Language = language
    }


}
