/*
 * Gson-mapped object whose properties are written under the capitalized key named in each
 * @SerializedName annotation, not under the camelCase property name.
 */
package com.app.unito.apiservice.model

import com.google.gson.annotations.SerializedName

class GetBaseURLModel {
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
     * The only non-null property here, defaulting to the string "0" unless the caller sets it.
     */
    @SerializedName("TestServer")
    var testServer: String = "0"

}
