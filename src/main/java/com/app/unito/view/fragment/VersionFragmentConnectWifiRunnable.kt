/*
 * Runnable that closes the given alert dialog and shows a message asking the user to connect to
 * the device's Wi-Fi. Its Go button is handled by VersionFragmentWifiSettingsListener, which opens
 * the Wi-Fi network picker.
 */
package com.app.unito.view.fragment

import androidx.appcompat.app.AlertDialog

import com.app.unito.R
import com.app.unito.utils.Utils

internal class VersionFragmentConnectWifiRunnable(val fragment: VersionFragment, private val alertDialog: AlertDialog) :
    Runnable {
    override fun run() {
        Utils.dismissAlertDialog(this.alertDialog)
        Utils.displayDialogNormalMessage(
            this.fragment.getString(R.string.app_name),
            this.fragment.getString(R.string.alert_message_connect_device_wifi),
            this.fragment.activity,
            this.fragment.getString(R.string.alert_btn_go),
            VersionFragmentWifiSettingsListener(this),
            "",
            null
        )
    }
}
