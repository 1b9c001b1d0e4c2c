/*
 * Bundles a hub token, an integer WaterType and a string DateType, all set by the constructor.
 */
package com.app.unito.apiservice.model

class GetChartInfoModel(hubToken: String?, WaterType: Int?, DateType: String?) {
    var HubToken: String? = ""
    var WaterType: Int? = 0
    var DateType: String? = ""

    /**
     * The parameters WaterType and DateType shadow the properties, so this. is needed to assign
     * the properties.
     */
    init {
        HubToken = hubToken
        this.WaterType = WaterType
        this.DateType = DateType
    }
}
