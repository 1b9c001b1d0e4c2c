package com.app.unito.utils

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.app.unito.R
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

/**
 * Only the last snackbar built is held, weakly, so a finished view can be collected.
 */
private var snackBarWeekReference: WeakReference<Snackbar?>? = null

private fun getSnackBarWeekReference(context: Context?, view: View, message: String, length:Int){
    // With no context the stored reference wraps null, so nothing shows.
    val snackbar = if (context != null) Snackbar.make(view, message, length) else null
    snackBarWeekReference = WeakReference(snackbar)
}

/**
 * The default message calls getString on a non-null receiver; a null fragment with the default
 * throws before the null check.
 */
fun Fragment?.showSnackBar(view: View, message:String = this!!.getString(R.string.alert_message_error), length:Int = Snackbar.LENGTH_LONG){
    if (this != null) {
        // This snackbar is replaced at once by the next line, so the view argument never decides
        // the anchor.
        this.activity?.let { getSnackBarWeekReference(it, view, message, length) }
        // The snackbar is finally anchored to the activity's content view
        this.activity?.let { getSnackBarWeekReference(it, activity!!.findViewById(android.R.id.content), message, length) }

        // Null-safe chain: if the reference was cleared, nothing is shown.
        snackBarWeekReference?.get()?.show()
    }
}

fun Fragment?.showSnackBar(view: View, message:Int = R.string.alert_message_error, length:Int = Snackbar.LENGTH_LONG){
    if (this != null) {
        this.activity?.let { getSnackBarWeekReference(it, view, getString(message), length) }

        // Like the String overload, nothing is shown if the activity is null or the snackbar was
        // collected.
        this.activity?.let { snackBarWeekReference?.get()?.show() }
    }
}
