/*
 * Timer-driven poll that, while the dashboard fragment is visible, builds a consumable request and
 * writes it through the BLE service of the shared Unito instance. When the write fails, it posts a
 * ConsumableDetailsTaskRunnable to show a connect-device alert.
 */
package com.app.unito.view.fragment

import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.common.PREF

import java.util.TimerTask

/**
 * [TimerTask] that requests the consumable details from the connected device
 * and asks the user to connect the device when the request can't be sent.
 */
class ConsumableDetailsTask(val fragment: DashboardFragment) : TimerTask() {

    override fun run() {
        if (fragment.isVisible) {
            val isOldHWDeviceConnected = PREF.isOldHWDeviceConnected()
            // The request format follows the stored hardware flag, and bytes 3 and 4 of it are
            // copied onto the shared instance.
            val bytes = if (isOldHWDeviceConnected)
                BLEConstant.setRequestForConsumable(1, 0, BLEConstant.GET)
            else
                BLEConstant.getRequestForConsumableNew()
            val unitoInstance: Unito = Unito.getInstance()
            unitoInstance.highMsg = bytes[3]
            unitoInstance.lowMsg = bytes[4]
            unitoInstance.pagename = BLEConstant.PAGE_WATERSYTEM_STATUS
            unitoInstance.msgCategory = Const.TYPE_GET
            val bluetoothLEService = unitoInstance.bluetoothLEService
            // A null BLE service counts as a failed write.
            val isWriteSuccess = bluetoothLEService?.writeRequesttoBLE(bytes)
                    ?: false

            if (!isWriteSuccess) {
                if (!fragment.homeActivity.isFinishing)
                    // TimerTask runs off the main thread, so the alert is posted to the UI thread,
                    // and skipped once the activity is finishing.
                    fragment.homeActivity.runOnUiThread(ConsumableDetailsTaskRunnable(this))
            }
        }
    }
}
