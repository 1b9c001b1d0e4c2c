package com.app.unito.view.fragment

import com.app.unito.Unito
import com.app.unito.common.BLEConstant

/**
 * Runs 2 s after a Wi-Fi OTA session that updated only the water system has ended: lifts the
 * OTA hold on BLE auto-reconnect and reconnects to the water system if the link was lost.
 */
internal class DelayedOtaRunnable : Runnable {

    override fun run() {
        // The OTA hold is lifted before any early return, so it never outlives this run.
        BLEConstant.isOTA_40 = false
        val service = Unito.getInstance().bluetoothLEService ?: return
        val address = Unito.getInstance().deviceMacID
        // With no stored address there is nothing to reconnect to.
        if (!service.isDeviceConnected && !address.isNullOrEmpty()) {
            service.connectBLE(address)
        }
    }
}
