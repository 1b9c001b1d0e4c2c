/*
 * Bundles a hub token, an integer DeviceType and a string DateType, all set by the constructor.
 */
package com.app.unito.apiservice.model

class GetLineInfoModel(hubToken: String?, DeviceType: Int?, DateType: String?) {
    var HubToken: String? = ""
    var DeviceType: Int? = 0
    var DateType: String? = ""

    /**
     * The parameters share the names DeviceType and DateType, so this. is required to reach the
     * properties.
     */
    init {
        HubToken = hubToken
        this.DeviceType = DeviceType
        this.DateType = DateType
    }
}
