/*
 * Checks the version screen's state when run. If a nearest-device connection is pending, it clears
 * both connecting flags and shows the device versions. Otherwise, if no bootloader SMAPS response
 * has arrived, it tears the connection down and offers a retry dialog. If a response did arrive,
 * it does nothing.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface
import android.util.Log
import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.utils.Utils

internal class BootloaderSmapsRunnable(
    private val versionFragment: VersionFragment
) : Runnable {

    override fun run() {
        if (versionFragment.isConnectingNearestDevices) {
            versionFragment.isConnectingNearestDevices = false
            versionFragment.isConnectingNearestDeviceInHubMode = false
            versionFragment.displayVersionsFromTheDevice()
        } else if (!versionFragment.isGotResponseViaBootloaderSMAPS) {
            Utils.dismissFancyProgressDialog(versionFragment.progressDialog)
            // The stored IS_DEVICE_CONNECT value is set to false before any disconnect call runs.
            Unito.getInstance().sharedPreferences.edit().putBoolean("IS_DEVICE_CONNECT", false).apply()
            Unito.getInstance().disConnectToAnyDevice()
            // The GATT link is disconnected only when the permission check passes; otherwise
            // bluetoothGatt is left as it is.
            if (Unito.getInstance().hashBLEScanPermission()) {
                if (versionFragment.bluetoothGatt != null) {
                    versionFragment.bluetoothGatt!!.disconnect()
                }
            }
            Log.d("RetryConnect", "runnableForBootloaderSMAPS")
            if (versionFragment.homeActivity.alertDialogForOTAError != null) {
                versionFragment.homeActivity.alertDialogForOTAError.dismiss()
            }
            // The earlier normal-message dialog is dismissed before the field is replaced, so the
            // old dialog is not left showing.
            Utils.dismissAlertDialog(versionFragment.displayDialogNormalMessage)
            // Retry re-enters the version screen with false; Cancel passes no listener.
            versionFragment.displayDialogNormalMessage =
                Utils.displayDialogNormalMessage(
                    versionFragment.getString(R.string.app_name),
                    versionFragment.getString(R.string.alert_versions_connect_retry_cancel),
                    versionFragment.getActivity(),
                    versionFragment.getString(R.string.btn_popup_retry),
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        versionFragment.callEntryFunctionOfVersionScreen(
                            false
                        )
                    },
                    versionFragment.getString(R.string.label_cancel),
                    null
                )
        }
    }
}
