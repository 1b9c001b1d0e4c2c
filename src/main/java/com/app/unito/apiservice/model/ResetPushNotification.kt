/*
 * Copies seven nullable string constructor arguments into same-named mutable properties, in the
 * order they are declared.
 */
package com.app.unito.apiservice.model

class ResetPushNotification(
    Action: String?,
    UserToken: String?,
    HubToken: String?,
    UserPushNotificationToken: String?,
    CompanyCode: String?,
    MySelf: String?,
    WithLogo: String?
) {
    var Action: String? = ""
    var UserToken: String? = ""
    var HubToken: String? = ""
    var UserPushNotificationToken: String? = ""
    var CompanyCode: String? = ""
    var MySelf: String? = ""
    var WithLogo: String? = ""

    /**
     * Every initializer is overwritten here, so the empty-string defaults never survive
     * construction, and a null argument leaves its property null.
     */
    init {
        this.Action = Action
        this.UserToken = UserToken
        this.HubToken = HubToken
        this.UserPushNotificationToken = UserPushNotificationToken
        this.CompanyCode = CompanyCode
        this.MySelf = MySelf
        this.WithLogo = WithLogo
    }


}
