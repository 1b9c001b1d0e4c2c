/*
 * Posted by VersionFragmentTimeoutRunnable two seconds after it disables the water-system button.
 * It enables the hub update button only when connectionVerType is 40 and disables it otherwise.
 */
package com.app.unito.view.fragment

import androidx.appcompat.widget.AppCompatTextView

import com.app.unito.R
import com.app.unito.common.BLEConstant

internal class VersionFragmentEnableRunnable(private val timeout: VersionFragmentTimeoutRunnable) : Runnable {
    override fun run() {
        // isVisible is true only while the view exists, so requireView below does not throw.
        if (this.timeout.fragment.isVisible) {
            if (BLEConstant.connectionVerType == 40) {
                timeout.fragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersionUpdate).isEnabled = true
            } else {
                timeout.fragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersionUpdate).isEnabled = false
            }
        }
    }
}
