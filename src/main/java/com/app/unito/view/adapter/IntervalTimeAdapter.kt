/*
 * Feeds a fixed array of strings to a number-picker wheel. Indices one lap outside the range wrap
 * around to the other end, positions are looked up by text, and the longest entry is exposed.
 */
package com.app.unito.view.adapter

import com.app.unito.custom.custom_numberpicker.WheelAdapter
import com.app.unito.custom.custom_numberpicker.clamp

class IntervalTimeAdapter(
    private var items: Array<String>
) : WheelAdapter() {

    val minIndex: Int
        get() = 0

    val maxIndex: Int
        get() = size - 1

    override val size: Int
        get() = items.size

    /**
     * With size 5, index -1 falls in the second branch and returns `items[4]`. Index 5 falls in
     * the third branch and returns `items[0]`.
     */
    override fun getValue(index: Int): String {
        return when {
            index in minIndex..maxIndex -> {
                items[index]
            }
            index <= maxIndex -> {
                items[index + size]
            }
            index >= minIndex -> {
                items[index - size]
            }
            else -> {
                ""
            }
        }
    }

    override fun getPosition(vale: String): Int {
        // `indexOf` gives -1 when the value is missing. That result is passed through `clamp` with
        // the 0..maxIndex bounds.
        return items.indexOf(vale).clamp(min = minIndex, max = maxIndex)
    }

    /**
     * Scans the items once and keeps the first of the longest strings, because the comparison is
     * strict. An empty array leaves `text` null, which `orEmpty` turns into an empty string.
     */
    override val textWithMaximumLength: String get() {
        var text: String? = null
        if (items.isNotEmpty()) {
            text = items.first()
            val lastIndex = items.lastIndex
            if (lastIndex != 0) {
                var maxLength = text.length
                for (index in 1..lastIndex) {
                    val newText: String = items[index]
                    val newLength: Int = newText.length
                    if (maxLength < newLength) {
                        text = newText
                        maxLength = newLength
                    }
                }
            }
        }
        return text.orEmpty()
    }

}
