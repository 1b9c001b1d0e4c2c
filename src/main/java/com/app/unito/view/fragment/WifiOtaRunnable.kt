package com.app.unito.view.fragment

import android.content.DialogInterface

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.utils.Utils

/**
 * Time limit of a Wi-Fi OTA session (posted 5 min after the socket connects). A session still
 * running then has failed: it is stopped, its socket closed and the failure shown; OK reloads.
 */
internal class WifiOtaRunnable(private val versionFragment: VersionFragment) : Runnable {

    override fun run() {
        // A finished or failed session has already cleared the flag.
        if (!Unito.getInstance().isUpdateStart_40) return
        // Cleared before the socket is closed; the reader relies on that order.
        Unito.getInstance().isUpdateStart_40 = false
        // Both OTA flags end together with the session.
        BLEConstant.isOTA_40 = false
        versionFragment.isComplete = false
        versionFragment.homeActivity.dismissProgressDialog_40()
        try {
            // Ends the reader loop, which stays silent because the flag is already cleared.
            versionFragment.socket.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Shown whether or not the close succeeded. The empty second label leaves OK as the only
        // way on.
        Utils.displayDialogNormalMessage(
            versionFragment.getString(R.string.app_name),
            versionFragment.getString(R.string.ota_update_failed),
            versionFragment.activity,
            versionFragment.getString(R.string.label_ok),
            DialogInterface.OnClickListener { _, _ -> versionFragment.reload() },
            "",
            null
        )
    }
}
