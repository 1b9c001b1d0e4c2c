/*
 * Copies fifteen constructor arguments into same-named mutable properties, giving a flat object of
 * registration fields. Every property is a nullable String except
 * AllowAutomaticWaterSystemVersionsUpdate, which is a non-null Int, so callers must always pass a
 * value for it. Every initializer is overwritten in init, so the empty-string defaults never
 * survive construction.
 */
package com.app.unito.apiservice.model

class RegisterVerificationModel(
    Action: String?,
    CompanyCode: String?,
    UserAppDeviceUUID: String?,
    UserAppType: String?,
    MySelf: String?,
    UserPushNotificationToken: String?,
    WithLogo: String?,
    WithWebSocketToken: String?,
    WebServiceError: String?,
    HubToken: String?,
    AppVersion: String?,
    TimeZone: String?,
    TimeZoneId: String?,
    AllowAutomaticWaterSystemVersionsUpdate: Int,
    ScreenName: String?,
) {
    var Action: String? = ""
    /**
     * Declared second but passed last to the constructor, so positional callers must place it
     * after the Int flag.
     */
    var ScreenName: String? = ""
    var CompanyCode: String? = ""
    var UserAppDeviceUUID: String? = ""
    var UserAppType : String? = ""
    var MySelf : String? = ""
    var UserPushNotificationToken : String? = ""
    var WithLogo : String? = ""
    var WithWebSocketToken : String? = ""
    var WebServiceError : String? = ""
    var HubToken : String? = ""
    var AppVersion : String? = ""
    var TimeZone : String? = ""
    var TimeZoneId : String? = ""
    var AllowAutomaticWaterSystemVersionsUpdate : Int = 0

    /**
     * Without this., each name would refer to the constructor parameter, which cannot be
     * reassigned, and the code would not compile.
     */
    init {
        this.Action = Action
        this.ScreenName = ScreenName
        this.CompanyCode = CompanyCode
        this.UserAppDeviceUUID = UserAppDeviceUUID
        this.UserAppType = UserAppType
        this.MySelf = MySelf
        this.UserPushNotificationToken = UserPushNotificationToken
        this.WithLogo = WithLogo
        this.WithWebSocketToken = WithWebSocketToken
        this.WebServiceError = WebServiceError
        this.HubToken = HubToken
        this.AppVersion = AppVersion
        this.TimeZone = TimeZone
        this.TimeZoneId = TimeZoneId
        this.AllowAutomaticWaterSystemVersionsUpdate = AllowAutomaticWaterSystemVersionsUpdate
    }
}
