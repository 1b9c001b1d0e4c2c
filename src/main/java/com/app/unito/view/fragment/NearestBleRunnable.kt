package com.app.unito.view.fragment

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.model.BLEModel
import com.app.unito.utils.Utils

/**
 * Runs SCAN_PERIOD (7 s) after the version screen starts its scan: stops the scan, then connects
 * to the strongest device found. With no device found it offers a retry.
 */
internal class NearestBleRunnable(val versionFragment: VersionFragment) : Runnable {

    override fun run() {
        // The scan is stopped first so the list no longer changes while it is sorted and copied.
        versionFragment.scanLeDevice(false)
        val bleList = versionFragment.bleList
        // Every entry needs a device and an RSSI text that parses as an integer; otherwise the
        // sort or the lookup throws.
        if (bleList.size > 0) {
            // Sorts by descending signal so index 0 is the strongest device; the RSSI is kept as
            // text, so it is compared as a number.
            bleList.sortWith(Comparator<BLEModel> { lhs, rhs ->
                rhs.rssi!!.toInt().compareTo(lhs.rssi!!.toInt())
            })
            // Copied before clearing, so the shared list is empty for the next scan.
            val connectingDevices = ArrayList<BLEModel>(bleList)
            bleList.clear()
            // Connects only to the single strongest match; the rest of the list is discarded.
            val device = connectingDevices[0].bluetoothDevice!!
            versionFragment.connectBLEDevice(device.address)
            versionFragment.dirModeConnectedDeviceName = device.name
            versionFragment.dirModeConnectedDeviceAddress = device.address
            // Also stored in Unito so the connected device outlives this fragment.
            Unito.getInstance().dirModeConnectedDeviceName = versionFragment.dirModeConnectedDeviceName
            Unito.getInstance().dirModeConnectedDeviceAddress = versionFragment.dirModeConnectedDeviceAddress
        } else if (versionFragment.isVisible) {
            Utils.dismissFancyProgressDialog(versionFragment.progressDialog)
            // Any earlier message is dismissed first so only one retry dialog is open.
            Utils.dismissAlertDialog(versionFragment.displayDialogNormalMessage)
            versionFragment.displayDialogNormalMessage = Utils.displayDialogNormalMessage(
                versionFragment.getString(R.string.app_name),
                versionFragment.getString(R.string.alert_versions_connect_retry_cancel),
                versionFragment.activity,
                versionFragment.getString(R.string.btn_popup_retry),
                NearestBleRetryClickListener(this),
                versionFragment.getString(R.string.label_cancel),
                null
            )
        }
    }
}
