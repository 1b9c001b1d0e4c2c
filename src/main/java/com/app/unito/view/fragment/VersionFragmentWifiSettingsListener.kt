/*
 * Go-button handler for the connect-to-Wi-Fi prompt. It sets the app-wide isUpdateStart_40 flag,
 * then opens the system Wi-Fi network picker for a result.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager

import com.app.unito.Unito

internal class VersionFragmentWifiSettingsListener(private val runnable: VersionFragmentConnectWifiRunnable) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        Unito.getInstance().isUpdateStart_40 = true
        val intent = Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)
        intent.putExtra("only_access_points", true)
        intent.putExtra("extra_prefs_show_button_bar", true)
        // The picker's result comes back to the fragment's onActivityResult under its
        // MY_REQUEST_OTA request code.
        this.runnable.fragment.startActivityForResult(
            intent,
            this.runnable.fragment.MY_REQUEST_OTA
        )
    }
}
