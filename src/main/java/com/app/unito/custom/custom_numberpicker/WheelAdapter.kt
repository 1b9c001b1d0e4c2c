package com.app.unito.custom.custom_numberpicker

/**
 * Abstract wheel adapter provides common interface for all wheel adapters.
 */
abstract class WheelAdapter {

    /**
     * Attaches the adapter to a [WheelPicker]; does nothing here.
     */
    fun setPicker(picker: WheelPicker) {
    }

    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    abstract val size: Int

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @return the wheel item text
     */
    abstract fun getValue(index: Int): String

    /**
     * Gets a wheel item position by value.
     *
     * @param value the item value
     * @return the wheel item position
     */
    abstract fun getPosition(value: String): Int

    /**
     * Gets a wheel item which has the maximum length of text.
     *
     * @return wheel item with maximum text length
     */
    abstract val textWithMaximumLength: String?

    /**
     * Gets a wheel item index with first valid value
     *
     * @return wheel item index with the first valid value
     */
    open val minValidIndex: Int?
        get() = null

    /**
     * Gets a wheel item index with last valid value
     *
     * @return wheel item index with the last valid value
     */
    open val maxValidIndex: Int?
        get() = null
}
