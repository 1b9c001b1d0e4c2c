/*
 * Lets the user confirm replacement of a water filter, CO2 cylinder or flavor pouch, and runs the
 * request/reply exchange with the hub over Bluetooth LE or the cloud. A tap in onClick stores the
 * chosen kind and value, and the Yes button either asks the hub for its status first (when the
 * destination is not APP_DIRECT) or sends a GET of the consumable data at once. Replies arrive as
 * local "CONSUMABLE" broadcasts, and the receiver branches on the msgCategory last written to the
 * Unito singleton. GET results are recorded in the database and followed by the SET, and an
 * acknowledged SET triggers a water system status request. Every sender writes highMsg, lowMsg,
 * pagename and, except the status request, msgCategory on the singleton before sending, so the
 * reply is handled against those values.
 */
package com.app.unito.view.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.ApsHubStatusService
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.common.PREF
import com.app.unito.custom.kprogresshud.KProgressHUD
import com.app.unito.model.ConsumableModel
import com.app.unito.model.ConsumableNewModel
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

/**
 * State here persists across a multi-step exchange: the values chosen in onClick are read later by
 * the dialog's Yes handler and by the broadcast receiver, which can run seconds afterwards.
 */
class ConsumablesFragment : BaseFragment() {
    /**
     * Progress HUD shown by setFilterReplacement; closed by the receiver on any reply, by the
     * delayed runnable, or in onDestroyView.
     */
    private var progressDialog: KProgressHUD? = null
    /**
     * Kind of consumable last tapped: 1 for a water filter, 2 for CO2, 3 for the flavor pouch, and
     * 0 until the first tap. The receiver and the no-argument setFilterReplacement branch on it,
     * with 0 and 2 both falling into their else cases.
     */
    private var type = 0
    /**
     * Values computed in onClick and later sent as the value argument of the request for their
     * type.
     */
    private var valFlavorPouch = 0
    private var valCo2Tank = 0
    /**
     * Catalogue entry matched by name on the last tap. It is null when no short name matches;
     * new-hardware SET requests then use getRequestForConsumableNew, and the GET handling treats
     * the reply as CO2 data.
     */
    var newConsumableModel: ConsumableNewModel.ConsumableNewModelItem? = null
        private set
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; timer tasks use it to get back to that thread.
     */
    internal val handler = Handler()
    /**
     * Dismisses the progress dialog if no response arrives in time
     */
    internal val runnable: Runnable
    private var valWaterFilter = 0
    /**
     * Copy of type taken when a request is sent; only the NACK handling reads it, to pick the
     * failure message.
     */
    private var systemtype = 0
    /**
     * Starts true, and the APP_DIRECT path never queries the hub, so there the no-argument
     * setFilterReplacement proceeds unless an earlier communication reply set it false.
     */
    private var isHubConnectedToWaterSystem = true

    /**
     * The runnable reads progressDialog when it runs, so it dismisses whichever HUD is current at
     * that moment, not the one that existed when it was posted.
     */
    init {
        runnable = Runnable { Utils.dismissFancyProgressDialog(progressDialog) }
    }

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_consumables1
    }

    override fun initializeComponent(view: View) {
        // Registered on the activity's LocalBroadcastManager and unregistered in onDestroyView;
        // the two must stay paired, because the receiver calls requireView through disableImage.
        val filter = IntentFilter("CONSUMABLE")
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, filter)

        // The toolbar is set up on every view creation and again in onHiddenChanged.
        setUpActionbar()
        // Both branches of this technical-mode check, and of the one below, set tvCo2_RND_CN and
        // vCo2_RND_CN to GONE.
        if (Unito.getInstance().sharedPreferences
                .getBoolean("ISTECHNICALMODE", false)
        ) {
            (requireView().findViewById<View>(R.id.tvCo2_RND_CN) as AppCompatTextView).visibility = View.GONE
            (requireView().findViewById<View>(R.id.vCo2_RND_CN) as View).visibility = View.GONE
        } else {
            (requireView().findViewById<View>(R.id.tvCo2_RND_CN) as AppCompatTextView).visibility = View.GONE
            (requireView().findViewById<View>(R.id.vCo2_RND_CN) as View).visibility = View.GONE
        }

        // Elements and Lava devices hide the whole CO2 replacement group; all other devices show
        // it.
        if (BLEConstant.isElementsDevice() || BLEConstant.isLavaDevice()) {
            (requireView().findViewById<View>(R.id.tvCo2_RND_CN) as AppCompatTextView).visibility = View.GONE
            (requireView().findViewById<View>(R.id.vCo2_RND_CN) as View).visibility = View.GONE
            (requireView().findViewById<View>(R.id.co2ReplacementGroup) as Group).visibility = View.GONE
        } else {
            if (Unito.getInstance().sharedPreferences
                    .getBoolean("ISTECHNICALMODE", false)
            ) {
                (requireView().findViewById<View>(R.id.tvCo2_RND_CN) as AppCompatTextView).visibility = View.GONE
                (requireView().findViewById<View>(R.id.vCo2_RND_CN) as View).visibility = View.GONE
            } else {
                (requireView().findViewById<View>(R.id.tvCo2_RND_CN) as AppCompatTextView).visibility = View.GONE
                (requireView().findViewById<View>(R.id.vCo2_RND_CN) as View).visibility = View.GONE
            }
            (requireView().findViewById<View>(R.id.co2ReplacementGroup) as Group).visibility = View.VISIBLE
        }

        // The flavor pouch label and button are shown only when the IS_FLAVOURED_SUPPORT
        // preference is true; the same flag later decides whether index 9 of a consumable reply is
        // parsed.
        if (Unito.getInstance().sharedPreferences
                .getBoolean("IS_FLAVOURED_SUPPORT", false)) {
            (requireView().findViewById<View>(R.id.textView3) as AppCompatTextView).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.tvFWater) as AppCompatTextView).visibility = View.VISIBLE
        } else {
            if (BLEConstant.isLavaDevice()) {
                (requireView().findViewById<View>(R.id.textView3) as AppCompatTextView).visibility = View.GONE
                (requireView().findViewById<View>(R.id.tvFWater) as AppCompatTextView).visibility = View.GONE
            } else {
                (requireView().findViewById<View>(R.id.textView3) as AppCompatTextView).visibility = View.GONE
                (requireView().findViewById<View>(R.id.tvFWater) as AppCompatTextView).visibility = View.GONE
            }
        }

        (requireView().findViewById<View>(R.id.tvUnitoA1) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvUnitoB1) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvBWTV) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvBWTX) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvBWTXL) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvMyAqua) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvCo2) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvCo2_RND_CN) as AppCompatTextView).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.tvFWater) as AppCompatTextView).setOnClickListener(this)
    }

    /**
     * Entry point of the Yes button. When the hub is not addressed directly, its communication
     * status is requested first, and the receiver sends the consumable GET once the reply shows
     * the water system connected. For APP_DIRECT the GET is sent at once with the chosen value.
     */
    private fun checkHubIsConnectedToWaterSystemForSetData(type: Int, value: Int) {
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData()
        } else {
            // Sent as TYPE_GET: the current consumable state is read first, and the receiver then
            // issues the SET from the GET reply.
            setFilterReplacement(type, Const.TYPE_GET, value)
        }
    }

    /**
     * Sends the hub communication request over the transport chosen by the SOURCE_ADDRESS
     * preference: BLE when it equals APP_INTERNAL, otherwise the cloud. msgCategory is TYPE_GET,
     * so the reply lands in the receiver's GET branch, where the MSGID_COMMUNICATION bytes route
     * it.
     */
    private fun getCommunicationData() {
        if (Unito.getInstance().sharedPreferences
                .getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val souceDiviceAddress = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(souceDiviceAddress)
                // Bytes 3 and 4 of the request hold the message id that the receiver compares in
                // replies; they are copied to the singleton together with the page name and
                // category.
                Unito.getInstance().highMsg = souceDiviceAddress[3]
                Unito.getInstance().lowMsg = souceDiviceAddress[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_CONSUMABLE
                Unito.getInstance().msgCategory = Const.TYPE_GET
                val isSend = Unito.getInstance().bluetoothLEService
                    .writeRequesttoBLE(souceDiviceAddress)
                // A false return from writeRequesttoBLE counts as no connection: the user is told
                // to connect, and every selection icon is cleared.
                if (!isSend) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device),
                        activity)
                    disableImage()
                }
            }
        } else if (Unito.getInstance().socketObject == null || !Unito.getInstance().socketObject.connected()) {
            if (!Unito.getInstance().isMQTTConnect) {
                Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_cloud_not_connected),
                    activity)
                disableImage()
            } else {
                val souceDiviceAddress = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(souceDiviceAddress)
                Unito.getInstance().highMsg = souceDiviceAddress[3]
                Unito.getInstance().lowMsg = souceDiviceAddress[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_CONSUMABLE
                Unito.getInstance().msgCategory = Const.TYPE_GET

                Unito.getInstance().sendMessageToCloud(souceDiviceAddress)
            }
        } else {
            // Socket connected: the same request goes through sendMessageToCloud.
            val souceDiviceAddress = BLEConstant.getRequestForHubCommunication()
            Utils.bytesToHex(souceDiviceAddress)
            Unito.getInstance().highMsg = souceDiviceAddress[3]
            Unito.getInstance().lowMsg = souceDiviceAddress[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_CONSUMABLE
            Unito.getInstance().msgCategory = Const.TYPE_GET

            Unito.getInstance().sendMessageToCloud(souceDiviceAddress)
        }
    }

    /**
     * Builds and sends the consumable request. msgCategory defaults to TYPE_SET and value to 0;
     * the receiver calls it with TYPE_GET to read the current data, and through the no-argument
     * overload to write. Sending waits 1000 ms on a Timer thread, and when the task runs it posts
     * a 2000 ms timeout that closes the HUD if no reply comes.
     */
    private fun setFilterReplacement(type: Int, msgCategory: String = Const.TYPE_SET, value: Int = 0) {
        systemtype = type
        if (Unito.getInstance().sharedPreferences
                .getInt("SOURCE_ADDRESS",
                    BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL
        ) {
            // The HUD is shown on the calling thread before scheduling, so it appears immediately.
            progressDialog = Utils.displayFancyProgressDialog(activity, "")
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // The timeout starts when the task runs, so the HUD can stay up for about 3000
                    // ms in total: the 1000 ms delay plus the 2000 ms timeout.
                    handler.postDelayed(runnable, 2000)

                    val request: ByteArray
                    // Old hardware uses one builder for both directions, taking type, value and a
                    // SET/GET flag. Newer hardware sends the matched catalogue entry on a SET;
                    // otherwise, including a SET with a null newConsumableModel, it sends the
                    // parameterless get request.
                    if (PREF.isOldHWDeviceConnected()) {
                        request = BLEConstant.setRequestForConsumable(type, value,
                            if (msgCategory == Const.TYPE_SET) BLEConstant.SET else BLEConstant.GET)
                    } else {
                        request = if (msgCategory == Const.TYPE_SET && newConsumableModel != null) {
                            BLEConstant.setRequestForConsumableNew(newConsumableModel)
                        } else {
                            BLEConstant.getRequestForConsumableNew()
                        }
                    }
                    Unito.getInstance().highMsg = request[3]
                    Unito.getInstance().lowMsg = request[4]
                    Unito.getInstance().pagename = BLEConstant.PAGE_CONSUMABLE
                    // The receiver picks its branch from this value, so it is written before the
                    // request goes out.
                    Unito.getInstance().msgCategory = msgCategory
                    // With no BLE service the elvis operator yields false, which is handled as a
                    // failed send.
                    val isSend = Unito.getInstance().bluetoothLEService
                        ?.writeRequesttoBLE(request) ?: false
                    if (!isSend) {
                        // The TimerTask runs on a background thread, so the alert is posted to the
                        // handler. The isAdded and view check skips it when the fragment was
                        // removed during the delay, because getString and requireView need an
                        // attached fragment.
                        handler.post {
                            if (isAdded && view != null) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device),
                                    activity)
                                disableImage()
                            }
                        }
                    }
                }
            }, 1000)
        } else {
            // Stops only when the socket and MQTT are both unavailable; either one being connected
            // lets the request through.
            if (Unito.getInstance().socketObject == null || !Unito.getInstance().socketObject.connected()) {
                if (!Unito.getInstance().isMQTTConnect) {
                    Utils.displayDialogWithoutTitle(
                        getString(R.string.alert_cloud_not_connected),
                        activity)
                    disableImage()
                    return
                }
            }
            // Same scheduling as the BLE branch, except that the request goes through
            // sendMessageToCloud and its result is not checked.
            progressDialog = Utils.displayFancyProgressDialog(activity, "")
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    handler.postDelayed(runnable, 2000)
                    val request: ByteArray
                    if (PREF.isOldHWDeviceConnected()) {
                        request = BLEConstant.setRequestForConsumable(type, value,
                            if (msgCategory == Const.TYPE_SET) BLEConstant.SET else BLEConstant.GET)
                    } else {
                        request = if (msgCategory == Const.TYPE_SET && newConsumableModel != null) {
                            BLEConstant.setRequestForConsumableNew(newConsumableModel)
                        } else {
                            BLEConstant.getRequestForConsumableNew()
                        }
                    }
                    Unito.getInstance().highMsg = request[3]
                    Unito.getInstance().lowMsg = request[4]
                    Unito.getInstance().pagename = BLEConstant.PAGE_CONSUMABLE
                    Unito.getInstance().msgCategory = msgCategory
                    Unito.getInstance().sendMessageToCloud(request)
                }
            }, 1000)
        }
    }

    /**
     * Clears the selected state of all nine consumable icons. It is called after a failed send, a
     * NACK, a No answer or a report that the water system is not connected.
     */
    private fun disableImage() {
        (requireView().findViewById<View>(R.id.ivUnitoA1) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivUnitoB1) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivBWTV) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivBWTX) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivBWTXL) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivMyAqua) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivCo2) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivCo2_RND_CN) as ImageView).isSelected = false
        (requireView().findViewById<View>(R.id.ivFWater) as ImageView).isSelected = false
    }

    /**
     * Makes the passed icon the only selected one among the six water filter icons, comparing by
     * identity. Passing ivBWTV, for example, selects it and deselects the other five; the CO2 and
     * flavor icons are left alone.
     */
    private fun deselectWaterFilter(view: View) {
        (requireView().findViewById<View>(R.id.ivUnitoA1) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivUnitoA1)
        (requireView().findViewById<View>(R.id.ivUnitoB1) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivUnitoB1)
        (requireView().findViewById<View>(R.id.ivBWTX) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivBWTX)
        (requireView().findViewById<View>(R.id.ivBWTXL) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivBWTXL)
        (requireView().findViewById<View>(R.id.ivBWTV) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivBWTV)
        (requireView().findViewById<View>(R.id.ivMyAqua) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivMyAqua)
    }

    /**
     * Same identity rule for the two CO2 icons.
     */
    private fun deselectCO2(view: View) {
        (requireView().findViewById<View>(R.id.ivCo2) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivCo2)
        (requireView().findViewById<View>(R.id.ivCo2_RND_CN) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivCo2_RND_CN)
    }

    /**
     * The single flavor icon is selected only if it is the passed view.
     */
    private fun deselectFlavouredWater(view: View) {
        (requireView().findViewById<View>(R.id.ivFWater) as ImageView).isSelected = view === requireView().findViewById<View>(R.id.ivFWater)
    }

    /**
     * Short name of the last tapped consumable, used to look up newConsumableModel; a click on any
     * other view keeps the previous value.
     */
    private var filterName = ""
    /**
     * Each case stores the value and type for the dialog's Yes handler and shows a confirmation;
     * the icon is selected only after Yes, through the callback. newConsumableModel is looked up
     * after the dialog opens but before the user answers, because the dialog does not block.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvMyAqua -> {
                // The filter constant is divided by its resolution and rounded to the nearest
                // integer; a constant of 1500 with a resolution of 10 gives 150.
                valWaterFilter =
                    Math.round(Const.CONSUMABLE_MYAQUA / Const.CONSUMABLE_FILTER_RESOLUTION)
                type = 1
                filterName = getString(R.string.lbl_my_aqua)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_filter_msg, filterName),
                    activity,
                    1) {
                    deselectWaterFilter(requireView().findViewById(R.id.ivMyAqua))
                }
            }
            R.id.tvUnitoA1 -> {
                valWaterFilter =
                    Math.round(Const.CONSUMABLE_UNITO_A1 / Const.CONSUMABLE_FILTER_RESOLUTION)
                type = 1
                filterName = getString(R.string.lbl_unito_a1)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_filter_msg, filterName),
                    activity,
                    1) {
                    deselectWaterFilter(requireView().findViewById(R.id.ivUnitoA1))
                }
            }
            R.id.tvUnitoB1 -> {
                valWaterFilter =
                    Math.round(Const.CONSUMABLE_UNITO_B1 / Const.CONSUMABLE_FILTER_RESOLUTION)
                type = 1
                filterName = getString(R.string.lbl_unito_b1)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_filter_msg, filterName),
                    activity,
                    1) {
                    deselectWaterFilter(requireView().findViewById(R.id.ivUnitoB1))
                }
            }
            R.id.tvBWTV -> {
                valWaterFilter =
                    Math.round(Const.CONSUMABLE_BWTV / Const.CONSUMABLE_FILTER_RESOLUTION)
                type = 1
                filterName = getString(R.string.lbl_bwt_v)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_filter_msg, filterName),
                    activity,
                    1) {
                    deselectWaterFilter(requireView().findViewById(R.id.ivBWTV))
                }
            }
            R.id.tvBWTX -> {
                valWaterFilter =
                    Math.round(Const.CONSUMABLE_BWTX / Const.CONSUMABLE_FILTER_RESOLUTION)
                type = 1
                filterName = getString(R.string.lbl_bwt_x)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_filter_msg, filterName),
                    activity,
                    1) {
                    deselectWaterFilter(requireView().findViewById(R.id.ivBWTX))
                }
            }
            R.id.tvBWTXL -> {
                valWaterFilter =
                    Math.round(Const.CONSUMABLE_BWTX / Const.CONSUMABLE_FILTER_RESOLUTION)
                type = 1
                filterName = getString(R.string.lbl_bwt_x_l)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_filter_msg, filterName),
                    activity,
                    1) {
                    deselectWaterFilter(requireView().findViewById(R.id.ivBWTXL))
                }
            }
            R.id.tvCo2 -> {
                // The CO2 value is the constant minus 200, halved and rounded; with a constant of
                // 600 that is (600 - 200) / 2 = 200.
                valCo2Tank = Math.round((Const.CONSUMABLE_CO2 - 200) / 2)
                type = 2
                filterName = getString(R.string.lbl_co)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_co2tank),
                    activity,
                    2) {
                    deselectCO2(requireView().findViewById(R.id.ivCo2))
                }
            }
            R.id.tvCo2_RND_CN -> {
                valCo2Tank = Math.round((Const.CONSUMABLE_CO2_RND_CN - 200) / 2)
                type = 2
                filterName = getString(R.string.lbl_unito_co2_cylinder_rnd_cn)
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.alert_replace_co2tank_rnd_cn),
                    activity,
                    2) {
                    deselectCO2(requireView().findViewById(R.id.ivCo2_RND_CN))
                }
            }
            R.id.tvFWater -> {
                // Same division by resolution as the filters, rounded to the nearest Int with
                // roundToInt.
                valFlavorPouch =
                    (Const.CONSUMABLE_FLAVOR_POUCH / Const.CONSUMABLE_FLAVOR_POUCH_RESOLUTION).roundToInt()
                type = 3
                // This literal, not a string resource, is the name matched against
                // consumableNameShort, so it must equal the catalogue's short name, ignoring case.
                filterName = "UNITO Flavor pouch"
                displayConfirmationDialog(getString(R.string.app_name),
                    getString(R.string.lbl_are_you_sure_want_to_replace_flavor_pouch),
                    activity,
                    3) {
                    deselectFlavouredWater(requireView().findViewById(R.id.ivFWater))
                }
            }
            else -> {
            }
        }

        // Runs for every click, including ids not handled above; for those, the previous
        // filterName is looked up again.
        newConsumableModel = getConsumableModel(filterName)
    }

    /**
     * Linear search that returns the first catalogue entry whose short name equals name, ignoring
     * case, or null when none does or the table is empty.
     */
    private fun getConsumableModel(name: String): ConsumableNewModel.ConsumableNewModelItem? {
        val consumableNewModel = Unito.getInstance().consumableNewModelJSONTable
        for (item in consumableNewModel) {
            if (item.consumableNameShort.equals(name, true)) {
                return item
            }
        }
        return null
    }

    /**
     * Same search by exact consumableId; the receiver passes id bytes from a reply to find the
     * name of the fitted consumable.
     */
    private fun getConsumableModel(id: Int): ConsumableNewModel.ConsumableNewModelItem? {
        val consumableNewModel = Unito.getInstance().consumableNewModelJSONTable
        for (item in consumableNewModel) {
            if (item.consumableId == id) {
                return item
            }
        }
        return null
    }

    /**
     * Undoes initializeComponent and setFilterReplacement: drops the pending timeout, unregisters
     * the receiver and closes any HUD. Timer tasks already scheduled are not cancelled here, which
     * is why their failure path checks isAdded.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(runnable)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        Utils.dismissFancyProgressDialog(progressDialog)
    }

    /**
     * context must be a non-null Activity, because it is force-unwrapped and then cast. The dialog
     * is not cancelable, so it closes only through Yes or No.
     */
    private fun displayConfirmationDialog(title: String, msg: String, context: Context?, type: Int, callback: () -> Unit) {
        val dialog: AlertDialog.Builder
        dialog = AlertDialog.Builder(context!!)
        dialog.setTitle(title)
        dialog.setCancelable(false)
        dialog.setMessage(msg)
        dialog.setPositiveButton(R.string.lbl_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The type parameter, not the field, selects which stored value goes to
                    // checkHubIsConnectedToWaterSystemForSetData; callers pass the same number
                    // they stored in the field. Any other number sends nothing but still runs
                    // callback.
                    when (type) {
                        1 -> checkHubIsConnectedToWaterSystemForSetData(
                            type, valWaterFilter
                        )
                        2 -> checkHubIsConnectedToWaterSystemForSetData(type, valCo2Tank)
                        3 -> checkHubIsConnectedToWaterSystemForSetData(
                            type, valFlavorPouch
                        )
                    }
                    // callback selects the tapped icon; it runs right after the request is
                    // started, not after the reply arrives.
                    callback()
                    dialog.dismiss()
                }
            })

        // The neutral button acts as No: it sends nothing and clears every icon.
        dialog.setNeutralButton(R.string.lbl_no,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    disableImage()
                }
            })

        val alertDialog = dialog.create()
        // The dialog is shown only while the activity is not finishing.
        if (!(context as Activity).isFinishing
            && !alertDialog.isShowing
        ) {
            dialog.show()
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this code touches views directly.
     * Replies are told apart by message id bytes 3 and 4: the consumable reply for new hardware,
     * the one for old hardware, and the hub communication reply.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            // Broadcasts without extras are ignored, and the action is force-unwrapped.
            if (intent != null && intent.extras != null) {
                val actionStr = intent.action!!
                if (actionStr.equals("CONSUMABLE", ignoreCase = true)) {
                    // Any CONSUMABLE broadcast closes the HUD before its payload is checked.
                    Utils.dismissFancyProgressDialog(progressDialog)
                    val data =
                        intent.getByteArrayExtra(getString(R.string.key_value))
                            ?: return
                    if (data.size == 0) {
                        return
                    }
                    // The branch follows the category of the last request sent, not a field in the
                    // reply.
                    if (Unito.getInstance().msgCategory.equals(Const.TYPE_SET, ignoreCase = true)) {
                        // Both the new and the old consumable message ids are accepted. Byte 7
                        // then holds ACK or NACK, and any other value is ignored.
                        if (data.get(3) == BLEConstant.MSGID_CONSUMABLE_1_NEW && data.get(4) == BLEConstant.MSGID_CONSUMABLE_2_NEW
                            || data.get(3) == BLEConstant.MSGID_CONSUMABLE_1 && data.get(4) == BLEConstant.MSGID_CONSUMABLE_2) {
                            if (data.get(7) == BLEConstant.ACK) {
                                Utils.displayDialogWithoutTitle(
                                    getString(R.string.lbl_done),
                                    activity)
                                // A confirmed replacement is followed by a water system status
                                // request.
                                sendWaterSystemStatusRequest()
                            } else if (data.get(7) == BLEConstant.NACk) {
                                disableImage()
                                // Types 1 and 3 share the filter failure text; any other type, CO2
                                // included, gets the tank failure text.
                                if (systemtype == 1) {
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_fail_water_filter),
                                        activity)
                                } else if (systemtype == 3) {
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_fail_water_filter),
                                        activity)
                                } else {
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_failed_co2tank),
                                        activity)
                                }
                            }
                        }
                    } else if (Unito.getInstance().msgCategory.equals(Const.TYPE_GET, ignoreCase = true)) {

                        // New-hardware reply. The current date, the catalogue type of the chosen
                        // consumable and the parsed payload decide what row is written to the
                        // database before the SET is sent.
                        if (data.get(3) == BLEConstant.MSGID_CONSUMABLE_1_NEW && data.get(4) == BLEConstant.MSGID_CONSUMABLE_2_NEW) {
                            //Consumable for new water system
                            try {
                                val cal = Calendar.getInstance()
                                val currentDate = cal.time
                                val dateTime =
                                    Utils.getCurrentDateTime(currentDate.time,
                                        Utils.DATE_FORMAT_DD_MM_YYYY)
                                // True when the catalogue entry's type is "filter" or
                                // "flavorPouch", ignoring case; a null entry gives false, and the
                                // reply is then handled as CO2.
                                val isFilterData = newConsumableModel?.consumableType?.equals("filter", ignoreCase = true) ?: false || newConsumableModel?.consumableType?.equals("flavorPouch", ignoreCase = true) ?: false
                                // Utils.copyOfRange takes the hex strings of the reply with start
                                // 7 and an end of byte 6 plus 8, so byte 6 acts as the payload
                                // length. The indices read below are relative to this slice.
                                val byteArray =
                                    Utils.copyOfRange(Utils.bytesToHexString(data),
                                        7, data.get(6) + 8)
                                // Each field is one hex pair parsed in base 16. Index 1 is the
                                // filter percentage; indices 0, 6 and 8 are looked up as
                                // consumable ids; index 7 is used as the CO2 percentage and index
                                // 9 as the flavor percentage.
                                var consumablePercentage = Integer.parseInt(byteArray!!.get(1), 16)
                                val waterFilterPos = Integer.parseInt(byteArray!!.get(0), 16)
                                val co2Pos = Integer.parseInt(byteArray!!.get(6), 16)
                                val cvalue = Integer.parseInt(byteArray!!.get(7), 16)
                                val flavourCVPos = Integer.parseInt(byteArray!!.get(8), 16)
                                // Index 9 is read only when flavored support is on; otherwise the
                                // value is null, and the flavor percentage falls back to 0 below.
                                val flavourPos =
                                    if (Unito.getInstance().sharedPreferences.getBoolean("IS_FLAVOURED_SUPPORT", false)) Integer.parseInt(
                                        byteArray!!.get(9),
                                        16) else null
                                // An id byte of 0 for the relevant kind records "0" with unit "-"
                                // and goes straight to the SET; the three branches cover water
                                // filter, CO2 and flavor pouch. Each branch returns, so the SET at
                                // the end is not sent twice.
                                if (isFilterData && type != 3 && waterFilterPos == 0) {
                                    //Not in remaining Percentage
                                    addConsumableModelIntoDB(dateTime, isFilterData, "0", "-")
                                    setFilterReplacement()
                                    return
                                } else if (!isFilterData && co2Pos == 0) {
                                    //Not in remaining Percentage Co2
                                    addConsumableModelIntoDB(dateTime, isFilterData, "0", "-")
                                    setFilterReplacement()
                                    return
                                } else if (isFilterData && type == 3 && flavourCVPos == 0) {
                                    //Not in remaining Percentage
                                    addConsumableModelIntoDB(dateTime, isFilterData, "0", "-")
                                    setFilterReplacement()
                                    return
                                } else {
                                    // Remaining volume is the initial value minus the used
                                    // percentage of it. With an initialValue of 1000 and a
                                    // percentage of 25: 1000 - (1000 * 25) / 100 = 750, stored as
                                    // "750". A null catalogue entry gives 0.
                                    val remainingMLVolume = if (newConsumableModel == null) 0 else newConsumableModel!!.initialValue
                                    var commandRemainingVolumeForNewSystem = 0
                                    if (isFilterData) {
                                        // For filter data, type 1 keeps the index 1 percentage;
                                        // any other type uses the flavor percentage, or 0 when it
                                        // was not read.
                                        consumablePercentage = if (type == 1) consumablePercentage else flavourPos
                                            ?: 0
                                        commandRemainingVolumeForNewSystem = (remainingMLVolume - (((remainingMLVolume) * consumablePercentage) / 100)).toInt()
                                    } else {
                                        consumablePercentage = cvalue
                                        commandRemainingVolumeForNewSystem = (remainingMLVolume - (((remainingMLVolume) * consumablePercentage) / 100)).toInt()
                                    }

                                    // Passed as the type argument of addConsumableModelIntoDB. It
                                    // is the short name of the catalogue entry whose id equals the
                                    // id byte for the chosen kind, or empty when none matches.
                                    var unit = ""
                                    if (isFilterData) {
                                        unit = when (type) {
                                            1 -> {
                                                val model = getConsumableModel(waterFilterPos)
                                                model?.consumableNameShort ?: ""
                                            }
                                            3 -> {
                                                val model = getConsumableModel(flavourCVPos)
                                                model?.consumableNameShort ?: ""
                                            }
                                            else -> ""
                                        }
                                    } else {
                                        val model = getConsumableModel(co2Pos)
                                        unit = model?.consumableNameShort ?: ""
                                    }
                                    addConsumableModelIntoDB(dateTime, isFilterData, commandRemainingVolumeForNewSystem.toString(), unit)
                                }
                                // Sends the SET for the chosen consumable once the current state
                                // is recorded. An exception above, such as a parse failure, is
                                // printed and leaves the SET unsent.
                                setFilterReplacement()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (data.get(3) == BLEConstant.MSGID_CONSUMABLE_1 && data.get(4) == BLEConstant.MSGID_CONSUMABLE_2) {
                            // Old-hardware GET reply: nothing is parsed or stored, and the SET
                            // follows directly.
                            setFilterReplacement()
                        } else if (data.get(3) == BLEConstant.MSGID_COMMUNICATION_1 && data.get(4) == BLEConstant.MSGID_COMMUNICATION_2) {

                            try {
                                // Status is decoded only when byte 6 exceeds 1. The bytes from
                                // index 7 on go to ApsHubStatusService, whose result is then
                                // parsed as a JSON string.
                                if (data.get(6) > 1) {
                                    val response =
                                        ApsHubStatusService.HubStatusProtocolToJsonString(Utils.copyOfRange(
                                            data,
                                            7, data.get(6) + 7))
                                    if (!TextUtils.isEmpty(response)) {

                                        // The JSON text is kept in the COMMUNICATION_RESPONSE
                                        // preference whether or not it parses below.
                                        Unito.getInstance().sharedPreferences.edit()
                                            .putString("COMMUNICATION_RESPONSE", response)
                                            .apply()
                                        try {
                                            val jsonObject = JSONObject(response)
                                            // "Connected" sets the flag true; "NotConnected",
                                            // "Trying" and "DoesNotExist" set it false; a missing
                                            // or other value leaves it as it was.
                                            if (jsonObject.optString("HubWaterSystem")
                                                    .equals("Connected", ignoreCase = true)
                                            ) {
                                                isHubConnectedToWaterSystem = true
                                            } else if (jsonObject.optString("HubWaterSystem")
                                                    .equals("NotConnected", ignoreCase = true)
                                            ) {
                                                isHubConnectedToWaterSystem = false
                                            } else if (jsonObject.optString("HubWaterSystem")
                                                    .equals("Trying", ignoreCase = true)
                                            ) {
                                                isHubConnectedToWaterSystem = false

                                            } else if (jsonObject.optString("HubWaterSystem")
                                                    .equals("DoesNotExist", ignoreCase = true)
                                            ) {
                                                isHubConnectedToWaterSystem = false
                                            }
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }


                            // Runs even when decoding failed. A connected water system gets the
                            // GET for the chosen type with its stored value, with CO2 as the else
                            // case; otherwise the icons are cleared and the user is told the water
                            // system is not connected.
                            if (isHubConnectedToWaterSystem) {
                                when (type) {
                                    1 -> setFilterReplacement(type,
                                        Const.TYPE_GET,
                                        valWaterFilter)
                                    3 -> setFilterReplacement(type,
                                        Const.TYPE_GET,
                                        valFlavorPouch)
                                    else -> setFilterReplacement(type,
                                        Const.TYPE_GET,
                                        valCo2Tank)
                                }
                            } else {
                                disableImage()
                                Utils.displayDialogWithoutTitle(
                                    getString(R.string.alert_water_system_not_connected),
                                    activity)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a ConsumableModel on the calling thread, which for the receiver is the main thread.
     * The units come from the current catalogue entry or are empty, and the type parameter carries
     * the unit text described above, not the consumable kind.
     */
    private fun addConsumableModelIntoDB(date: String, isFilter: Boolean, amount: String, type: String) {
        val consumable = ConsumableModel(isFilter, date, amount, type, newConsumableModel?.units ?: "")
        Unito.getInstance().database.consumableDao()!!.insert(consumable)
    }

    /**
     * Sends the SET for the stored type and value, gated by isHubConnectedToWaterSystem; type 2
     * and the initial 0 both take the CO2 value.
     */
    private fun setFilterReplacement() {
        if (isHubConnectedToWaterSystem) {
            when (type) {
                1 -> setFilterReplacement(type,
                    value = valWaterFilter)
                3 -> setFilterReplacement(type,
                    value = valFlavorPouch)
                else -> setFilterReplacement(type,
                    value = valCo2Tank)
            }
        } else {
            disableImage()
            Utils.displayDialogWithoutTitle(
                getString(R.string.alert_water_system_not_connected),
                activity)
        }
    }

    /**
     * A hidden fragment keeps its view, so the toolbar is set up again each time the fragment is
     * shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setUpActionbar()
        }
    }

    /**
     * Sets the header text and button visibility on homeActivity's shared toolbar; any exception
     * is printed, and the toolbar is then left as it was.
     */
    private fun setUpActionbar() {
        try {
            homeActivity.llBack.visibility = View.VISIBLE
            homeActivity.tvAction.visibility = View.GONE
            homeActivity.imgLogoLeft.visibility = View.GONE
            homeActivity.imgLogoRight.visibility = View.GONE
            homeActivity.tvToolbarHeader.setText(R.string.header_consumables)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Requests water system data after an acknowledged SET. msgCategory is not written here, so it
     * stays TYPE_SET; only pagename changes, to PAGE_WATERSYTEM_STATUS.
     */
    private fun sendWaterSystemStatusRequest() {
        if (Unito.getInstance().sharedPreferences
                .getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                // Over BLE the request is sent only when a device object exists for the saved
                // CONNECTED_DEVICE_ADDRESS, the hub flag is true and homeActivity reports a
                // connection. If any check fails, nothing is sent and nothing is shown.
                if (Unito.getInstance().mapDeviceObject[Unito.getInstance().sharedPreferences.getString("CONNECTED_DEVICE_ADDRESS", "")] != null
                    && isHubConnectedToWaterSystem && homeActivity.isDeviceConnected(false)) {
                    val souceDiviceAddress = BLEConstant.setRequestForWaterSystemData()
                    Unito.getInstance().highMsg = souceDiviceAddress[3]
                    Unito.getInstance().lowMsg = souceDiviceAddress[4]
                    Unito.getInstance().pagename = BLEConstant.PAGE_WATERSYTEM_STATUS
                    Unito.getInstance().bluetoothLEService
                        ?.writeRequesttoBLE(souceDiviceAddress)
                }
            }
        } else {
            // The cloud path returns without an alert when neither the socket nor MQTT is
            // connected, unlike the other senders in this class.
            if (Unito.getInstance().socketObject == null || !Unito.getInstance().socketObject.connected()) {
                if (!Unito.getInstance().isMQTTConnect) {
                    return
                }
            }

            val souceDiviceAddress = BLEConstant.setRequestForWaterSystemData()
            Unito.getInstance().highMsg = souceDiviceAddress[3]
            Unito.getInstance().lowMsg = souceDiviceAddress[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_WATERSYTEM_STATUS
            // Of the cloud sends in this class, only this one passes a second argument, 0, to
            // sendMessageToCloud.
            Unito.getInstance().sendMessageToCloud(souceDiviceAddress, 0)
        }
    }
}
