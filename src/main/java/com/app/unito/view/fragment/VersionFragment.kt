/*
 * Shows the firmware versions of a water system and a hub and drives their firmware updates.
 * Version, MAC and OTA requests go out either as BLE writes or as cloud messages, chosen by the
 * SOURCE_ADDRESS preference. Replies come back as local broadcasts to VersionBroadcastReceiver,
 * which gets this fragment. Timeouts are chained on several Handlers: in direct mode a missing
 * version reply after 2 s leads to the bootloader command, and that command waits 3 s for its own
 * acknowledgement. With connectionVerType 40, update bytes travel over a socket opened by
 * OnResumeConnectTask instead of BLE. When the device is not connected, the screen walks through
 * Bluetooth, location permission and GPS checks, then a 7-second scan.
 */
package com.app.unito.view.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.apiservice.BaseApiService
import com.app.unito.apiservice.UtilsApi
import com.app.unito.apiservice.model.FirmwareModel
import com.app.unito.apiservice.model.GetFirmwareModel
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.common.PREF
import com.app.unito.custom.kprogresshud.KProgressHUD
import com.app.unito.model.BLEModel
import com.app.unito.utils.Utils
import com.app.unito.utils.encrypt
import com.app.unito.utils.getExtDir
import com.app.unito.view.activity.HomeActivity
import com.app.unito.view.base.BaseFragment
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Most flags below are public vars, and the helper listeners, runnables and callbacks built with
 * `this` receive the whole fragment, so this state is shared with them.
 */
@SuppressLint("MissingPermission")
class VersionFragment : BaseFragment() {
    /**
     * Set in initializeComponent; isBluetoothEnable, requestBluetoothEnable, startBLEScanner and
     * discoverBluetoothDevice throw UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var mBluetoothAdapter: BluetoothAdapter
    /**
     * Receives the subscription of downOTAFile's firmware request in onSubscribe.
     */
    private var disposable: Disposable? = null
    /**
     * Only one progress dialog is tracked: displayProgressDialog dismisses the previous one before
     * showing a new one, and checkNewFWVersion, downOTAFile's observer and the "55" branch of
     * checkAgainForNewVersion dismiss it.
     */
    var progressDialog: KProgressHUD? = null
    /**
     * Latch for sendBootloaderCommand: once true, further calls send nothing until
     * callingEntryFunctionAfterTimeout sets it back to false.
     */
    var isBootLoaderCommandExecuting: Boolean = false
    /**
     * Set true by connectBLEDevice; cleared by startBLEScanner and by the reset in
     * callingEntryFunctionAfterTimeout.
     */
    var isConnectingNearestDevices: Boolean = false
    /**
     * Read by runnableForVersionSMAPS 2 s after a direct-mode version request: while still false,
     * the bootloader command is sent.
     */
    var isGotResponseViaVersionSMAPS: Boolean = false
    /**
     * Decides the "red1" step of checkAgainForNewVersion and the "Connected Red" text in the test
     * panel.
     */
    var isGotResponseViaBootloaderSMAPS: Boolean = false
    /**
     * Chooses the hub request over the water-system request in checkOTAEnabled.
     */
    var isClickedOnHub: Boolean = false
    var isConnectingNearestDeviceInHubMode: Boolean = false
    /**
     * Set true by startOtaProcess and back to false after a successful non-40 update.
     */
    var isDisconnect: Boolean = false
    /**
     * Once true, onPause keeps every timer and the receiver in place and onResume returns right
     * after re-registering the receiver.
     */
    var isUpdateStart = false
    /**
     * Filled from the firmware response in downOTAFile and downloaded by getOTAFile; stays empty
     * until a response with a newer hub version arrives.
     */
    private var hubFwUrl = ""
    /**
     * Compared as an Int with the server's hubFwVersion in downOTAFile, so it must hold digits;
     * starting at "0", any server hub version above 0 counts as new.
     */
    var newFWVersionString = "0"
    /**
     * Shown as the "WF" line of the test panel for type 40.
     */
    private var newFWHUBVersionString = "0"
    /**
     * The hub strings start blank and the water-system strings start at "0", so
     * checkNewFWVersion's "nothing known yet" test can pass for the hub before any reply but not
     * for the water system, since "0" is not blank.
     */
    var versionFWHUB = ""
    var versionHWHUB = ""
    var versionFWWaterSystem = "0"
    var versionHWWaterSystem = "0"
    /**
     * Only this class sets it; startOtaProcess_40 turns it on.
     */
    var isWS = false
        private set
    /**
     * downOTAFile appends 1 for a newer water-system image and 2 for a newer hub image; each
     * successful refresh appends again and nothing in this class clears it.
     */
    public val otaType = ArrayList<Int>()
    /**
     * Checked by onResume on the type 40 path; the completion dialog's OK button resets it before
     * reloading.
     */
    var isComplete = false
    /**
     * Set to 1 by the water-system button and to 3 by runnableForflitterSmaps.
     */
    var flag = 0
    /**
     * The retry dialog currently shown; each new one dismisses this before replacing it.
     */
    var displayDialogNormalMessage: AlertDialog? = null
    /**
     * The socket and its streams are lateinit: sendOtaData, writeEsp and writeWaterSys need
     * outputStream set first, while onDestroyView and onResume check isInitialized before touching
     * them.
     */
    lateinit var socket:Socket
    lateinit var inputStream: InputStream
    lateinit var outputStream: OutputStream
    /**
     * len, length, buffer and fis are prepared by startOtaHubProcess_40 for reading the hub image
     * in 1024-byte pieces.
     */
    var len = 0
    var length = 0L
    lateinit var buffer: ByteArray
    lateinit var fis: FileInputStream
    /**
     * Replaced by a new single-thread executor on each onResume that reconnects.
     */
    lateinit var executor:Executor
    /**
     * One worker thread for all sendOtaData calls, so chunks reach the socket in call order,
     * unlike writeEsp and writeWaterSys, which start a thread per call.
     */
    private val otaDataExecutor = Executors.newSingleThreadExecutor()
    /**
     * Lets checkWhetherOTAPossible run; callingEntryFunctionAfterTimeout sets it true and, on the
     * connected hub path, false again after requesting versions.
     */
    private var isNeedToCheckOTAPossibility: Boolean = true
    /**
     * Set by startBLEScanner: an empty filter list, so every advertisement reaches mScanCallback,
     * and low-latency settings.
     */
    private var filters: List<ScanFilter>? = null
    private var settings: ScanSettings? = null
    /**
     * Time of the last accepted water-system button tap, from SystemClock.elapsedRealtime.
     */
    var mLastClickTime: Long = 0
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; handler
     * names the main looper explicitly.
     */
    val handlerForTimeoutVersionSMAPS = Handler()
    val handlerForTimeoutBootloaderSMAPS = Handler()
    val handlerForTimeoutInSuccesssfulOTA = Handler()
    val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 2 s after a direct-mode water-system version request; a reply that sets
     * isGotResponseViaVersionSMAPS before then stops it from sending the bootloader command.
     */
    val runnableForVersionSMAPS: Runnable = object : Runnable {
        override fun run() {
            if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                if (!isGotResponseViaVersionSMAPS) {
                    displayProgressDialog()
                    sendBootloaderCommand()
                }
            }
        }
    }
    /**
     * Set from the argument of callEntryFunctionOfVersionScreen; while true, the water-system
     * button goes straight to checkForExistingOTAFile.
     */
    var isGotSuccessInOTA: Boolean = false
    /**
     * Runs runnableForNearestBLE SCAN_PERIOD after a scan starts.
     */
    val mHandler = Handler()
    /**
     * Scan hits in arrival order, each with its RSSI turned into a string; bleHashmap keeps one
     * entry per MAC address so a device is added once per scan.
     */
    var bleList = ArrayList<BLEModel>()
    // Cleared by a VERSION reply; nothing here reads it back.
    var isNeedToCheckPCBAIsConnected: Boolean = true
    private val bleHashmap = HashMap<String, BluetoothDevice>()
    /**
     * Request codes that tie permission and settings results back to onRequestPermissionsResult
     * and onActivityResult.
     */
    private val MY_PERMISSIONS_REQUEST_LOCATION = 99
    private val MY_REQUEST_ENABLE_GPS = 101
    private val MY_REQUEST_ENABLE_BT = 102
    /**
     * Scan length in milliseconds: 7000 ms after scanLeDevice(true), runnableForNearestBLE runs.
     */
    private val SCAN_PERIOD: Long = 7000
    /**
     * Runs runnable_timeout 10 s after connectBLEDevice; isProductNameIsSameOnCloud cancels it on
     * a mismatch.
     */
    val handler_for_timeout = Handler()
    /**
     * Removed in removeAllHandlerCallback along with the other timers; it shows the progress
     * dialog and asks the device for versions again.
     */
    var runnableForSuccessfulOTA: Runnable = Runnable {
        displayProgressDialog()
        displayVersionsFromTheDevice()
    }

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_version
    }

    /**
     * The receiver is registered before any request goes out, because replies arrive only as
     * broadcasts.
     */
    override fun initializeComponent(view: View) {
        setupActionBar()

        // Clears pending BLE writes so this screen's requests do not queue behind earlier ones.
        if(Unito.getInstance().bluetoothLEService!=null)
            Unito.getInstance().bluetoothLEService.resetBLEQueue()

        registerVersionReceiver()

        val bluetoothManager =
            homeActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        // Cloud mode enables both update buttons and asks for versions at once; other modes go
        // through callEntryFunctionOfVersionScreen(false), which returns early while the fragment
        // is not yet visible.
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
            homeActivity.runOnUiThread(Runnable {
                Log.e(
                    javaClass.simpleName,
                    "::: getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD ::: Update Button = true"
                )
                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled =
                    true
                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = true
            })
            displayVersionsFromTheDevice()
        } else {
            homeActivity.runOnUiThread(Runnable {
                if (BLEConstant.connectionVerType == 40) {
                    if (Unito.getInstance().bluetoothLEService == null) {
                        if (BLEConstant.connectionVerType == 35) {
                            if (!Unito.getInstance()
                                    .isSocketConnected() && Unito.getInstance().bluetoothLEService != null
                            ) {
                                Unito.getInstance().bluetoothGatt =
                                    Unito.getInstance().bluetoothLEService.connectBLE(Unito.getInstance().deviceMacID)
                            }
                        }
                    }
                }
            })

            callEntryFunctionOfVersionScreen(false)
        }

        // This calls the BLE service's own getHubMacAddress, not the method of the same name in
        // this class.
        if (Unito.getInstance().bluetoothLEService != null)
            Unito.getInstance().bluetoothLEService.getHubMacAddress()
        // Type 40 also asks for versions through getVersionFromTheDevice, which uses the second
        // water-system request form.
        if (BLEConstant.connectionVerType == 40)
            getVersionFromTheDevice()

        // Old hardware turns both update buttons off, overriding the cloud branch above.
        if(PREF.isOldHWDeviceConnected()) {
            homeActivity.imgLogoRight.visibility = View.GONE
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: PREF.isOldHWDeviceConnected() ::: Update Button = false"
            )
            requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = false
        }

        // Updating WaterSystem
        requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate)
            .setOnClickListener { v ->
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) return@setOnClickListener
                // Taps less than 2000 ms after the last accepted one return above; for example,
                // taps at 10000 and 11500 ms give 1500 < 2000, so the second is ignored.
                mLastClickTime = SystemClock.elapsedRealtime()
                flag = 1
                Log.e("flag-->", "准备升级水系统")
                // Refreshes the test panel so it shows the button state before the update path
                // starts.
                displayTestVariables()
                // A downloaded image, and type 40's hotspot flow, are flashed by the update listener.
                if (BLEConstant.connectionVerType == 40 || homeActivity.isNewFWAvailableForWaterSystem) return@setOnClickListener updateClick(false).onClick(v)
                // Offline, or after a finished update, the button uses the OTA file already on the
                // device instead of fetching metadata.
                if (!Utils.isNetworkAvailable(homeActivity) || isGotSuccessInOTA) {
                    displayProgressDialog()
                    homeActivity.lastClickedSystemType = Const.UNITO_WATER_SYSTEM
                    homeActivity.checkForExistingOTAFile()
                } else {
                    // The checks run in this order and the first failure shows its own alert:
                    // login, BLE connection, pairing, network.
                    if (!PREF.isUserLoggedIn()) {
                        Utils.displayDialogNormalMessage(
                            getString(R.string.app_name),
                            getString(R.string.alert_login),
                            homeActivity
                        )
                        return@setOnClickListener
                    }
                    // A missing BLE service counts as not connected.
                    if (Unito.getInstance().bluetoothLEService == null || !Unito.getInstance().bluetoothLEService.isDeviceConnected) {
                        Utils.displayDialogNormalMessage(
                            getString(R.string.app_name),
                            getString(R.string.alert_connectdevice),
                            homeActivity
                        )
                        return@setOnClickListener
                    }
                    if (!checkPairingAllowedOrNot()) {
                        Utils.displayDialogNormalMessage(
                            getString(R.string.app_name),
                            getString(R.string.alert_waterSystemNotPaired),
                            homeActivity
                        )
                        return@setOnClickListener
                    }
                    if (!Utils.isNetworkAvailable(homeActivity)) {
                        Utils.displayDialogNormalMessage(
                            getString(R.string.app_name),
                            getString(R.string.alert_version_no_internet),
                            homeActivity
                        )
                        return@setOnClickListener
                    }
                    homeActivity.lastClickedSystemType = Const.UNITO_WATER_SYSTEM
                    Log.e("flag-->", "准备请求升级API")
                    // The metadata answer drives the rest of the update from the activity.
                    homeActivity.getFwUpdateMetadata(true, true)
                }
            }

        if (Unito.getInstance().bluetoothLEService != null) {
            Unito.getInstance().bluetoothLEService.getHubMacAddress()
        }

        // Updating Hub
        requireView().findViewById<TextView>(R.id.tvHubVersionUpdate)
            .setOnClickListener(updateClick(true))
        // Cloud mode hides the water-system button that the cloud branch above enabled, leaving
        // only the hub button.
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
            requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).visibility =
                View.GONE
        }
    }

    /**
     * Hub button (isHub): hub update through VersionFragmentDownloadClickListener; otherwise the
     * water-system update through VersionFragmentOtaClickListener.
     */
    fun updateClick(isHub: Boolean): View.OnClickListener =
        if (isHub) VersionFragmentDownloadClickListener(this) else VersionFragmentOtaClickListener(this)

    /**
     * Called when the water-system image is ready to flash. It disables the button, marks the
     * update as running so onPause and onResume leave timers and the receiver alone, sets the
     * global BLEConstant.isOta and hands over to the activity's flashing sequence.
     */
    fun startOtaProcess() {
        Log.e(
            VersionFragment::class.java.simpleName,
            "::: startOtaProcess ::: Update Button = false"
        )
        requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
        isUpdateStart = true
        BLEConstant.isOta = true
        isDisconnect = true
        homeActivity.lastClickedSystemType = Const.UNITO_WATER_SYSTEM
        homeActivity.startFlashingCommandsForOTA()
    }

    /**
     * Type 40 route for update chunks; sendOTASmapsToHubOrWS sends here instead of writing to BLE.
     */
    fun sendOtaData(data: ByteArray){
        Log.e("sendOtaData--->", Utils.bytesToHex(data))
        // The socket write runs off the main thread because network I/O there throws on Android.
        // All calls share one worker thread, so chunks are written in the order they are sent.
        otaDataExecutor.execute {
            // Throws if outputStream was never initialized; socket errors are logged.
            try {
                outputStream.write(data)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the setESPOTA2(0x02, 0, 0) header over the socket, then starts the water-system
     * flashing 300 ms later on the main looper. writeWaterSys writes on its own thread, so the
     * catch below only sees failures raised on this thread, not socket write errors.
     */
    fun startOtaProcess_40() {
        try {
            val bytes = BLEConstant.setESPOTA2(0x02,0,0)
            writeWaterSys(bytes)
            isWS = true
            handler.postDelayed({
                startOtaProcess()
            }, 300)

        } catch (e: Exception) {
            e.printStackTrace()
            Utils.displayDialogNormalMessage(getString(R.string.app_name),getString(R.string.ota_update_failed),activity,getString(R.string.label_ok),DialogInterface.OnClickListener{ dialogInterface, i -> }, "", null)
        }
    }
    /**
     * Opens the hub image and sends a header that holds its chunk count, then starts the
     * activity's type 40 flashing. Example: 2500 bytes gives 2500 % 1024 = 452 > 0, so 2 + 1 = 3
     * chunks; 2048 bytes gives exactly 2.
     */
    fun startOtaHubProcess_40() {
        try {
            // Reset so the chunk counter starts at zero for this image.
            len = 0

            val lastFile = File("${activity!!.getExtDir().absolutePath}/unito_hub_idf.bin")
            length = lastFile.length()
            // A missing file makes this throw FileNotFoundException, so the catch shows the
            // failure dialog and returns before flashing starts.
            fis = FileInputStream("${activity!!.getExtDir().absolutePath}/unito_hub_idf.bin")
            buffer = ByteArray(1024)
            val i =
                if (length % 1024L > 0) (length / 1024 + 1).toInt() else (length / 1024).toInt()
            // The count goes out as low byte then high byte: 300 chunks becomes 300 % 256 = 44 and
            // 300 / 256 = 1.
            val bytes = BLEConstant.setESPOTA2(0x02,(i%256).toByte(),(i/256).toByte())
            writeEsp(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.displayDialogNormalMessage(getString(R.string.app_name),getString(R.string.ota_update_failed),activity,getString(R.string.label_ok),DialogInterface.OnClickListener{ dialogInterface, i -> }, "", null)
            return
        }
        homeActivity.startFlashingCommandsForOTA_40()
    }


    /**
     * Used at start and whenever the fragment is shown again. Type 40 and direct mode both hide
     * the hub row; only direct mode shows the refresh icon. The catch also absorbs requireView
     * failing when no view exists yet.
     */
    private fun setupActionBar() {
        try {
            homeActivity.llBack.visibility = View.VISIBLE
            homeActivity.tvAction.visibility = View.GONE
            homeActivity.imgLogoLeft.visibility = View.GONE
            homeActivity.imgLogoRight.setImageResource(R.drawable.ic_refresh)
            homeActivity.tvToolbarHeader.setText(R.string.lbl_versions)

            if (BLEConstant.connectionVerType == 40) {
                requireView().findViewById<TextView>(R.id.tvWifiVersion).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textView2).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvHubVersion).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).visibility = View.GONE
                requireView().findViewById<View>(R.id.view4).visibility = View.GONE
            }
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                homeActivity.imgLogoRight.visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.textView2).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvHubVersion).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).visibility = View.GONE
                requireView().findViewById<View>(R.id.view4).visibility = View.GONE
            }  else {
                homeActivity.imgLogoRight.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The toolbar belongs to the activity, so it has to be set again each time this fragment is
     * unhidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setupActionBar()
        }
    }

    /**
     * Sets the IS_LANGUAGE_CHANGE preference, stops the BLE connection and restarts HomeActivity
     * over the existing task with CLEAR_TOP and NEW_TASK.
     */
    fun reload() {
        val intent = Intent(activity, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        Unito.getInstance().sharedPreferences.edit().putBoolean("IS_LANGUAGE_CHANGE", true)
            .apply()

        homeActivity.stopBLEConnection()
        startActivity(intent)
    }

    /**
     * Direct mode only. It sets both update buttons from what is known so far, applies the
     * old-hardware override last, then refreshes the test panel and closes the progress dialog.
     */
    fun checkNewFWVersion() {
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) return
        // In both branches the hub button ends up equal to isNewFWAvailableForHub: the first
        // branch runs only when that flag is false.
        if (versionFWHUB.isBlank() && versionHWHUB.isBlank() && !homeActivity.isNewFWAvailableForHub) {
            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = false
        } else {
            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled =
                homeActivity.isNewFWAvailableForHub
        }
        if (versionFWWaterSystem.isBlank() && versionHWWaterSystem.isBlank() && !homeActivity.isNewFWAvailableForWaterSystem) {
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: versionFWWaterSystem.isBlank() && versionHWWaterSystem.isBlank() && !homeActivity.isNewFWAvailableForWaterSystem) ::: Update Button = false"
            )
            requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
        } else {
            // Outside type 40, the water-system button needs a new-firmware flag and a stored
            // DIR_MODE_OTA_FILE_PATH; with type 40 its state is left as it was.
            if (BLEConstant.connectionVerType != 40)
                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled =
                    homeActivity.isNewFWAvailableForWaterSystem && (Unito.getInstance().sharedPreferences.getString(
                        "DIR_MODE_OTA_FILE_PATH",
                        ""
                    )?.isNotEmpty() ?: false)
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: versionFWWaterSystem.isBlank() = ${versionFWWaterSystem.isBlank()}"
            )
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: versionHWWaterSystem.isBlank() = ${versionHWWaterSystem.isBlank()}"
            )
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: homeActivity.isNewFWAvailableForWaterSystem = ${homeActivity.isNewFWAvailableForWaterSystem}"
            )
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: versionFWWaterSystem.isBlank() && versionHWWaterSystem.isBlank() && !homeActivity.isNewFWAvailableForWaterSystem) ::: Update Button = ${requireView().findViewById<TextView>(
                    R.id.tvWaterSystemVersionUpdate
                ).isEnabled}"
            )
        }
        // Runs after the checks above so old hardware switches both buttons off whatever they
        // decided.
        if(PREF.isOldHWDeviceConnected()) {
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: checkNewFWVersion ::: PREF.isOldHWDeviceConnected() ::: Update Button = false"
            )
            homeActivity.imgLogoRight.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = false
        }
        displayTestVariables()
        Utils.dismissFancyProgressDialog(progressDialog)
    }

    /**
     * Fills the debug panel only when the ISTECHNICALMODE preference is true; otherwise the four
     * panels are hidden. tvTestResultsVersionMetaWithOutFile gets text here but its visibility is
     * not set here.
     */
    fun displayTestVariables() {
        if (Unito.getInstance().sharedPreferences.getBoolean("ISTECHNICALMODE", false)) {
            requireView().findViewById<TextView>(R.id.tvTestResults).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTestResultsVersion).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTestResultsVersionMeta).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTestResultsConnection).visibility =
                View.VISIBLE
            val testingText = "" +
                    "DIR Mode - " + (if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) "On" else "Off") +
                    "\nUpdate button - " + (if (requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled) "On" else "Off")
            requireView().findViewById<TextView>(R.id.tvTestResults).text = testingText

            var testingVersionText = "------ Version ------\nFW - " + homeActivity.getVersionFWWaterSystem()
            if (BLEConstant.connectionVerType == 40) {
                testingVersionText += "\nWF - " + homeActivity.getVersionFWHUB()
            }
            testingVersionText += "\nName - " + PREF.getBLENames()
            requireView().findViewById<TextView>(R.id.tvTestResultsVersion).text = testingVersionText

            if (BLEConstant.connectionVerType != 40) {
                // Metadata FW "0" or "" shows an empty FW line, and the name line then falls back
                // to PREF.getBLENames(); any other value shows the stored metadata name.
                var testingVersionTextMeta = "------ Metadata+DL ------\nFW - " + when(Unito.getInstance().sharedPreferences.getString("VERSION_WS_FW_METADATA", "")) { "0", "" -> "" else -> Unito.getInstance().sharedPreferences.getString("VERSION_WS_FW_METADATA", "")
                }

                testingVersionTextMeta += "\nName - " + when(Unito.getInstance().sharedPreferences.getString("VERSION_WS_FW_METADATA", "")) { "0", "" -> PREF.getBLENames() else -> Unito.getInstance().sharedPreferences.getString("VERSION_WS_PRODUCT_NAME_METADATA","")
                }
                requireView().findViewById<TextView>(R.id.tvTestResultsVersionMeta).text = testingVersionTextMeta
            }

            var testingVersionTextMetaWithOutFile = "------ Metadata ------\nFW - " + Unito.getInstance().sharedPreferences.getString(
                "VERSION_WS_FW_METADATA_WITHOUT_FILE", "")
            if (BLEConstant.connectionVerType == 40) {
                testingVersionTextMetaWithOutFile += "\nWF - " + newFWHUBVersionString
            }
            testingVersionTextMetaWithOutFile += "\nName - " + when(Unito.getInstance().sharedPreferences.getString("VERSION_WS_FW_METADATA_WITHOUT_FILE", "")) {
                "0", "" -> PREF.getBLENames()
                else -> Unito.getInstance().sharedPreferences.getString("VERSION_WS_PRODUCT_NAME_METADATA_WITHOUT_FILE","")!!}
            requireView().findViewById<TextView>(R.id.tvTestResultsVersionMetaWithOutFile).text = testingVersionTextMetaWithOutFile

            var testingConnectionText = "\n------ Connection Params ------\n"
            // Checked in order: a connection the activity reports with false gives "Connected
            // Blue"; failing that, a bootloader reply gives "Connected Red".
            testingConnectionText += if (homeActivity.isDeviceConnected(false)) "Connected Blue" else if (isGotResponseViaBootloaderSMAPS) "Connected Red" else "Not Connected"
            // Size of the stored OTA image; an empty path gives 0, and File.length also gives 0
            // for a path that no longer exists.
            testingConnectionText += "\nFilesize: " + when(Unito.getInstance().sharedPreferences.getString("DIR_MODE_OTA_FILE_PATH", "")?.isNotEmpty()) {
                true -> File(Unito.getInstance().sharedPreferences.getString("DIR_MODE_OTA_FILE_PATH", "")!!).length()
                else -> 0L }
            testingConnectionText += "\nWater System " + when(homeActivity.checkWaterSystemPaired()) { true -> "Paired"  else -> "Not Paired" }
            requireView().findViewById<TextView>(R.id.tvTestResultsConnection).text = testingConnectionText
        } else {
            requireView().findViewById<TextView>(R.id.tvTestResults).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTestResultsVersion).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTestResultsVersionMeta).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTestResultsConnection).visibility =
                View.GONE
        }
    }

    /**
     * Does nothing while the fragment is not visible. It runs on the UI thread because Handler
     * timeouts and broadcast handling also call it.
     */
    private fun displayProgressDialog() {
        if (!isVisible) return
        homeActivity.runOnUiThread {
            if (progressDialog != null) Utils.dismissFancyProgressDialog(progressDialog)
            progressDialog = Utils.displayFancyProgressDialog(homeActivity, "")
        }
    }

    /**
     * Ignored in cloud mode. Without network, or while hidden, only the no-internet alert is
     * shown. Otherwise the water-system button is disabled first, so only the new results can turn
     * it back on; type 40 then asks the firmware server, and the other types fetch update
     * metadata.
     */
    fun clickOnRefreshButton() {
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) return
        if (Utils.isNetworkAvailable(homeActivity) && isVisible) {
            homeActivity.runOnUiThread {
                Log.e(
                    javaClass.simpleName,
                    "::: clickOnRefreshButton ::: Utils.isNetworkAvailable(homeActivity) ::: Update Button = false"
                )
                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
            }
            if(BLEConstant.connectionVerType == 40) {
                downOTAFile()
            } else {
                homeActivity.lastClickedSystemType = Const.UNITO_WATER_SYSTEM
                homeActivity.getFwUpdateMetadata(true, true)
            }
        } else {
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.alert_version_no_internet),
                homeActivity
            )
        }
    }

    /**
     * Hub mode asks the user to confirm; every other mode warns that the update takes minutes.
     */
    fun getMessageForUserBasedOnMode(): String {
        return if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            getString(R.string.alert_please_confirm_version_update)
        } else {
            getString(R.string.alert_version_update_take_minutes)
        }
    }

    /**
     * In direct mode: with the connection the activity reports for false, the water system must be
     * paired; otherwise the connection for true is enough. Other modes defer to the activity's
     * provisioning check.
     */
    fun checkPairingAllowedOrNot(): Boolean {
        return if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            if (homeActivity.isDeviceConnected(false)) homeActivity.checkWaterSystemPaired()
            else homeActivity.isDeviceConnected(true)
        } else homeActivity.checkProvisioningAllowFunction(true)
    }

    /**
     * Entry point after the screen opens and after an update. It returns while the fragment is
     * hidden, before anything is recorded. On success, type 40 only records it. Other types stop
     * the BLE service, delete the flashed image and clear its path so it is not offered again,
     * then show a dialog whose OK reloads the app. On failure everything is reset through
     * callingEntryFunctionAfterTimeout.
     */
    fun callEntryFunctionOfVersionScreen(isSuccess: Boolean) {
        if (!isVisible) return
        isGotSuccessInOTA = isSuccess
        if (isGotSuccessInOTA) {
            if(BLEConstant.connectionVerType == 40) {
                return
            }
            isDisconnect = false
            try {
                Unito.getInstance().stopBLEService()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val lastFilePath  = Unito.getInstance().sharedPreferences.getString("DIR_MODE_OTA_FILE_PATH", "")
            if (!TextUtils.isEmpty(lastFilePath)) {
                val lastFile = File(lastFilePath!!)
                if (lastFile.exists()) {
                    lastFile.delete()
                    Log.e(TAG, "lastFile 升级完成删除文件")
                }
            }
            Unito.getInstance().sharedPreferences.edit().putString("DIR_MODE_OTA_FILE_PATH", "").apply()
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_updating_finished), activity, getString(R.string.label_ok), DialogInterface.OnClickListener { dialogInterface, i -> reload() }, "", null)
        } else {
            callingEntryFunctionAfterTimeout()
        }
    }

    /**
     * Resets the scan and response state, then branches. In hub mode, no connection starts the
     * Bluetooth, permission, GPS and scan chain, while a connection sets the buttons from stored
     * preferences and requests versions. Other modes record a connection snapshot and continue in
     * checkAgainForNewVersion.
     */
    fun callingEntryFunctionAfterTimeout() {
        isClickedOnHub = false
        isNeedToCheckOTAPossibility = true
        isGotResponseViaVersionSMAPS = false
        isGotResponseViaBootloaderSMAPS = false
        isBootLoaderCommandExecuting = false
        isConnectingNearestDevices = false
        isGotSuccessInOTA = false
        isConnectingNearestDeviceInHubMode = false
        bleList.clear()
        bleHashmap.clear()
        requireView().findViewById<TextView>(R.id.tvTestResults).text = ""
        requireView().findViewById<TextView>(R.id.tvTestResultsVersion).text = ""
        requireView().findViewById<TextView>(R.id.tvTestResultsVersionMeta).text = ""
        requireView().findViewById<TextView>(R.id.tvTestResultsConnection).text = ""
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            if (!isDeviceConnected()) {
                // A pending bootloader timeout would fire while the user is still answering the
                // Bluetooth or permission prompts, so it is cancelled first.
                handlerForTimeoutBootloaderSMAPS.removeCallbacks(runnableForBootloaderSMAPS)
                if (isBluetoothEnable()) {
                    if (checkLocationPermission()) checkGPSSetting()
                } else {
                    requestBluetoothEnable()
                }
            } else {
                // Until the app knows this hub's address, the hub button is there to ask for it.
                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = !homeActivity.compareHub()
                // An unknown hub shows the provisioning alert instead of the stored button states.
                if (!homeActivity.compareHub()) {
                    Utils.displayDialogWithoutTitle(
                        getString(R.string.alert_provisioningallowfunction),
                        homeActivity
                    )
                } else {
                    if (homeActivity.isDeviceConnected(false)) {
                        val hubOtaUpdateButtonEnable: String? =
                            Unito.getInstance().sharedPreferences.getString(
                                "HubOtaUpdateButtonEnable",
                                ""
                            )
                        val wsOtaUpdateButtonEnable: String? =
                            Unito.getInstance().sharedPreferences.getString(
                                "WsOtaUpdateButtonEnable",
                                ""
                            )
                        // The stored flags count only when they are exactly "1"; a missing key
                        // reads as "" and counts as off.
                        if (hubOtaUpdateButtonEnable == "1") {
                            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled =
                                true
                        }
                        if (wsOtaUpdateButtonEnable == "1") {
                            Log.e(
                                VersionFragment::class.java.simpleName,
                                "::: wsOtaUpdateButtonEnable.equals(1) ::: Update Button = true"
                            )
                            if (BLEConstant.connectionVerType != 40)
                                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled =
                                    true
                        } else {
                            Log.e(
                                VersionFragment::class.java.simpleName,
                                "::: callingEntryFunctionAfterTimeout ::: wsOtaUpdateButtonEnable.equals(1) = false ::: Update Button = false"
                            )
                            // When the water-system flag is not "1", both buttons go off,
                            // including a hub button the line above just enabled.
                            requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled =
                                false
                            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled =
                                false
                        }
                    } else {
                        if (homeActivity.isDeviceConnected(true)) {
                            val hubOtaUpdateButtonEnable: String? =
                                Unito.getInstance().sharedPreferences.getString(
                                    "HubOtaUpdateButtonEnable",
                                    ""
                                )
                            if (hubOtaUpdateButtonEnable == "1") {
                                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled =
                                    true
                            } else {
                                Log.e(
                                    VersionFragment::class.java.simpleName,
                                    "::: callingEntryFunctionAfterTimeout ::: else part hubOtaUpdateButtonEnable.equals(1) = false ::: Update Button = false"
                                )
                                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled =
                                    false
                                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled =
                                    false
                            }
                        }
                    }
                }
            }
            displayVersionsFromTheDevice()
            // Cleared after the request so checkWhetherOTAPossible returns early until the next
            // reset.
            isNeedToCheckOTAPossibility = false
        } else {
            connection_status_clone = checkConnectionStatus()
            checkAgainForNewVersion()
        }
    }

    /**
     * A getter with side effects: each read may write preferences, show a dialog and cancel the
     * connect timeout. It is true only when the metadata product name matches the connected
     * device's name, ignoring case, and the device firmware is not newer than the metadata
     * firmware.
     */
    val isProductNameIsSameOnCloud: Boolean
        get() {
            val productNameWaterSystem =
                Unito.getInstance().sharedPreferences.getString("VERSION_WS_PRODUCT_NAME_METADATA", "")
            val productNameCurrentDevice = PREF.getBLENames()
            val OTA_Versions = Unito.getInstance().sharedPreferences.getString("VERSION_WS_FW_METADATA", "")!!
            try {
                // On a name mismatch both stored versions become "0"; the detailed dialog appears
                // only when test messages are on.
                if (!productNameWaterSystem.equals(productNameCurrentDevice, true)) {
                    Unito.getInstance().sharedPreferences.edit()
                        .putString("VERSION_WS_FW", "0").apply()
                    Unito.getInstance().sharedPreferences.edit()
                        .putString("VERSION_HUB_FW", "0").apply()
                    if (homeActivity.isTestMSGEnabled) {
                        Utils.displayDialogWithoutTitle(
                            getString(
                                R.string.alert_product_name_mismatch,
                                productNameCurrentDevice,
                                productNameWaterSystem
                            ),
                            homeActivity
                        )
                    } else {
                        Utils.displayDialogWithoutTitle(
                            getString(R.string.versions_mismatch_need_to_refresh),
                            homeActivity
                        )
                    }
                    handler_for_timeout.removeCallbacks(runnable_timeout)
                    return false
                } else if (homeActivity.getVersionFWWaterSystem()
                        .toInt() > OTA_Versions.toInt()
                ) {
                    if (homeActivity.isTestMSGEnabled) {
                        Utils.displayDialogWithoutTitle(
                            getString(
                                R.string.alert_fw_version_mismatch,
                                homeActivity.getVersionFWWaterSystem(),
                                OTA_Versions
                            ),
                            homeActivity
                        )
                    } else {
                        Utils.displayDialogWithoutTitle(
                            getString(R.string.versions_mismatch_need_to_refresh),
                            homeActivity
                        )
                    }
                    handler_for_timeout.removeCallbacks(runnable_timeout)
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        }

    /**
     * Marks flag 3 and writes selectType(0x00, android ID bytes) over the socket, not encrypted.
     */
    val runnableForflitterSmaps: Runnable = Runnable {
        Log.e("flag-->", "水系统升级完成 准备升级hub系统  2")
        flag = 3
        writeWaterSys(startESPOTA(0x00.toByte()))
    }
    internal val runnableWifiOTA = WifiOtaRunnable(this)
    internal val runnableForBootloaderSMAPS = BootloaderSmapsRunnable(this)
    var runnable_timeout: Runnable = VersionFragmentTimeoutRunnable(this)

    /**
     * True when the BLE service reports a connection or the app reports a connected socket; a null
     * service falls through to the socket check.
     */
    public fun isDeviceConnected(): Boolean {
        return if (Unito.getInstance().bluetoothLEService != null && Unito.getInstance().bluetoothLEService.isDeviceConnected) {
            true
        } else {
            if (Unito.getInstance().isSocketConnected) {
                return true
            } else false
        }
    }

    /**
     * The same receiver instance is used for every register and unregister call, so the unregister
     * matches what was registered.
     */
    private val broadcastReceiver: BroadcastReceiver = VersionBroadcastReceiver(this)


    /**
     * Snapshot for checkAgainForNewVersion: "blue", "red", "red1" after the bootloader command has
     * gone out, "failed", or "" when nothing is connected.
     */
    private var connection_status_clone = ""
    /**
     * Order matters: the connection for false wins over the one for true. "failed" means this
     * class's isDeviceConnected is true while the activity reports neither kind.
     */
    private fun checkConnectionStatus(): String {
        return when {
            homeActivity.isDeviceConnected(false) -> {
                "blue"
            }
            homeActivity.isDeviceConnected(true) -> {
                "red"
            }
            !isDeviceConnected() -> {
                ""
            }
            else -> {
                "failed"
            }
        }
    }

    /**
     * Advances the non-hub connection state machine. Not connected leads to a retry dialog or the
     * Bluetooth, permission and scan chain. "blue" requests versions; "red" sends the bootloader
     * command and becomes "red1". "red1" either asks to retry or, after a bootloader reply, checks
     * the stored OTA file. "failed" asks to retry.
     */
    private fun checkAgainForNewVersion() {
        Utils.dismissAlertDialog(displayDialogNormalMessage)
        // Blocks the calling thread until the dismissed dialog no longer reports that it is
        // showing.
        while (Utils.isShowingAlertDialog(displayDialogNormalMessage)) {}
        var response_type = ""
        if (!isDeviceConnected() && failed_to_connect) {
            failed_to_connect = false

            if(homeActivity.alertDialogForOTAError!=null)
                homeActivity.alertDialogForOTAError!!.dismiss()
            Utils.dismissAlertDialog(displayDialogNormalMessage)
            displayDialogNormalMessage = Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.alert_versions_connect_retry_cancel),
                activity,
                getString(R.string.btn_popup_retry),
                DialogInterface.OnClickListener { dialogInterface, i -> callEntryFunctionOfVersionScreen(false) },
                getString(R.string.label_cancel),
                null
            )
            return
        } else if (!isDeviceConnected()) {
            handlerForTimeoutBootloaderSMAPS.removeCallbacks(runnableForBootloaderSMAPS)
            if (isBluetoothEnable()) {
                if (checkLocationPermission())
                    checkGPSSetting()
            } else {
                requestBluetoothEnable()
            }
            return
        } else {

            // connected. then check which connection
            if (connection_status_clone.equals("blue"))
                response_type = "SMAPS"
            else if (connection_status_clone.equals("red")) {
                // red -> send command
                homeActivity.stopDirNotification()
                // stopping notification on red connection
                displayProgressDialog()
                sendBootloaderCommand()
                // The next call of this method, with the snapshot still "red1", checks whether the
                // bootloader answered.
                connection_status_clone = "red1"
                return
            } else if (connection_status_clone.equals("red1")) {
                failed_to_connect = false
                if (!isGotResponseViaBootloaderSMAPS) {
                    failed_to_connect = false
                    Utils.dismissAlertDialog(displayDialogNormalMessage)
                    displayDialogNormalMessage = Utils.displayDialogNormalMessage(
                        getString(R.string.app_name),
                        getString(R.string.alert_versions_connect_retry_cancel),
                        activity,
                        getString(R.string.btn_popup_retry),
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            displayDialogNormalMessage = null
                            callEntryFunctionOfVersionScreen(
                                false
                            )
                        },
                        getString(R.string.label_cancel),
                        null
                    )
                    return
                } else {
                    // The snapshot is refreshed for the next round, but this round still continues
                    // as "55".
                    connection_status_clone = checkConnectionStatus()
                    response_type = "55"
                }
            } else if (connection_status_clone.equals("failed")) // connection failed
                response_type = "failed"
        }
        // A snapshot of "" while a connection now exists matches none of the branches, so
        // response_type stays "" and nothing more happens.
        when (response_type) {
            "SMAPS" -> {
                // blue connection: get versions again from smaps
                displayVersionsFromTheDevice()
            }
            "failed" -> {
                Utils.dismissAlertDialog(displayDialogNormalMessage)
                displayDialogNormalMessage = Utils.displayDialogNormalMessage(
                    getString(R.string.app_name),
                    getString(R.string.alert_versions_connect_retry_cancel),
                    activity,
                    getString(R.string.btn_popup_retry),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        displayDialogNormalMessage = null
                        callEntryFunctionOfVersionScreen(false)
                    },
                    getString(R.string.label_cancel),
                    null
                )
            }
            "55" -> {
                Utils.dismissFancyProgressDialog(progressDialog)
                homeActivity.checkForExistingOTAFile()
            }
        }
    }

    /**
     * Reads the mode straight from preferences, with direct as the default. Hub modes ask the hub
     * now and the water system 1 s later through a new Handler each time. Direct mode marks the
     * hub unavailable, asks the water system and restarts the 2-second version timeout. The catch
     * also covers activity!! when the fragment is detached.
     */
    fun displayVersionsFromTheDevice() {
        isFirstTime = true
        if (Unito.getInstance().sharedPreferences.getInt(
                "DESTINATION_ADDRESS_FOR_IDENTIFICATION",
                BLEConstant.APP_DIRECT
            ) != BLEConstant.APP_DIRECT
        ) {
            getHubVersion()
            object : Handler() {
            }.postDelayed({
                getWaterSystemVersion()
            }, 1000)
        } else {
            try {
                requireView().findViewById<TextView>(R.id.tvHubVersion).text =
                    activity!!.getString(R.string.lbl_unavailable)
                requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = false
                getWaterSystemVersion()
                handlerForTimeoutVersionSMAPS.removeCallbacks(runnableForVersionSMAPS)
                handlerForTimeoutVersionSMAPS.postDelayed(runnableForVersionSMAPS, 2000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var failed_to_connect = false
    /**
     * Both branches do the same thing: the second-form water-system request now, and the hub
     * request 1 s later with isFirstTime set again.
     */
    private fun getVersionFromTheDevice() {
        isFirstTime = true
        if (Unito.getInstance().sharedPreferences.getInt(
                "DESTINATION_ADDRESS_FOR_IDENTIFICATION",
                BLEConstant.APP_DIRECT
            ) == BLEConstant.APP_DIRECT
        ) {
            getWaterSystemVersion_40()
            object : Handler() {
            }.postDelayed({

                isFirstTime = true
                getHubVersion()
            }, 1000)
        } else {
            getWaterSystemVersion_40()

            object : Handler() {
            }.postDelayed({
                isFirstTime = true
                getHubVersion()
            }, 1000)
        }
    }

    var isFirstTime = true

    /**
     * Sends the fixed bootloader entry request once per reset and arms a 3-second acknowledgement
     * timeout. Unlike the version requests, which record bytes 3 and 4, this one records bytes 2
     * and 3 as the high and low message.
     */
    private fun sendBootloaderCommand() {
        if (!isBootLoaderCommandExecuting) {
            if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                isBootLoaderCommandExecuting = true
                // The guard also passes when only the OTA socket is connected; the BLE calls are
                // then skipped.
                if (Unito.getInstance().bluetoothLEService != null || Unito.getInstance().isOtaSocketConnect) {
                    // boot command
                    Unito.getInstance().bluetoothLEService?.resetBLEQueue()
                    val bootloaderEntryRequest =Utils.hexStringToByteArray("550800F9000000070000") // byte array for boot command
                    Unito.getInstance().setHighMsg(bootloaderEntryRequest[2])
                    Unito.getInstance().setLowMsg(bootloaderEntryRequest[3])
                    Unito.getInstance().setPagename(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS_FOR_VERSION)
                    Unito.getInstance().setMsgCategory(Const.TYPE_SET)
                    Unito.getInstance().bluetoothLEService?.writeRequesttoBLE(bootloaderEntryRequest) // sending boot command
                    handlerForTimeoutBootloaderSMAPS.removeCallbacks(runnableForBootloaderSMAPS)
                    handlerForTimeoutBootloaderSMAPS.postDelayed(
                        runnableForBootloaderSMAPS,
                        3000
                    ) // waiting for boot command acknowledgment for 3 seconds
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun isBluetoothEnable(): Boolean {
        return mBluetoothAdapter.isEnabled
    }

    /**
     * The system dialog's answer returns to onActivityResult with MY_REQUEST_ENABLE_BT.
     */
    @SuppressLint("MissingPermission")
    private fun requestBluetoothEnable() {
        if (!mBluetoothAdapter.isEnabled) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableIntent, MY_REQUEST_ENABLE_BT)
        }
    }

    /**
     * True only when coarse location is already granted. Otherwise it asks for coarse and fine
     * location, behind an explanation dialog when the system says one should be shown, and returns
     * false; the flow continues in onRequestPermissionsResult.
     */
    private fun checkLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                homeActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    homeActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                AlertDialog.Builder(homeActivity)
                    .setTitle(R.string.lbl_location_permision)
                    .setMessage(R.string.alert_ble_permission)
                    .setPositiveButton(
                        R.string.label_ok
                    ) { dialogInterface, i -> requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ), MY_PERMISSIONS_REQUEST_LOCATION
                    ) }
                    .create()
                    .show()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
            return false
        } else {
            return true
        }
    }

    /**
     * Builds a high-accuracy request with 10 s and 5 s intervals only to check the device
     * settings. Satisfied settings start the scan; a resolvable failure opens the system dialog,
     * whose answer comes back with MY_REQUEST_ENABLE_GPS. Other failures end the chain with no
     * message.
     */
    private fun checkGPSSetting() {
        val mLocationRequest = LocationRequest.create()
        mLocationRequest.interval = 10000
        mLocationRequest.fastestInterval = 5000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
        val client = LocationServices.getSettingsClient(homeActivity)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(
            homeActivity,
            OnSuccessListener<LocationSettingsResponse> {
                startBLEScanner()
            })
        task.addOnFailureListener(homeActivity, OnFailureListener { e ->
            if (e is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    e.startResolutionForResult(
                        homeActivity,
                        MY_REQUEST_ENABLE_GPS
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        })
    }

    /**
     * GPS accepted starts the scan; cancelling stops here. Any Bluetooth result runs the
     * permission check again, then GPS, or asks for Bluetooth again if it is still off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MY_REQUEST_ENABLE_GPS && resultCode == Activity.RESULT_OK) {
            startBLEScanner()
        } else if (requestCode == MY_REQUEST_ENABLE_BT) {
            handlerForTimeoutBootloaderSMAPS.removeCallbacks(runnableForBootloaderSMAPS)
            if (checkLocationPermission()) {
                if (isBluetoothEnable()) {
                    checkGPSSetting()
                } else {
                    requestBluetoothEnable()
                }
            }
        }
    }

    /**
     * Clears the saved BLE name and UUID, shows the progress dialog, then scans with no filters in
     * low-latency mode.
     */
    private fun startBLEScanner() {
        PREF.saveBLEName("")
        PREF.saveBLEUUID("")
        isConnectingNearestDevices = false
        displayProgressDialog()
        mLEScanner = mBluetoothAdapter.bluetoothLeScanner
        settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        filters = ArrayList()
        discoverBluetoothDevice()
    }

    private lateinit var mLEScanner: BluetoothLeScanner
    /**
     * The nearest-device runnable is posted before the permission check, so it still runs after 7
     * s when the scan itself was skipped. An IllegalStateException, for example from the scanner
     * while Bluetooth is off, cancels that pending runnable.
     */
    fun scanLeDevice(enable: Boolean) {
        try {
            if (enable) {
                mHandler.postDelayed(runnableForNearestBLE, SCAN_PERIOD)
                val permission: Boolean = Unito.getInstance().hashBLEScanPermission()
                if (permission) {
                    mLEScanner.startScan(filters, settings, mScanCallback)
                }
            } else {
                val permission: Boolean = Unito.getInstance().hashBLEScanPermission()
                if (permission) mLEScanner.stopScan(mScanCallback)
            }
        } catch (exception: IllegalStateException) {
            exception.printStackTrace()
            mHandler.removeCallbacks(runnableForNearestBLE)
        }
    }

    /**
     * The app's shared GATT is replaced only when connectBLE returned one. The 10-second
     * runnable_timeout is restarted on every call, so only the last connect attempt is timed.
     */
    fun connectBLEDevice(macAddress: String) {
        isConnectingNearestDevices = true
        if (Unito.getInstance().bluetoothLEService != null) bluetoothGatt =
            Unito.getInstance().bluetoothLEService.connectBLE(macAddress)
        if (bluetoothGatt != null) Unito.getInstance().bluetoothGatt = bluetoothGatt
        handler_for_timeout.removeCallbacks(runnable_timeout)
        handler_for_timeout.postDelayed(runnable_timeout, 10000)
    }

    /**
     * With the adapter off nothing is scanned and the progress dialog shown by startBLEScanner
     * stays up.
     */
    private fun discoverBluetoothDevice() {
        if (mBluetoothAdapter.isEnabled) {
            bleList.clear()
            bleHashmap.clear()
            dirModeConnectedDeviceName = ""
            dirModeConnectedDeviceAddress = ""
            scanLeDevice(true)
        }
    }

    private val runnableForNearestBLE: Runnable = NearestBleRunnable(this)
    var bluetoothGatt: BluetoothGatt? = null
    /**
     * Keeps a device only if it has a name, passes Utils.isStartWith, is new in this scan and
     * passes the validator for the current mode (water system in direct mode, hub in hub mode);
     * other modes keep nothing.
     */
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val rssi = result.rssi
            val device = result.device
            if (device.name != null) {
                if (Utils.isStartWith(device.name)) {
                    if (!bleHashmap.containsKey(device.address)) {
                        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                            if (Utils.isValidWaterSystemName(device.name)) {
                                bleHashmap[device.address] = device
                                bleList.add(BLEModel(rssi.toString() + "", device))
                            }
                        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                            if (Utils.isValidHub(device.name)) {
                                bleHashmap[device.address] = device
                                bleList.add(BLEModel(rssi.toString() + "", device))
                            }
                        }
                    }
                }
            }
        }

        // The raw error code is shown only when test messages are on; otherwise a generic refresh
        // message appears.
        override fun onScanFailed(errorCode: Int) {
            if (homeActivity.isTestMSGEnabled) Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.alert_ble_error) + errorCode,
                homeActivity
            ) else Utils.displayDialogWithoutTitle(
                getString(R.string.versions_mismatch_need_to_refresh),
                homeActivity
            )
        }
    }

    /**
     * Only the first grant result is read, and coarse location is checked again before GPS. The
     * Bluetooth and GPS codes get the same follow-up as in onActivityResult.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(
                        homeActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    checkGPSSetting()
                }
            } else {
                Utils.displayDialogNormalMessage(
                    getString(R.string.app_name),
                    getString(R.string.alert_location_permission),
                    homeActivity
                )
            }
        } else if (requestCode == MY_REQUEST_ENABLE_BT) {
            handlerForTimeoutBootloaderSMAPS.removeCallbacks(runnableForBootloaderSMAPS)
            if (checkLocationPermission()) {
                if (isBluetoothEnable()) {
                    checkGPSSetting()
                } else {
                    requestBluetoothEnable()
                }
            }
        } else if (requestCode == MY_REQUEST_ENABLE_GPS) {
            startBLEScanner()
        }
    }

    val MY_REQUEST_OTA = 103

    /**
     * Cleared at the start of each discovery.
     */
    var dirModeConnectedDeviceName = ""
    var dirModeConnectedDeviceAddress = ""


    /**
     * Every request method here follows one pattern: store the high and low message bytes, a page
     * name and a category on the app singleton, then write the request. This one sends only for an
     * internal source with a BLE service, choosing the hub or water-system form by isClickedOnHub.
     */
    fun checkOTAEnabled() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val otaEnabledRequest =
                    if (isClickedOnHub) BLEConstant.getRequestForHubOTAEnabled() else BLEConstant.getRequestForWSOTAEnabled()
                Unito.getInstance().setHighMsg(otaEnabledRequest[3])
                Unito.getInstance().setLowMsg(otaEnabledRequest[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_HUB_MODE_OTA)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(otaEnabledRequest)
            }
        }
    }

    /**
     * Drops the chunk unless the source is internal. Type 40 goes to the socket through
     * sendOtaData even without a BLE service; otherwise the BLE service must exist.
     */
    fun sendOTASmapsToHubOrWS(otaSmaps: ByteArray) {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null || BLEConstant.connectionVerType == 40) {
                Unito.getInstance().setHighMsg(otaSmaps[3])
                Unito.getInstance().setLowMsg(otaSmaps[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_HUB_MODE_OTA)
                Unito.getInstance().setMsgCategory(Const.TYPE_SET)
                if (BLEConstant.connectionVerType == 40)
                    sendOtaData(otaSmaps)
                else
                    Unito.getInstance().bluetoothLEService.writeRequesttoBLE(otaSmaps)
            }
        }
    }

    /**
     * An internal source asks over BLE when a service exists; any other source sends the same
     * request through the cloud.
     */
    fun getHubMacAddress() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val requestMAC = BLEConstant.getRequestForHubMacAddress()
                Unito.getInstance().setHighMsg(requestMAC[3])
                Unito.getInstance().setLowMsg(requestMAC[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_HUBMACADDRESS)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(requestMAC)
            }
        } else {
            val requestMAC = BLEConstant.getRequestForHubMacAddress()
            val startRange = 3
            val endRange = 4
            Unito.getInstance().setHighMsg(requestMAC[startRange])
            Unito.getInstance().setLowMsg(requestMAC[endRange])
            Unito.getInstance().setPagename(BLEConstant.PAGE_HUBMACADDRESS)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(requestMAC)
        }
    }

    /**
     * Needs network. The button-less dialog is kept in a Ref so VersionFragmentOtaCallback can
     * reach it. The image at hubFwUrl is downloaded through the API client built with a timeout.
     */
    fun getOTAFile() {
        if (Utils.isNetworkAvailable(activity)) {
            val alertDefault = Ref.ObjectRef<AlertDialog?>()
            alertDefault.element = Utils.displayDialogNormalMessageWithoutBtn(
                getString(R.string.app_name),
                getString(
                    R.string.alert_check_ota_file
                ), activity
            )
            val mAPIService = UtilsApi.getAPIServiceWithTimeout()
            val call = mAPIService.downloadFile(hubFwUrl)
            call.enqueue(VersionFragmentOtaCallback(this, alertDefault))
        } else {
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.alert_version_no_internet),
                activity
            )
        }
    }

    /**
     * Posts the hub token, false and the BLE names to the firmware endpoint, with HUB_SERIAL_ID,
     * or "Defa" when unset, as the serial. The call runs on the IO scheduler and the result is
     * handled on the main thread. Errors only close the progress dialog.
     */
    fun downOTAFile() {
        homeActivity!!.isESPOTA = true
        progressDialog = Utils.displayFancyProgressDialog(
            homeActivity!!,
            ""
        )
        val astObj = FirmwareModel(
            Unito.getInstance().sharedPreferences.getString("HUB_TOKEN", ""),false,
            PREF.getBLENames()
        )
        val mAPIService: BaseApiService = UtilsApi.getAPIService()
        mAPIService.getESPOTAFile(Const.BASE_URL2 +
                "/unito/ota/getFirmware",
                astObj,
            Unito.getInstance().sharedPreferences.getString("HUB_SERIAL_ID", "Defa")
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetFirmwareModel> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(getFirmwareModel: GetFirmwareModel) {
                    Utils.dismissFancyProgressDialog(progressDialog)
                    if (getFirmwareModel.code == 200) {
                        if(BLEConstant.connectionVerType == 40) {
                            // Example: wsFwVersion 15 against device "12" gives 15 > 12, so type 1
                            // is queued, the button is enabled and metadata is fetched. The device
                            // version must hold a whole number for toInt.
                            if(getFirmwareModel.data.wsFwVersion > homeActivity.getVersionFWWaterSystem().toInt()) {
                                otaType.add(1)
                                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = true
                                homeActivity.lastClickedSystemType = Const.UNITO_WATER_SYSTEM
                                homeActivity.getFwUpdateMetadata(true, true)
                            }
                            if(getFirmwareModel.data.hubFwVersion > newFWVersionString.toInt()) {
                                otaType.add(2)
                                hubFwUrl = getFirmwareModel.data.hubFwUrl
                                newFWHUBVersionString = getFirmwareModel.data.hubFwVersion.toString()
                                displayTestVariables()
                                getOTAFile()

                                // For type 40, setupActionBar hides the hub button, so the
                                // water-system button is the one this enables.
                                requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = true
                            }
                        } else {
                            // Types other than 40 hand the hub URL to the activity's downloader.
                            homeActivity.downloadOtaFile_40(getFirmwareModel.data.hubFwUrl)
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            getFirmwareModel.msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(e: Throwable) {
                    Utils.dismissFancyProgressDialog(progressDialog)
                }

                override fun onComplete() {}
            })
    }

    /**
     * 打开热点
     */
    fun openHotsport(){
        // Needs a connected BLE service. It flags the type 40 OTA globally, clears the BLE queue
        // and sends the open-hotspot command carrying the android ID, encrypted with
        // Utils.secretKey. A second later connectWifi runs through an anonymous runnable that
        // removeCallbacks(runnableForBootloaderSMAPS) does not cancel.
        if (Unito.getInstance().bluetoothLEService != null && Unito.getInstance().bluetoothLEService.isDeviceConnected) {
            BLEConstant.isOTA_40 = true
            val msgType: Byte = 9
            Unito.getInstance().bluetoothLEService.resetBLEQueue()
            val t = Unito.getInstance().androidId
            val setOpenHotspotBytes: ByteArray =
                BLEConstant.openWifi(msgType, t.encodeToByteArray())
            Unito.getInstance().setHighMsg(setOpenHotspotBytes[3])
            Unito.getInstance().setLowMsg(setOpenHotspotBytes[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_HUBMACADDRESS)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().bluetoothLEService.writeRequesttoBLE(setOpenHotspotBytes.encrypt(Utils.secretKey))
            handlerForTimeoutBootloaderSMAPS.postDelayed(
                object : Runnable {
                    override fun run() {
                        connectWifi()
                    }
                }, 1000
            )
        } else {
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                "water system not connected",
                activity
            )
        }
    }

    /**
     * Wraps the android ID bytes with the given type; callers decide whether to encrypt.
     */
    fun startESPOTA(type:Byte):ByteArray{
        val t = Unito.getInstance().getAndroidId()
        return BLEConstant.selectType(type,t.encodeToByteArray())
    }

    /** Registers the receiver for the six actions, once, whether or not it was registered before. */
    private fun registerVersionReceiver() {
        val filter = IntentFilter()
        listOf(
            "VERSIONcom.app.unito",
            "HUBMACADDRESScom.app.unito",
            "HUB_MODE_OTAcom.app.unito",
            "DIR_MODE_OTA_PROCESS_FOR_VERSIONcom.app.unito",
            "BLE_CONNECTcom.app.unito",
            "DISCONNECT_BROADCASTcom.app.unito"
        ).forEach { filter.addAction(it) }
        val manager = LocalBroadcastManager.getInstance(requireActivity())
        // Unregistering first keeps one registration when both initializeComponent and onResume
        // call this; LocalBroadcastManager ignores an unregister for a receiver it does not hold.
        manager.unregisterReceiver(broadcastReceiver)
        manager.registerReceiver(broadcastReceiver, filter)
    }

    /**
     * Resuming during a BLE update only re-registers the receiver. The 40 path shows completion
     * once, and reconnects only if no socket is already connected.
     */
    override fun onResume() {
        super.onResume()
        registerVersionReceiver()
        println("VersionFragment=>onResume")
        if (isUpdateStart) {
            println("VersionFragment=>onResume_return")
            return
        }
        if (!Unito.getInstance().isUpdateStart_40) {
            return
        }
        println("isUpdateStart_40=>${Unito.getInstance().isUpdateStart_40}")
        if (isComplete) {
            homeActivity.dismissProgressDialog_40()
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.alert_updating_finished),
                activity,
                getString(R.string.label_ok),
                DialogInterface.OnClickListener { dialogInterface, i ->
                    isComplete = false
                    reload()
                },
                "",
                null
            )
            return
        }
        // A live socket from an earlier resume is kept and no reconnect starts.
        if (this::socket.isInitialized && socket.isConnected) {
            println("socket.isInitialized")
            return
        }
        if (Unito.getInstance().isUpdateStart_40) {
            // Creates a new single-thread executor on each qualifying resume; OnResumeConnectTask
            // opens the device socket on a worker thread and reads it on that executor.
            executor = Executors.newSingleThreadExecutor()
            thread {
                Log.e("VersionFragment", "EsphomeManager1")

                // Runs the connect task on this new thread.
                OnResumeConnectTask(this)()
                Log.e("VersionFragment", "EsphomeManager2")
            }
        }

    }

    /**
     * Encrypts with Utils.secretKey and writes on a new thread per call, so two calls may reach
     * the socket in either order. Only IOException is caught there.
     */
    fun writeEsp(wifiConfig: ByteArray) {
        Thread {
            try {
                outputStream.write(wifiConfig.encrypt(Utils.secretKey))
            } catch (a: IOException) {
                Log.e("write  wifi---->", "中断")
                a.printStackTrace()
            }
        }.start()
    }

    /**
     * Same as writeEsp but the bytes are written unencrypted.
     */
    fun writeWaterSys(wifiConfig: ByteArray) {
        Thread {
            try {
                outputStream.write(wifiConfig)
            } catch (a: IOException) {
                Log.e("write  wifi---->", "中断")
                a.printStackTrace()
            }
        }.start()
    }

    /**
     * While an update runs, the timers and receiver stay active so replies keep arriving with the
     * screen paused.
     */
    override fun onPause() {
        super.onPause()
        println("VersionFragment=>onPause")
        if (isUpdateStart) {
            println("VersionFragment=>onPause_retrun")
            return
        }
        removeAllHandlerCallback()
    }

    /**
     * Cancels the five tracked timers and unregisters the receiver; each step ignores its own
     * exceptions, including requireActivity failing when detached.
     */
    private fun removeAllHandlerCallback() {
        try {
            handlerForTimeoutVersionSMAPS.removeCallbacks(runnableForVersionSMAPS)
            handlerForTimeoutBootloaderSMAPS.removeCallbacks(runnableForBootloaderSMAPS)
            handlerForTimeoutInSuccesssfulOTA.removeCallbacks(runnableForSuccessfulOTA)
            handler_for_timeout.removeCallbacks(runnable_timeout)
            mHandler.removeCallbacks(runnableForNearestBLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(broadcastReceiver)
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Also leaves the screen by popping the back stack when a fragment manager exists.
     */
    fun disconnectBLEDevices() {
        removeAllHandlerCallback()
        if (fragmentManager != null) fragmentManager!!.popBackStack()
    }

    /**
     * Internal source: BLE, only with a service. Any other source: cloud. Both routes record bytes
     * 3 and 4 and the PAGE_VERSION page.
     */
    private fun getHubVersion() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val hubVersionRequest = BLEConstant.getRequestForHubVersion()
                Utils.bytesToHex(hubVersionRequest)
                Unito.getInstance().setHighMsg(hubVersionRequest[3])
                Unito.getInstance().setLowMsg(hubVersionRequest[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(hubVersionRequest)
            }
        } else {
            val hubVersionRequest = BLEConstant.getRequestForHubVersion()
            Utils.bytesToHex(hubVersionRequest)
            Unito.getInstance().setHighMsg(hubVersionRequest[3])
            Unito.getInstance().setLowMsg(hubVersionRequest[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(hubVersionRequest)
        }
    }

    /**
     * Same routing as getHubVersion, with the water-system request.
     */
    private fun getWaterSystemVersion() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val hubVersionRequest = BLEConstant.getRequestForWaterSystemVersion()
                Utils.bytesToHex(hubVersionRequest)
                Unito.getInstance().setHighMsg(hubVersionRequest[3])
                Unito.getInstance().setLowMsg(hubVersionRequest[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(hubVersionRequest)
            }
        } else {
            // sending message to cloud
            val hubVersionRequest = BLEConstant.getRequestForWaterSystemVersion()
            Utils.bytesToHex(hubVersionRequest)
            Unito.getInstance().setHighMsg(hubVersionRequest[3])
            Unito.getInstance().setLowMsg(hubVersionRequest[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(hubVersionRequest) // sending to cloud
        }
    }

    /**
     * Second request form used on type 40; the BLE route clears the queue before writing.
     */
    private fun getWaterSystemVersion_40() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                Unito.getInstance().bluetoothLEService.resetBLEQueue()
                val hubVersionRequest = BLEConstant.getRequestForWaterVersion2()
                Utils.bytesToHex(hubVersionRequest)
                Unito.getInstance().setHighMsg(hubVersionRequest[3])
                Unito.getInstance().setLowMsg(hubVersionRequest[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(hubVersionRequest)
            }
        } else {
            // sending message to cloud
            val hubVersionRequest = BLEConstant.getRequestForWaterVersion2()
            Utils.bytesToHex(hubVersionRequest)
            Unito.getInstance().setHighMsg(hubVersionRequest[3])
            Unito.getInstance().setLowMsg(hubVersionRequest[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(hubVersionRequest) // sending to cloud
        }
    }

    /**
     * False when bytes 7 to 17 are all 0x55 or all 0x05; any mix gives true. The array must hold
     * at least 18 bytes.
     */
    fun isVersionAvailable(versionval: ByteArray): Boolean {
        return !(versionval[7] == 0x55.toByte() && versionval[8] == 0x55.toByte() && versionval[9] == 0x55.toByte() && versionval[10] == 0x55.toByte() && versionval[11] == 0x55.toByte() && versionval[12] == 0x55.toByte() && versionval[13] == 0x55.toByte() && versionval[14] == 0x55.toByte() && versionval[15] == 0x55.toByte() && versionval[16] == 0x55.toByte() && versionval[17] == 0x55.toByte() ||

                versionval[7] == 0x05.toByte() && versionval[8] == 0x05.toByte() && versionval[9] == 0x05.toByte() && versionval[10] == 0x05.toByte() && versionval[11] == 0x05.toByte() && versionval[12] == 0x05.toByte() && versionval[13] == 0x05.toByte() && versionval[14] == 0x05.toByte() && versionval[15] == 0x05.toByte() && versionval[16] == 0x05.toByte() && versionval[17] == 0x05.toByte())
    }

    /**
     * Returns early when the check is switched off, in cloud mode, or on old hardware, which also
     * disables both buttons. It needs a stored OTA image that exists. An update is offered when
     * the device version is lower than the metadata version and the BLE name equals the metadata
     * product name, ignoring case.
     */
    fun checkWhetherOTAPossible(type: String) {
        if (!isNeedToCheckOTAPossibility) return
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) return
        if (PREF.isOldHWDeviceConnected()) {
            Log.e(
                VersionFragment::class.java.simpleName,
                "::: checkWhetherOTAPossible ::: PREF.isOldHWDeviceConnected() ::: Update Button = false"
            )
            homeActivity.imgLogoRight.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled = false
            requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = false
            return
        }
        val DIR_MODE_OTA_FILE_PATH: String? =
            Unito.getInstance().sharedPreferences.getString("DIR_MODE_OTA_FILE_PATH", "")
        if (DIR_MODE_OTA_FILE_PATH != null && !DIR_MODE_OTA_FILE_PATH.isBlank() && File(
                DIR_MODE_OTA_FILE_PATH
            ).exists()
        ) {
            var OTA_Versions: String = ""
            var productNameWaterSystem: String
            if (type.equals(Const.UNITO_WATER_SYSTEM, true)) {
                OTA_Versions =
                    Unito.getInstance().sharedPreferences.getString("VERSION_WS_FW_METADATA", "")!!
                productNameWaterSystem =
                    Unito.getInstance().sharedPreferences.getString("VERSION_WS_PRODUCT_NAME_METADATA", "")!!
            } else {
                OTA_Versions =
                    Unito.getInstance().sharedPreferences.getString("VERSION_HUB_FW_METADATA", "")!!
                productNameWaterSystem =
                    Unito.getInstance().sharedPreferences.getString("VERSION_HUB_PRODUCT_NAME_METADATA", "")!!
            }
            Log.e(
                VersionFragment::class.java.simpleName,
                "checkWhetherOTAPossible WS FwVersion $OTA_Versions"
            )
            Log.e(
                VersionFragment::class.java.simpleName, "checkWhetherOTAPossible WS ProductName " +
                        productNameWaterSystem
            )
            // Example: water system "10" against metadata "12" with matching names gives 10 < 12,
            // so an update is offered. Both strings must hold whole numbers because toInt is not
            // guarded.
            if ((if (type.equals(Const.UNITO_WATER_SYSTEM, true)) versionFWWaterSystem else versionFWHUB).toInt() < OTA_Versions.toInt() && PREF.getBLENames().equals(productNameWaterSystem, true)) {
                if (type.equals(
                        Const.UNITO_WATER_SYSTEM,
                        true
                    )
                ) {
                    Log.e(
                        VersionFragment::class.java.simpleName,
                        "::: getBLENames().equals(ProductName) ::: Update Button = true"
                    )
                    if (BLEConstant.connectionVerType != 40)
                        requireView().findViewById<TextView>(R.id.tvWaterSystemVersionUpdate).isEnabled =
                            true
                    homeActivity.isNewFWAvailableForWaterSystem = true
                    homeActivity.checkForExistingOTAFile()
                } else {
                    homeActivity.isNewFWAvailableForHub = true
                    requireView().findViewById<TextView>(R.id.tvHubVersionUpdate).isEnabled = true
                }
            }
            displayTestVariables()
        }
    }

    fun connectWifi() {
        System.out.println("esp_ota发送成功")
        val wifiDialog = Utils.displayDialogNormalMessageWithoutBtn(
            getString(R.string.app_name),
            getString(R.string.device_open_hotspot),
            activity
        )
        // Shows a button-less hotspot dialog and, 12 s later, hands it to
        // VersionFragmentConnectWifiRunnable. It is posted on the version-timeout Handler, but
        // removeCallbacks(runnableForVersionSMAPS) does not cancel it.
        handlerForTimeoutVersionSMAPS.postDelayed(
            VersionFragmentConnectWifiRunnable(this,wifiDialog),
            12000
        )
    }

    /**
     * Stops the pending WiFi OTA runnable, clears the global type 40 OTA flag, closes whichever
     * socket objects were created, and lets the activity dispose of its firmware update request.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.e("onDestroyView--->","onDestroyView()")
        handler.removeCallbacks(runnableWifiOTA)
        BLEConstant.isOTA_40  = false
        try {
            if(this::inputStream.isInitialized)
                inputStream.close()
            if(this::inputStream.isInitialized)
                outputStream.close()
            if(this::socket.isInitialized)
                socket.close()
        } catch (e:Exception){
            e.printStackTrace()
        }

        homeActivity.disposeFwUpdateApi()
    }
}
