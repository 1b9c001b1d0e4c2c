/*
 * Copies ten nullable string constructor arguments into same-named mutable properties, in the
 * order they are declared.
 */
package com.app.unito.apiservice.model

class RequestPasswordSetModel(
    Action: String?,
    CompanyCode: String?,
    UserAppDeviceUUID: String?,
    UserAppType: String?,
    MySelf: String?,
    WithLogo: String?,
    UserName: String?,
    UserPassword: String?,
    HubToken: String?,
    UserPasswordCode: String?
) {
    var Action: String? = ""
    var CompanyCode: String? = ""
    var UserAppDeviceUUID: String? = ""
    var UserAppType : String? = ""
    var MySelf : String? = ""
    var WithLogo : String? = ""
    var UserName : String? = ""
    var UserPassword : String? = ""
    var HubToken : String? = ""
    var UserPasswordCode : String? = ""

    /**
     * this. selects the property, since the bare name means the constructor parameter. A null
     * argument replaces the empty-string default with null, and every default is overwritten here.
     */
    init {
        this.Action = Action
        this.CompanyCode = CompanyCode
        this.UserAppDeviceUUID = UserAppDeviceUUID
        this.UserAppType = UserAppType
        this.MySelf = MySelf
        this.WithLogo = WithLogo
        this.UserName = UserName
        this.UserPassword = UserPassword
        this.HubToken = HubToken
        this.UserPasswordCode = UserPasswordCode
    }
}
