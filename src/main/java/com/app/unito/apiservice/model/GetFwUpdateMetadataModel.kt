/*
 * Mutable holder of firmware update query fields, most defaulting to empty strings or false.
 */
package com.app.unito.apiservice.model

class GetFwUpdateMetadataModel {
    var SubSystem: String? = ""
    var ProductName: String? = ""
    var FwVersion: String? = ""
    var HubToken: String? = ""
    var MySelf: String? = ""
    var ManualOta: Boolean? = false

    var UserAppType: String? = ""
    /**
     * Unlike the fields above, these two start as null rather than empty.
     */
    var AllowTestVersion: String? = null
    var DeleteAppReg: String? = null
}
