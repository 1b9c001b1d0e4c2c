package com.app.unito.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Being an ArrayList of items lets Gson fill it directly from a JSON array.
 */
class ConsumableNewModel : ArrayList<ConsumableNewModel.ConsumableNewModelItem>(){
    /**
     * Each SerializedName holds the exact JSON key; renaming a property leaves parsing intact, but
     * changing a key breaks it.
     */
    data class ConsumableNewModelItem(
        @SerializedName("Active")
        private val active: Int,
        @SerializedName("ConsumableId")
        val consumableId: Int,
        @SerializedName("ConsumableName")
        val consumableName: String,
        @SerializedName("ConsumableNameShort")
        val consumableNameShort: String,
        @SerializedName("ConsumableType")
        val consumableType: String,
        @SerializedName("InitialExpirationDays")
        val initialExpirationDays: Int,
        @SerializedName("InitialValue")
        val initialValue: Int,
        @SerializedName("TechModeOnly")
        private val techModeOnly: Int,
        @SerializedName("Units")
        val units: String
    )
}
