package com.app.unito.custom.custom_numberpicker

interface OnScrollListener {
    /**
     * Reports a scroll state change of the given picker.
     */
    fun onScrollStateChange(picker: WheelPicker, state: Int)
}
