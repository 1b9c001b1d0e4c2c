package com.app.unito.view.fragment

import android.app.Activity
import android.app.Dialog

import androidx.annotation.LayoutRes

/**
 * Dialog that shows a layout as it is (for example the wait-while-the-water-system-restarts
 * notice). It opens when created; closing it is reported through [OnMyDialogResult].
 */
class SurokhDialog(@LayoutRes layout: Int, activity: Activity) : Dialog(activity) {

    interface OnMyDialogResult {
        fun finish(title: String, dontShow: Boolean)
    }

    private var dialogResult: OnMyDialogResult? = null

    init {
        setContentView(layout)
        // Back dismisses the dialog, and that dismissal is reported too.
        setCancelable(true)
        // Every dismissal reports ("", false). A listener set after the dialog closes hears
        // nothing.
        setOnDismissListener { dialogResult?.finish("", false) }
        // Shown from the constructor, so setDialogResult must be chained right after construction.
        if (!activity.isFinishing) show()
    }

    fun setDialogResult(dialogResult: OnMyDialogResult): SurokhDialog {
        this.dialogResult = dialogResult
        return this
    }
}
