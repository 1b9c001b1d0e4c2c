package com.app.unito.model

/**
 * View-type ids; 99 keeps headers clear of the value types.
 */
val VIEW_DOUBLE = 0
val VIEW_INT = 1
val VIEW_BOOLEAN = 2
val VIEW_HEADER = 99

/**
 * The min and max defaults of 0.0 give an empty range unless set; which of doubleValue or
 * boolValue is used follows inputType.
 */
data class SodaSettingsParameter(
    val title: Int? = null,
    val titleParam: Int? = null,
    var doubleValue: Double? = null,
    var boolValue: Boolean? = null,
    val inputType: Int = VIEW_DOUBLE,
    val min: Double = 0.0,
    val max: Double = 0.0,
    val isEnable: Boolean = true,
)
