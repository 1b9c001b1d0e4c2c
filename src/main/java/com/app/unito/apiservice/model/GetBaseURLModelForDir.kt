/*
 * Same Gson-mapped shape as GetBaseURLModel plus a DeleteAppReg flag, with JSON keys taken from
 * the @SerializedName annotations.
 */
package com.app.unito.apiservice.model

import com.google.gson.annotations.SerializedName

class GetBaseURLModelForDir {
    @SerializedName("Action")
    var action: String? = null

    @SerializedName("UserAppType")
    var userAppType: String? = null

    @SerializedName("MySelf")
    var mySelf: String? = null

    @SerializedName("HubToken")
    var hubToken: String? = null

    @SerializedName("TimeZone")
    var timeZone: String? = null

    /**
     * The JSON key comes from the annotation, so the capitalized property name has no effect on
     * the output.
     */
    @SerializedName("DeleteAppReg")
    var DeleteAppReg: String = "0"

    /**
     * Both string flags default to "0" and can never be null.
     */
    @SerializedName("TestServer")
    var testServer: String = "0"

}
