/*
 * Runnable that disables the water-system update button at once. It then schedules
 * VersionFragmentEnableRunnable on handlerForTimeoutVersionSMAPS to set the hub update button 2000
 * ms later.
 */
package com.app.unito.view.fragment

import android.util.Log

import androidx.appcompat.widget.AppCompatTextView

import com.app.unito.R

internal class VersionFragmentTimeoutRunnable(val fragment: VersionFragment) : Runnable {
    override fun run() {
        // The log text only labels the step, and no condition is checked here.
        Log.e(
            this.fragment.javaClass.simpleName,
            "::: getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD ::: Update Button = false"
        )
        this.fragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
        this.fragment.handlerForTimeoutVersionSMAPS.postDelayed(VersionFragmentEnableRunnable(this), 2000)
    }
}
