/*
 * Handles OK on the download confirmation from VersionFragmentDownloadClickListener and always
 * sets isFirstTime first. For a hub destination it marks the click as a hub click and has the
 * fragment check whether OTA is enabled. Otherwise it disables the hub update button, records the
 * sub-system as the last clicked type and has the home activity start flashing commands for OTA.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

import androidx.appcompat.widget.AppCompatTextView

import com.app.unito.R
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const

internal class VersionFragmentHubConfirmListener(val listener: VersionFragmentDownloadClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog : DialogInterface,which : Int) {
        this.listener.fragment.isFirstTime = true
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            this.listener.fragment.isClickedOnHub = true
            this.listener.fragment.checkOTAEnabled()
            return
        } else {
            listener.fragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersionUpdate)
                .isEnabled = false
            listener.fragment.homeActivity.lastClickedSystemType = Const.UNITO_SUB_SYSTEM
            listener.fragment.homeActivity.startFlashingCommandsForOTA()
            return
        }
    }
}
