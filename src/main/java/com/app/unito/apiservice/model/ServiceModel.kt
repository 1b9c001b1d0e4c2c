/*
 * Holds one request or response body for the API service as a mutable record mapped by Gson. Each
 * property's @SerializedName fixes its JSON key, and telephone travels under the key "mobile".
 */
package com.app.unito.apiservice.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 */
data class ServiceModel(

    @SerializedName("action") var action: String = "",

    @SerializedName("firstName") var firstName: String = "",

    @SerializedName("lastName") var lastName: String = "",

    @SerializedName("mobile") var telephone: String = "",

    @SerializedName("country") var country: String = "",

    @SerializedName("email") var email: String = "",

    @SerializedName("hubToken") var hubToken: String = "",

    @SerializedName("userAppType") var userAppType: String = "",

    @SerializedName("userAppDeviceUUID") var userAppDeviceUUID: String = "",

    @SerializedName("paired") var paired: Int = 0,

    @SerializedName("wsProductName") var wsProductName: String = "",

    @SerializedName("wsFwVer") var wsFwVer: String = "",

    @SerializedName("language") var language: String = "",

    @SerializedName("helpdeskCode") var helpdeskCode: String = ""

)
