/*
 * Dialog button handler that calls the version screen's entry function with false, whichever
 * button or dialog triggered it.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class VersionFragmentCheckOtaListener(private val receiver: VersionFragmentReceiver) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        this.receiver.fragment.callEntryFunctionOfVersionScreen(false)
    }
}
