/*
 * Holds five nullable string fields, each starting as an empty string.
 */
package com.app.unito.apiservice.model

class DirModeRegistrationModel {
    var Action: String? = ""
    var UserAppType: String? = ""
    var WsBleUuid: String? = ""
    var Id: String? = ""
    var Keyed: String? = ""
}
