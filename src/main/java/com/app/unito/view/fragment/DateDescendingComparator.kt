package com.app.unito.view.fragment

import com.app.unito.model.ConsumableModel

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Comparator used to sort based on date, newest first.
 *
 * @param <T> generic class.
 */
internal class DateDescendingComparator<T>(private val formatter: DateTimeFormatter?) : Comparator<T> {

    /**
     * Arguments are swapped so later dates sort first; e.g. 05-03-2021 comes before 01-03-2021
     * under a dd-MM-yyyy pattern.
     */
    override fun compare(o: T, o1: T): Int {
        // Every element must be a ConsumableModel with a date the formatter can parse; otherwise
        // this throws.
        return compareValues(LocalDate.parse((o1 as ConsumableModel).date, formatter),
                LocalDate.parse((o as ConsumableModel?)!!.date, formatter))
    }

}
