package com.app.unito.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.common.PREF
import com.app.unito.utils.Utils
import com.app.unito.view.activity.HomeActivity

import java.io.File

/** The receiver of the version screen, under the name its dialog listeners use. */
typealias VersionFragmentReceiver = VersionBroadcastReceiver

/**
 * Keeps a hard reference to the fragment it drives; every branch reaches the fragment's view,
 * handlers, runnables and flags through this one object.
 */
class VersionBroadcastReceiver(private val versionFragment: VersionFragment):BroadcastReceiver() {
    /**
     * Read-only access to the same fragment for code that holds only the receiver, such as the
     * dialog listeners named in the type alias above.
     */
    val fragment: VersionFragment get() = versionFragment
    /**
     * Dispatches on the intent action; every branch first checks that the intent is non-null, and
     * all the work sits inside one try block.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        try{
            // In cloud mode both update labels are hidden before any action is examined, so this
            // happens for every broadcast, even one that a later debounce drops.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD){
                versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersionUpdate).visibility = View.GONE
                versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersionUpdate).visibility = View.GONE
            }
            // Direct-mode OTA progress; the reply's second byte tells whether the device has
            // accepted the checksum.
            if (intent != null && intent.action.equals("DIR_MODE_OTA_PROCESS_FOR_VERSIONcom.app.unito", ignoreCase = true)){
                // The 100 ms debounce is skipped when connectionVerType is 40, so in that case
                // every broadcast of this action is processed. Example: with mLastClickTime at
                // 5000 ms, a broadcast at 5060 ms returns here and one at 5120 ms is accepted and
                // moves the clock to 5120.
                if (BLEConstant.connectionVerType != 40) {
                    if (SystemClock.elapsedRealtime() - versionFragment.mLastClickTime < 100L) {
                        return
                    }
                    versionFragment.mLastClickTime = SystemClock.elapsedRealtime()
                }
                // Any reply of this action cancels the pending bootloader timeout, even one that
                // is not the checksum message.
                versionFragment.handlerForTimeoutBootloaderSMAPS.removeCallbacks(versionFragment.runnableForBootloaderSMAPS)
                val bleval = intent.getByteArrayExtra(versionFragment.getString(R.string.key_value))
                if (bleval != null && bleval.isNotEmpty()) {
                    // On the checksum reply the app records that direct-mode OTA has begun and
                    // resets both stored firmware versions to "0", both in the preferences and on
                    // HomeActivity. This keeps a stale version from being shown while the device
                    // is being reflashed.
                    if (bleval[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1) {
                        Unito.getInstance().sharedPreferences.edit().putBoolean("IS_DIR_MODE_OTA_STARTED", true).apply()
                        // Tells the fragment that the bootloader command got an answer, so its own
                        // timeout logic treats the step as answered.
                        versionFragment.isGotResponseViaBootloaderSMAPS = true
                        Log.e("SMAPS connected","Version Fragment ::: MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1::: setDirModeDeviceConnected = false")
                        Unito.getInstance().setDirModeDeviceConnected(false)
                        // This editor collects both version resets but is applied only further
                        // down, after the device name and address have been saved through separate
                        // editors.
                        val editor = Unito.getInstance().sharedPreferences.edit()
                        editor.putString("VERSION_HUB_FW", "0")
                        editor.putString("VERSION_WS_FW", "0")
                        versionFragment.homeActivity.setVersionFWWaterSystem("0")
                        versionFragment.homeActivity.setVersionFWHUB("0")
                        // Only non-empty values are saved, so an empty name or address never
                        // overwrites the ones already stored.
                        if (versionFragment.dirModeConnectedDeviceName.isNotEmpty()) {
                            PREF.saveBLEName(versionFragment.dirModeConnectedDeviceName)
                        }
                        if (versionFragment.dirModeConnectedDeviceAddress.isNotEmpty()) {
                            PREF.saveBLEUUID(versionFragment.dirModeConnectedDeviceAddress)
                            Unito.getInstance().sharedPreferences.edit().putString("CONNECTED_DEVICE_ADDRESS", versionFragment.dirModeConnectedDeviceAddress).apply()
                        }
                        editor.apply()
                        // After the state is reset, the fragment refreshes its debug display and
                        // HomeActivity checks whether an OTA file is already waiting to be sent.
                        versionFragment.displayTestVariables()
                        versionFragment.homeActivity.checkForExistingOTAFile()
                    }
                }
            } else if (intent != null && intent.action.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {
                // Connection-established broadcast; here the debounce always applies, whatever the
                // connection type.
                if (SystemClock.elapsedRealtime() - versionFragment.mLastClickTime < 100L) {
                    return
                }
                versionFragment.mLastClickTime = SystemClock.elapsedRealtime()
                // A connection ends any wait, so the progress dialog is closed and both the
                // bootloader timeout and the general timeout are cancelled before the mode decides
                // what comes next.
                Utils.dismissFancyProgressDialog(versionFragment.progressDialog)
                versionFragment.handlerForTimeoutBootloaderSMAPS.removeCallbacks(versionFragment.runnableForBootloaderSMAPS)
                versionFragment.handler_for_timeout.removeCallbacks(versionFragment.runnable_timeout)
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    // The nearest device the screen chose is now the connected one, so its version can be asked for.
                    if (intent.getStringExtra(versionFragment.getString(R.string.key_address)) == versionFragment.dirModeConnectedDeviceAddress)
                        Unito.getInstance().sharedPreferences.edit().putString("CONNECTED_DEVICE_ADDRESS", versionFragment.dirModeConnectedDeviceAddress).apply()
                    versionFragment.handler_for_timeout.removeCallbacks(versionFragment.runnable_timeout)
                    versionFragment.handlerForTimeoutBootloaderSMAPS.removeCallbacks(versionFragment.runnableForBootloaderSMAPS)
                    // Clears the bootloader flags so the next SMAPS exchange on this new
                    // connection starts fresh.
                    versionFragment.isGotResponseViaBootloaderSMAPS = false
                    versionFragment.isBootLoaderCommandExecuting = false
                    // A reconnect that follows a started and successful OTA means the device has
                    // come back after the update, so the success path runs. Any other direct-mode
                    // connection restarts the screen's entry flow instead.
                    if ( versionFragment.isUpdateStart &&  versionFragment.isGotSuccessInOTA) {
                        // The OTA image file whose path was saved under DIR_MODE_OTA_FILE_PATH is
                        // deleted once the update has finished; an empty or missing path is
                        // skipped.
                        var lastFile = Unito.getInstance().sharedPreferences.getString("DIR_MODE_OTA_FILE_PATH", "")
                        if (TextUtils.isEmpty(lastFile).not()){
                            val file = File(lastFile)
                            if ( file.exists()){
                                file.delete()
                                Log.e(versionFragment.TAG,"lastFile 升级完成删除文件")
                            }
                        }
                        // Shows the update-done alert with a note that the water system is
                        // rebooting; pressing OK opens a SurokhDialog with the restart-wait
                        // layout.
                        Utils.displayDialogNormalMessage(
                            versionFragment.getString(R.string.app_name),
                            versionFragment.getString(R.string.alert_version_update) + "\nwaiting for water system to reboot",
                            versionFragment.homeActivity,
                            "OK",
                            { _, _ ->
                                SurokhDialog(
                                    R.layout.alert_dialog_restart_wait_water_system,
                                    versionFragment.requireActivity()
                                ).setDialogResult(object : SurokhDialog.OnMyDialogResult {
                                    override fun finish(title:String,dontShow:Boolean) {
                                    }
                                })
                            },
                            "",
                            null
                        )
                        // Clears the OTA state on both the fragment and BLEConstant. Setting
                        // isDisconnect to false means a later disconnect broadcast will not show
                        // the OTA-failed dialog. The fragment's success runnable then runs 2000 ms
                        // later.
                        versionFragment.homeActivity.setNewFWAvailableForWaterSystem(false)
                        versionFragment.isUpdateStart = false
                        BLEConstant.isOta = false
                        versionFragment.isDisconnect = false
                        versionFragment.handlerForTimeoutInSuccesssfulOTA.postDelayed(
                            versionFragment.runnableForSuccessfulOTA,2000)
                    } else {
                        versionFragment.callingEntryFunctionAfterTimeout()
                    }
                }else if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                    // In hub or cloud mode this flag is read by the VERSION branch: when the next
                    // version reply arrives, it clears the flag, closes the progress dialog and
                    // restarts the entry flow. Returning here skips nothing else, since this
                    // branch has no later steps.
                    versionFragment.isConnectingNearestDeviceInHubMode = true
                    versionFragment.displayVersionsFromTheDevice()
                    return
                }
            } else if (intent != null && intent.action.equals("HUBMACADDRESScom.app.unito", ignoreCase = true)) {
                // Hub MAC address reply. Bytes 3 and 4 identify the message, byte 6 gives the
                // payload length, and the payload starts at index 7.
                if (SystemClock.elapsedRealtime() - versionFragment.mLastClickTime < 100L) {
                    return
                }
                versionFragment.mLastClickTime = SystemClock.elapsedRealtime()
                val bleval = intent.getByteArrayExtra(versionFragment.getString(R.string.key_value))
                if (bleval != null && bleval[3] == BLEConstant.MSGID_HUB_MAC_ADDRESS_1) {
                    if (bleval[4] == BLEConstant.MSGID_HUB_MAC_ADDRESS_2) {
                        val macArray = ByteArray(6)
                        val bleLen = bleval [6]
                        // At least six payload bytes are required. Example: with length 6, indexes
                        // 7 to 12 are copied into macArray; with length 5, only the log line below
                        // runs and nothing is stored.
                        if (bleLen >= macArray.size) {
                            System.arraycopy(bleval,7, macArray, 0,  macArray.size)
                            val connectedHubMacAddress =  Utils.convertByteToMacAddress(macArray)
                            // A non-empty MAC string is stored as the connected hub address, and
                            // then the fragment re-runs its entry flow, which can now use that
                            // address.
                            if (!TextUtils.isEmpty(connectedHubMacAddress)){
                                Unito.getInstance().sharedPreferences.edit().putString("CONNECTED_HUB_MAC_ADDRESS",connectedHubMacAddress).apply()
                                versionFragment.callingEntryFunctionAfterTimeout()
                            }
                        } else {
                            Log.i(versionFragment.TAG, "bleval array data length is less than macArray")
                        }
                    }
                } else if (bleval != null && bleval[3] == BLEConstant.START_ESP_OTA_1) {
                    if (bleval[4] == BLEConstant.START_ESP_OTA_2) {
                    }
                }
            } else if (intent != null && intent.action != null && intent.action!!.equals("VERSIONcom.app.unito", ignoreCase = true)
            ) {
                // Any version reply marks direct-mode OTA as not started; this is the counterpart
                // of the flag set when the checksum reply arrives.
                Unito.getInstance().sharedPreferences.edit().putBoolean("IS_DIR_MODE_OTA_STARTED", false).apply()
                // In direct mode with connectionVerType other than 40, replies closer than 100 ms
                // apart are dropped. In other modes the clock is still moved forward but nothing
                // is dropped, and with type 40 the clock is left unchanged.
                if ( BLEConstant.connectionVerType != 40) {
                    if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                        if ( SystemClock.elapsedRealtime() - versionFragment.mLastClickTime < 100L) {
                            return
                        }
                    }
                    versionFragment.mLastClickTime = SystemClock.elapsedRealtime()
                }
                val bleval = intent.getByteArrayExtra(versionFragment.activity!!.getString(R.string.key_value))
                var localVersionFwHw : String
                // A reply is parsed only when byte 6 equals 11. Byte 6 is the position other
                // branches read as the payload length, and the fields below occupy exactly the
                // eleven bytes at indexes 7 to 17.
                if (bleval != null && bleval.isNotEmpty() && bleval[6] == 11.toByte()) {
                    // These flags tell the fragment that the version request was answered and that
                    // no further PCBA connection check is needed, and the version and bootloader
                    // timeouts are cancelled below.
                    versionFragment.isGotResponseViaVersionSMAPS = true
                    versionFragment.isNeedToCheckPCBAIsConnected = false
                    if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                        Log.e("SMAPS connected","Version Fragment ::: APP_DIRECT ::: setDirModeDeviceConnected = true")
                        Unito.getInstance().setDirModeDeviceConnected(true)
                    }
                    if (versionFragment.dirModeConnectedDeviceName.isNotEmpty()) {
                        PREF.saveBLEName(versionFragment.dirModeConnectedDeviceName)
                    }
                    if (versionFragment.dirModeConnectedDeviceAddress.isNotEmpty()) {
                        PREF.saveBLEUUID(versionFragment.dirModeConnectedDeviceAddress)
                        Unito.getInstance().sharedPreferences.edit().putString("CONNECTED_DEVICE_ADDRESS", versionFragment.dirModeConnectedDeviceAddress).apply()
                    }
                    versionFragment.handlerForTimeoutVersionSMAPS.removeCallbacks(versionFragment.runnableForVersionSMAPS)
                    versionFragment.handlerForTimeoutBootloaderSMAPS.removeCallbacks(versionFragment.runnableForBootloaderSMAPS)
                    // Parsing happens only while isFirstTime is set. Only the last fallback branch
                    // clears it, so the other branches keep handling later version replies too.
                    if (versionFragment.isFirstTime) {
                        // Each byte is turned into one character by its code point, and the
                        // characters are then joined. Example: bytes
                        // 48,49,48,50,48,51,52,48,48,49,50 at indexes 7 to 17 give major "01",
                        // minor "02", patch "03", byte24 "4" and build "0012". The stored version
                        // is then "20"+"01"+"02"+"03"+"4" = "20010203".
                        val byte18 = bleval[7].toInt().toChar().toString()
                        val byte19 = bleval[8].toInt().toChar().toString()
                        val wsNewFwMajor = byte18 + byte19
                        val btye20 = bleval[9].toInt().toChar().toString()
                        val byte21 = bleval[10].toInt().toChar().toString()
                        val wsNewFwMinor = btye20 + byte21
                        val btye22 = bleval[11].toInt().toChar().toString()
                        val byte23 = bleval[12].toInt().toChar().toString()
                        val wsNewFwPatch = btye22 + byte23
                        val byte24 = bleval[13].toInt().toChar().toString()
                        val byte25 = bleval[14].toInt().toChar().toString()
                        val byte26 = bleval[15].toInt().toChar().toString()
                        val byte27 = bleval[16].toInt().toChar().toString()
                        val byte28 = bleval[17].toInt().toChar().toString()
                        val wsFwBuildNumber = byte25+byte26+byte27+byte28
                        // The label arguments are passed in the order patch, minor, major, the
                        // character at index 13, and build number; the string resource decides how
                        // they are laid out.
                        val subSys =versionFragment.activity!!.getString(R.string.lbl_version,wsNewFwPatch,wsNewFwMinor,wsNewFwMajor,byte24,wsFwBuildNumber)
                        // water system version check
                        if ( bleval[3] == BLEConstant.MSGID_WATER_SYSTEM_VERSION_1 &&  bleval[4] == BLEConstant.MSGID_WATER_SYSTEM_VERSION_2){
                            // If isVersionAvailable rejects the packet, the label shows the
                            // unavailable text and both cached water-system versions become "0",
                            // so later comparisons see no firmware.
                            if (versionFragment.isVersionAvailable(bleval)) {
                                versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersion).text = subSys
                                localVersionFwHw = "20" + wsNewFwMajor + wsNewFwMinor + wsNewFwPatch + byte24
                                // In this branch the cached FW value holds only the single
                                // character from index 13, while the preferences and HomeActivity
                                // receive the full "20..." string.
                                versionFragment.versionFWWaterSystem = byte24
                                versionFragment.versionHWWaterSystem = wsFwBuildNumber
                                Log.e("Version", "WS FW Version " + byte24)
                                Log.e("Version", "WS HW Version " + wsFwBuildNumber)
                                Log.e("Version", "WS New FW Version " +     localVersionFwHw)
                                versionFragment.homeActivity.setVersionFWWaterSystem(localVersionFwHw)
                                val editor = Unito.getInstance().sharedPreferences.edit()
                                editor.putString("VERSION_WS_FW", localVersionFwHw)
                                editor.apply()
                                Log.e("SMAPS connected","Version Fragment ::: MSGID_WATER_SYSTEM_VERSION_1 else part ::: setDirModeDeviceConnected = true")
                                Unito.getInstance().setDirModeDeviceConnected(true)
                                // After the water-system version is stored, the fragment checks
                                // whether an OTA update for the water system is possible.
                                versionFragment.checkWhetherOTAPossible(Const.UNITO_WATER_SYSTEM)
                            }else{
                                versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersion).text = versionFragment.activity!!.getString(R.string.lbl_unavailable)
                                versionFragment.versionFWWaterSystem = "0"
                                versionFragment.versionHWWaterSystem = "0"
                            }
                        }
                        // hub version check
                        else if ( bleval[3] == BLEConstant.MSGID_HUB_VERSION_1 &&  bleval[4] == BLEConstant.MSGID_HUB_VERSION_2){
                            // With connectionVerType 40, a hub-version message is read in one of
                            // two ways. If byte 2 is 11, it is the hub's own version and goes to
                            // the Wi-Fi label. Otherwise it is treated as a water-system version
                            // and goes to the water-system label.
                            if ( BLEConstant.connectionVerType == 40) {
                                if (bleval[2] == 11.toByte()) {
                                    val byte18 = bleval[7].toInt().toChar().toString()
                                    val byte19 = bleval[8].toInt().toChar().toString()
                                    val hubNewFwMajor = byte18 + byte19
                                    val btye20 = bleval[9].toInt().toChar().toString()
                                    val byte21 = bleval[10].toInt().toChar().toString()
                                    val hubNewFwMinor = btye20 + byte21
                                    val btye22 = bleval[11].toInt().toChar().toString()
                                    val byte23 = bleval[12].toInt().toChar().toString()
                                    val hubNewFwPatch = btye22 + byte23
                                    val btye24 = bleval[13].toInt().toChar().toString()
                                    val byte25 = bleval[14].toInt().toChar().toString()
                                    val byte26 = bleval[15].toInt().toChar().toString()
                                    val byte27 = bleval[16].toInt().toChar().toString()
                                    val byte28 = bleval[17].toInt().toChar().toString()
                                    val hubFwBuildVersion = btye24
                                    val hubFwBuildNumber = byte25+byte26+byte27+byte28
                                    // The hub label takes only four arguments; the four-character
                                    // build number is not shown but is stored as the hub HW
                                    // version.
                                    val subSys = versionFragment.activity!!.getString(R.string.hub_version,hubNewFwPatch,hubNewFwMinor,hubNewFwMajor,hubFwBuildVersion)
                                    if (versionFragment.isVersionAvailable(bleval)) {
                                        versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWifiVersion).text = subSys
                                        versionFragment.newFWVersionString = "20" + hubNewFwMajor + hubNewFwMinor + hubNewFwPatch + hubFwBuildVersion
                                        versionFragment.versionFWHUB = hubFwBuildVersion
                                        versionFragment.versionHWHUB = hubFwBuildNumber
                                        Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: Hub FwVersion $hubFwBuildVersion")
                                        Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: Hub HwVersion $hubFwBuildNumber")
                                        versionFragment.homeActivity.setVersionFWHUB(versionFragment.newFWVersionString)
                                        val editor = Unito.getInstance().sharedPreferences.edit()
                                        editor.putString("VERSION_HUB_FW", versionFragment.newFWVersionString)
                                        editor.putString("VERSION_HUB_HW",versionFragment.versionHWHUB)
                                        editor.apply()
                                    }else{
                                        versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWifiVersion).text = versionFragment.activity!!.getString(R.string.lbl_unavailable)
                                        // When the hub version is unavailable, the hub update
                                        // button is disabled and both cached hub versions are
                                        // cleared to empty strings.
                                        versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersionUpdate).isEnabled = false
                                        versionFragment.versionFWHUB = ""
                                        versionFragment.versionHWHUB = ""
                                    }
                                } else {
                                    val byte18 = bleval[7].toInt().toChar().toString()
                                    val byte19 = bleval[8].toInt().toChar().toString()
                                    val hubNewFwMajor = byte18 + byte19
                                    val btye20 = bleval[9].toInt().toChar().toString()
                                    val byte21 = bleval[10].toInt().toChar().toString()
                                    val hubNewFwMinor = btye20 + byte21
                                    val btye22 = bleval[11].toInt().toChar().toString()
                                    val byte23 = bleval[12].toInt().toChar().toString()
                                    val hubNewFwPatch = btye22 + byte23
                                    val btye24 = bleval[13].toInt().toChar().toString()
                                    val byte25 = bleval[14].toInt().toChar().toString()
                                    val byte26 = bleval[15].toInt().toChar().toString()
                                    val byte27 = bleval[16].toInt().toChar().toString()
                                    val byte28 = bleval[17].toInt().toChar().toString()
                                    val hubFwBuildNumber = btye24
                                    val hubFwHwBuildNumber =  byte25+byte26+byte27+byte28
                                    // In this case the same bytes fill the water-system fields:
                                    // the label, the cached FW and HW values, and VERSION_WS_FW.
                                    val subSys = versionFragment.activity!!.getString(R.string.lbl_version,hubNewFwPatch,hubNewFwMinor,hubNewFwMajor,hubFwBuildNumber,hubFwHwBuildNumber)
                                    if (versionFragment.isVersionAvailable(bleval)) {
                                        versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersion).text = subSys
                                        localVersionFwHw = "20" + hubNewFwMajor + hubNewFwMinor + hubNewFwPatch + hubFwBuildNumber
                                        versionFragment.versionFWWaterSystem = localVersionFwHw
                                        versionFragment.versionHWWaterSystem = hubFwHwBuildNumber
                                        Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: WS FwVersion ${versionFragment.versionFWWaterSystem}")
                                        Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: WS HwVersion ${versionFragment.versionHWWaterSystem}")
                                        versionFragment.homeActivity.setVersionFWWaterSystem(localVersionFwHw)
                                        val editor = Unito.getInstance().sharedPreferences.edit()
                                        editor.putString("VERSION_WS_FW", localVersionFwHw)
                                        editor.apply()
                                        Log.e("SMAPS connected","Version Fragment ::: MSGID_HUB_VERSION_1 else part ::: setDirModeDeviceConnected = true")
                                        Unito.getInstance().setDirModeDeviceConnected(true)
                                        versionFragment.checkWhetherOTAPossible(Const.UNITO_WATER_SYSTEM)
                                    }else{
                                        Log.e(VersionBroadcastReceiver::class.java.simpleName, "::: !isVersionAvailable(versionval) ::: Update Button = false")
                                        versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersion).text = versionFragment.activity!!.getString(R.string.lbl_unavailable)
                                        versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
                                        versionFragment.versionFWWaterSystem = "0"
                                        versionFragment.versionHWWaterSystem = "0"
                                    }
                                }
                                // Returning here means a type-40 connection skips the
                                // nearest-device handling and the checkNewFWVersion call that the
                                // other branches reach.
                                return
                            } else if (Unito.getInstance().sharedPreferences.getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT ) != BLEConstant.APP_DIRECT) {
                                val byte18 = bleval[7].toInt().toChar().toString()
                                val byte19 = bleval[8].toInt().toChar().toString()
                                val hubMajorNewFw = byte18 + byte19
                                val btye20 = bleval[9].toInt().toChar().toString()
                                val byte21 = bleval[10].toInt().toChar().toString()
                                val hubMinorNewFw = btye20 + byte21
                                val btye22 = bleval[11].toInt().toChar().toString()
                                val byte23 = bleval[12].toInt().toChar().toString()
                                val hubPatchNewFw = btye22 + byte23
                                val btye24 = bleval[13].toInt().toChar().toString()
                                val byte25 = bleval[14].toInt().toChar().toString()
                                val byte26 = bleval[15].toInt().toChar().toString()
                                val byte27 = bleval[16].toInt().toChar().toString()
                                val byte28 = bleval[17].toInt().toChar().toString()
                                val hubFwBuildNum = btye24
                                val hubHwBuildNumber = byte25+byte26+byte27+byte28
                                val subSys  = versionFragment.activity!!.getString(R.string.lbl_version,hubPatchNewFw,hubMinorNewFw,hubMajorNewFw,hubFwBuildNum,hubHwBuildNumber)
                                if (versionFragment.isVersionAvailable(bleval)) {
                                    versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersion).text = subSys
                                    // The hub version string is built like the water-system one,
                                    // for example "20"+"01"+"02"+"03"+"4", and is saved together
                                    // with the HW build number.
                                    versionFragment.newFWVersionString = "20" + hubMajorNewFw + hubMinorNewFw + hubPatchNewFw + hubFwBuildNum
                                    versionFragment.versionFWHUB = hubFwBuildNum
                                    versionFragment.versionHWHUB = hubHwBuildNumber
                                    Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: Hub FwVersion $hubFwBuildNum")
                                    Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: Hub HwVersion $hubHwBuildNumber")
                                    versionFragment.homeActivity.setVersionFWHUB(versionFragment.newFWVersionString)
                                    val editor = Unito.getInstance().sharedPreferences.edit()
                                    editor.putString("VERSION_HUB_FW", versionFragment.newFWVersionString)
                                    editor.putString("VERSION_HUB_HW",versionFragment.versionHWHUB)
                                    editor.apply()
                                    // An available hub version leads to an OTA check for the
                                    // sub-system target rather than the water system.
                                    versionFragment.checkWhetherOTAPossible(Const.UNITO_SUB_SYSTEM)
                                }else{
                                    versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersion).text = versionFragment.activity!!.getString(R.string.lbl_unavailable)
                                    versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvHubVersionUpdate).isEnabled = false
                                    versionFragment.versionFWHUB = ""
                                    versionFragment.versionHWHUB = ""
                                }
                            }else run {
                                if (versionFragment.isVersionAvailable(bleval)) {
                                    versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersion).text = subSys
                                    localVersionFwHw = "20" + wsNewFwMajor + wsNewFwMinor + wsNewFwPatch + byte24
                                    versionFragment.versionFWWaterSystem = localVersionFwHw
                                    versionFragment.versionHWWaterSystem = wsFwBuildNumber
                                    Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: WS FwVersion ${versionFragment.versionFWWaterSystem}")
                                    Log.e(VersionBroadcastReceiver::class.java.simpleName, "Broadcast Receiver ::: WS HwVersion ${versionFragment.versionHWWaterSystem}")
                                    versionFragment.homeActivity.setVersionFWWaterSystem(  localVersionFwHw)
                                    val editor = Unito.getInstance().sharedPreferences.edit()
                                    editor.putString("VERSION_WS_FW", localVersionFwHw)
                                    editor.apply()
                                    Log.e("SMAPS connected","Version Fragment ::: MSGID_HUB_VERSION_1 else part ::: setDirModeDeviceConnected = true")
                                    Unito.getInstance().setDirModeDeviceConnected(true)
                                    versionFragment.checkWhetherOTAPossible(Const.UNITO_WATER_SYSTEM)
                                }else{
                                    Log.e(VersionBroadcastReceiver::class.java.simpleName, "::: !isVersionAvailable(versionval) ::: Update Button = false")
                                    versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersion).text = versionFragment.activity!!.getString(R.string.lbl_unavailable)
                                    versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
                                    versionFragment.versionFWWaterSystem = "0"
                                    versionFragment.versionHWWaterSystem = "0"
                                }
                                // This is the only place where isFirstTime is cleared, so after
                                // one direct-mode hub-version reply, later version replies are no
                                // longer parsed.
                                versionFragment.isFirstTime = false
                            }
                        }
                        // Completes the hub-mode connection started in the BLE_CONNECT branch. The
                        // flag is cleared before the entry flow is called again, so the next
                        // version reply does not restart it a second time.
                        if (versionFragment.isConnectingNearestDeviceInHubMode) {
                            versionFragment.isConnectingNearestDeviceInHubMode = false
                            Utils.dismissFancyProgressDialog(versionFragment.progressDialog)
                            versionFragment.callingEntryFunctionAfterTimeout()
                        }
                        //check for NEW FW available or not
                        versionFragment.checkNewFWVersion()
                    }
                }
            }
            else if (intent != null && intent.action!!.equals("HUB_MODE_OTAcom.app.unito", ignoreCase = true)) {
                // Hub-mode OTA reply, debounced like the other actions.
                if (SystemClock.elapsedRealtime() - versionFragment.mLastClickTime < 100L) {
                    return
                }
                versionFragment.mLastClickTime = SystemClock.elapsedRealtime()
                val bleval = intent.getByteArrayExtra(versionFragment.activity!!.getString(R.string.key_value))
                if (bleval!=null && bleval.isNotEmpty() && bleval[3] == BLEConstant.MSGID_HUB_MODE_WS_OTA_1){
                    if (bleval[4] == BLEConstant.MSGID_HUB_MODE_WS_OTA_2){
                        // For GET messages the payload after byte 6 carries a status code. Other
                        // categories only check whether byte 7 is a NACK.
                        if (Unito.getInstance().msgCategory.equals(Const.TYPE_GET, ignoreCase = true)) {
                            // Copies the payload, whose length is given in byte 6. Example: with
                            // byte 6 equal to 1, only index 7 is copied, so result[0] is the
                            // status.
                            val result = Utils.copyOfRangeUnsigned(bleval, 7, bleval[6] + 7)
                            // turn signed byte values into their unsigned form
                            for (index in result.indices) {
                                // Bytes above 127 arrive negative and are shifted into the 0 to
                                // 255 range. Example: -2 becomes 256 - 2 = 254.
                                if (result[index] < 0) {
                                    result[index] = 256 - Math.abs(result[index])
                                }
                            }
                            var message : String
                            // The status picks a string resource by name. Example: 254 looks up
                            // "hub_ota_error_init_254". If the lookup throws, the text from
                            // "hub_ota_error_init_0" is used instead.
                            message = try {
                                Utils.getStringFromResourcesByName(
                                    versionFragment.activity,
                                    "hub_ota_error_init_" + result[0],
                                    false,
                                    ""
                                )
                            } catch (e: Exception) {
                                Utils.getStringFromResourcesByName(
                                    versionFragment.activity,
                                    "hub_ota_error_init_0",
                                    false,
                                    ""
                                )
                            }
                            Utils.displayDialogNormalMessage(
                                versionFragment.getString(R.string.app_name),
                                message,
                                versionFragment.homeActivity
                            )
                            // Status 254 or 1 disables the water-system update button, but only
                            // while the fragment is visible.
                            if (versionFragment.isVisible && (result[0] == 254 || result[0] == 1)){
                                versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
                            }
                            // Status 254 makes the app send the hub-mode OTA request again, aimed
                            // at the hub or the water system depending on which update the user
                            // clicked.
                            if (result[0] == 254) {
                                var byteVal : ByteArray?
                                if (versionFragment.isClickedOnHub) {
                                    byteVal = BLEConstant.setRequestForHUBModeOTAForHUB()
                                    versionFragment.sendOTASmapsToHubOrWS(byteVal)
                                } else {
                                    byteVal = BLEConstant.setRequestForHUBModeOTAForWS()
                                    versionFragment.sendOTASmapsToHubOrWS(byteVal)
                                }
                            }
                        } else {
                            // A NACK in the first payload byte tells the user that no update is
                            // available.
                            if (bleval[7] == BLEConstant.NACk) {
                                Utils.displayDialogNormalMessage(
                                    versionFragment.getString(R.string.app_name),
                                    versionFragment.getString(R.string.alert_version_update_is_not_available),
                                    versionFragment.homeActivity
                                )
                            }
                        }
                    }
                }
            } else if (intent?.action.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)){
                Log.e(VersionBroadcastReceiver::class.java.simpleName,"::: HUB_MODE_OTA ::: DISCONNECT_BROADCAST ::: Update Button = false")
                // Every disconnect disables the water-system update button, whether or not an OTA
                // was in progress.
                versionFragment.requireView().findViewById<AppCompatTextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
                // The failure dialog appears only while isDisconnect is still set, so a disconnect
                // after the success path is silent. The OTA state is reset on the fragment, on
                // BLEConstant and, if the host is a HomeActivity, on the activity.
                if (versionFragment.isDisconnect) {
                    versionFragment.isUpdateStart = false
                    BLEConstant.isOta = false
                    (versionFragment.activity as? HomeActivity)?.resetAllVariable()
                    val title = versionFragment.getString(R.string.app_name)
                    // The failed-update text is inserted as the argument of the disconnect alert,
                    // so both messages appear in one dialog.
                    val message = versionFragment.getString(R.string.alert_ble_disconnected, versionFragment.getString(R.string.ota_update_failed))
                    Utils.displayDialogNormalMessage( title, message, versionFragment.activity, versionFragment.getString(R.string.label_ok), OpenAlertDialogClickListener, "", null )
                    // Clearing the flag keeps a second disconnect broadcast from showing the same
                    // dialog again.
                    versionFragment.isDisconnect = false
                }
            }
        }catch (e : Exception){
            // Exceptions such as requireView throwing when the fragment has no view, or a packet
            // shorter than the indexes read, end processing of this broadcast here. Any changes
            // already made before the throw are not undone.
            e.printStackTrace()
        }
    }
}
