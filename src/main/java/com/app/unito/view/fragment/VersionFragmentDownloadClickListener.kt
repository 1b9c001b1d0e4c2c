/*
 * Click handler for the download button that decides whether a download or update may start. It
 * goes through a fixed order of checks: version type, cloud destination, connection, then pairing
 * rules. An allowed update ends in a confirmation dialog handled by
 * VersionFragmentHubConfirmListener. Every other outcome is a message, a hub MAC lookup, or
 * nothing at all.
 */
package com.app.unito.view.fragment

import android.view.View

import com.app.unito.R
import com.app.unito.common.BLEConstant
import com.app.unito.utils.Utils

internal class VersionFragmentDownloadClickListener(val fragment: VersionFragment) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // A connectionVerType of 40 skips every later check and downloads the OTA file directly.
        if (BLEConstant.connectionVerType == 40) {
            this.fragment.downOTAFile()
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
            Utils.displayDialogNormalMessage(
                this.fragment.getString(R.string.app_name),
                this.fragment.getString(R.string.alert_version_update_in_cloud_forbidden),
                this.fragment.homeActivity
            )
        } else if (this.fragment.isDeviceConnected()) {
            // When pairing is allowed, the confirmation appears only for a hub destination or a
            // product name that matches the cloud. Otherwise the click does nothing.
            if (this.fragment.checkPairingAllowedOrNot()) {
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB || this.fragment.isProductNameIsSameOnCloud) {
                    Utils.displayDialogNormalMessage(
                        this.fragment.getString(R.string.app_name),
                        this.fragment.getMessageForUserBasedOnMode(),
                        this.fragment.activity,
                        this.fragment.getString(R.string.label_ok),
                        VersionFragmentHubConfirmListener(this),
                        this.fragment.getString(R.string.label_cancel),
                        null
                    )
                }
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                // When pairing is not allowed and the destination is direct, a message appears
                // only if no water system is paired.
                if (!this.fragment.homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(
                        this.fragment.getString(R.string.alert_app_system_not_paired),
                        this.fragment.homeActivity
                    )
                }
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                // For a hub destination, compareHub returning false fetches the hub MAC address,
                // while true shows the provisioning message.
                if (!this.fragment.homeActivity.compareHub()) {
                    this.fragment.getHubMacAddress()
                } else {
                    Utils.displayDialogWithoutTitle(
                        this.fragment.getString(R.string.alert_provisioningallowfunction),
                        this.fragment.homeActivity
                    )
                }
            }
        } else {
            // Reached only when isDeviceConnected is false.
            Utils.displayDialogWithoutTitle(
                this.fragment.getString(R.string.alert_connect_device),
                this.fragment.activity
            )
        }
    }
}
