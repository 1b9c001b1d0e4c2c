/*
 * OK handler for the hub confirmation from VersionFragmentOtaClickListener. It clears
 * isClickedOnHub, then has the fragment check whether OTA is enabled.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class VersionFragmentRetryOtaListener(private val listener: VersionFragmentOtaClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        this.listener.fragment.isClickedOnHub = false
        this.listener.fragment.checkOTAEnabled()
    }
}
