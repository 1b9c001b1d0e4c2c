/*
 * Carries a hub token, a manual OTA flag and a product name, all set at construction.
 */
package com.app.unito.apiservice.model

class FirmwareModel(hubToken: String?, manualOta: Boolean?, productName: String?) {
    var HubToken: String? = ""
    var ManualOta: Boolean? = false
    var ProductName: String? = ""

    /**
     * Null arguments replace the defaults, so those properties end up null.
     */
    init {
        HubToken = hubToken
        ManualOta = manualOta
        ProductName = productName
    }
}
