package com.app.unito.custom

import android.content.Context
import android.util.AttributeSet

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * SwipeRefreshLayout whose "can the child scroll up" test is asked of a callback, for children
 * such as a WebView that the default test can't see into.
 */
class CustomSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    private var canChildScrollUpCallback: CanChildScrollUpCallback? = null

    interface CanChildScrollUpCallback {
        /**
         * Return true while the child can still scroll up. The refresh pull starts only when this
         * is false.
         */
        fun canSwipeRefreshChildScrollUp(): Boolean
    }

    /**
     * Passing null returns to the default test.
     */
    fun setCanChildScrollUpCallback(callback: CanChildScrollUpCallback?) {
        canChildScrollUpCallback = callback
    }

    override fun canChildScrollUp(): Boolean {
        // Without a callback the default test applies.
        return canChildScrollUpCallback?.canSwipeRefreshChildScrollUp() ?: super.canChildScrollUp()
    }
}
