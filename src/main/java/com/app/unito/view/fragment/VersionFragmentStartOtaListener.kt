/*
 * OK handler for the non-production server warning that starts the fragment's OTA process, just as
 * a production URL does without warning.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class VersionFragmentStartOtaListener(private val listener: VersionFragmentOtaClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        this.listener.fragment.startOtaProcess()
    }
}
