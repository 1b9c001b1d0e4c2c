/*
 * Click handler for the OTA update button, with the same order of checks as the download button
 * but its own endings. Version type 40 opens the hotspot. A hub destination asks for confirmation
 * through VersionFragmentRetryOtaListener. Other allowed updates start the OTA process, first
 * showing a warning when the saved OTA file URL looks like a test server. Failing checks end in a
 * message, a hub MAC lookup, or nothing.
 */
package com.app.unito.view.fragment

import android.view.View

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.utils.Utils

internal class VersionFragmentOtaClickListener(val fragment: VersionFragment) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // The app-wide isUpdateStart_40 flag is set before the hotspot opens, and no other check
        // runs on this path.
        if (BLEConstant.connectionVerType == 40) {
            Unito.getInstance().isUpdateStart_40 = true
            fragment.openHotsport()
            return
        }
        // Every click that is not version 40 clears isESPOTA before any branch is chosen.
        this.fragment.homeActivity.isESPOTA = false
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
            Utils.displayDialogNormalMessage(
                this.fragment.getString(R.string.app_name),
                this.fragment.getString(R.string.alert_version_update_in_cloud_forbidden),
                this.fragment.homeActivity
            )
        } else if (!this.fragment.isDeviceConnected() && !this.fragment.homeActivity
                .isDeviceConnected(true)
        ) {
            // Reached only when neither the fragment nor the home activity's
            // isDeviceConnected(true) reports a connection.
            Utils.displayDialogWithoutTitle(
                this.fragment.getString(R.string.alert_connect_device),
                this.fragment.activity
            )
        } else if (this.fragment.checkPairingAllowedOrNot()) {
            // If the destination is not a hub and the product name does not match the cloud, the
            // click does nothing.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB || this.fragment.isProductNameIsSameOnCloud) {
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                    // OK clears isClickedOnHub and checks whether OTA is enabled, in contrast with
                    // the download path, which sets it.
                    Utils.displayDialogNormalMessage(
                        this.fragment.getString(R.string.app_name),
                        this.fragment.getMessageForUserBasedOnMode(),
                        this.fragment.activity,
                        this.fragment.getString(R.string.label_ok),
                        VersionFragmentRetryOtaListener(this),
                        this.fragment.getString(R.string.label_cancel),
                        null
                    )
                    return
                }
                // Warn before updating from a non-production server
                if (Unito.getInstance().sharedPreferences.getString("OTA_FILE_BASE_URL", "")
                        ?.contains("test") == true
                ) {
                    // A saved OTA file URL containing "test" shows a red-button warning that names
                    // the saved BASE_URL. OK then starts OTA through
                    // VersionFragmentStartOtaListener.
                    val displayDialogNormalMessageWithRedButton =
                        Utils.displayDialogNormalMessageWithRedButton(
                            fragment.getString(R.string.label_warning),
                            fragment.getString(
                                R.string.alert_message_not_production,
                                Unito.getInstance().sharedPreferences.getString("BASE_URL", "")
                            ),
                            fragment.requireActivity(),
                            fragment.getString(R.string.label_ok),
                            VersionFragmentStartOtaListener(this),
                            fragment.getString(R.string.label_cancel),
                            null
                        )
                    // The warning dialog is kept on the fragment's displayDialogNormalMessage
                    // field so the fragment can reach it later.
                    fragment.displayDialogNormalMessage = displayDialogNormalMessageWithRedButton
                    return
                }
                // Any other saved URL starts the OTA process without a warning.
                this.fragment.startOtaProcess()
            }
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            if (!this.fragment.homeActivity.checkWaterSystemPaired()) {
                Utils.displayDialogWithoutTitle(
                    this.fragment.getString(R.string.alert_app_system_not_paired),
                    this.fragment.homeActivity
                )
            }
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            if (!this.fragment.homeActivity.compareHub()) {
                this.fragment.getHubMacAddress()
            } else {
                Utils.displayDialogWithoutTitle(
                    this.fragment.getString(R.string.alert_provisioningallowfunction),
                    this.fragment.homeActivity
                )
            }
        }
    }
}
