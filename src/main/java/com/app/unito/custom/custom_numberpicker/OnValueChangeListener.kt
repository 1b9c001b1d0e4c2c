package com.app.unito.custom.custom_numberpicker

interface OnValueChangeListener {
    /**
     * Values arrive as strings, matching the adapter's getValue output.
     */
    fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String)
}
