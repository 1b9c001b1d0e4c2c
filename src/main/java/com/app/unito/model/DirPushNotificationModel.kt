package com.app.unito.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Gson parses a top-level JSON array of message entries straight into this list.
 */
class DirPushNotificationModel : ArrayList<DirPushNotificationModel.DirPushNotificationModelItem>(){
    /**
     * JSON keys must match SerializedName exactly, including the "HighlyImportent" spelling;
     * private fields are still filled by Gson through reflection, but no other code can read them.
     */
    data class DirPushNotificationModelItem(
        @SerializedName("Active")
        private val active: Int,
        @SerializedName("BaseValue")
        val baseValue: Int,
        @SerializedName("CountValue")
        val countValue: Int,
        @SerializedName("HighlyImportent")
        private val highlyImportent: Int,
        @SerializedName("MessageCode")
        val messageCode: String,
        @SerializedName("MessageDataFrom")
        val messageDataFrom: Int,
        @SerializedName("MessageDataTo")
        val messageDataTo: Int,
        @SerializedName("MessageId")
        private val messageId: String,
        @SerializedName("MidBody")
        val midBody: String,
        @SerializedName("NotificationAction")
        val notificationAction: String,
        @SerializedName("NotificationBodyKey")
        val notificationBodyKey: String,
        @SerializedName("NotificationSubTitle")
        private val notificationSubTitle: String,
        @SerializedName("NotificationTitle")
        val notificationTitle: String,
        @SerializedName("NotificationTitleKey")
        private val notificationTitleKey: String,
        @SerializedName("PostBody")
        private val postBody: String,
        @SerializedName("PreBody")
        val preBody: String,
        @SerializedName("PushNotificationFilterNewId")
        private val pushNotificationFilterNewId: Int,
        @SerializedName("SystemName")
        private val systemName: String,
        @SerializedName("TestModeOnly")
        private val testModeOnly: Int
    )
}
