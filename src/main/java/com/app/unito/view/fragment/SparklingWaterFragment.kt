/*
 * Shows and changes a sparkling-water carbonation level on a three-step gauge, talking to the
 * device over BLE or over a cloud socket/MQTT link, as chosen by the stored SOURCE_ADDRESS.
 * initializeComponent registers a local broadcast receiver, builds the gauge and, 500 ms later,
 * starts a read. Unless the destination is APP_DIRECT, every read or write is preceded by a hub
 * status request, and its reply decides whether the pending get or set is sent. Before each send,
 * the Unito singleton's highMsg, lowMsg, pagename and msgCategory are set, and onReceive reads
 * msgCategory back to interpret the reply. A 5 s timeout hides the plus/minus buttons when no
 * reply arrives.
 */
package com.app.unito.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.ApsHubStatusService
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment
import com.github.anastr.speedviewlib.SpeedView
import com.github.anastr.speedviewlib.components.Style
import com.github.anastr.speedviewlib.components.indicators.ImageIndicator

import org.json.JSONException
import org.json.JSONObject

class SparklingWaterFragment : BaseFragment() {

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime in milliseconds; onClick
     * ignores any tap that comes less than 200 ms after it.
     */
    private var lastClickedTime: Long = 0
    /**
     * Protocol byte sent by setSodaWaterTemp. Only changeSodaImageBasedOnValue assigns it, to one
     * of the Const.SODA_LEVEL_* values, so it stays 0 until the gauge first lands exactly on 2, 4
     * or 6.
     */
    private var sodaLevel: Byte = 0

    /**
     * fields to add speedo-meter and set its value
     */
    private lateinit var speedoMeter: SpeedView
    /**
     * Gauge position, which moves in steps of 2 between LEVEL_LOW, LEVEL_MEDIUM and LEVEL_HIGH.
     * onClick checks it against maxValue and minValue, so it never leaves 2..6.
     */
    private var speedoMeterValue = 2

    /**
     * Set by the two checkHubIsConnectedToWaterSystem methods before a hub status request, and
     * read when that reply arrives to choose between sending a set or a get.
     */
    private var isRequestForSetData = false
    /**
     * Gauge range 1..7. With steps of 2, the bounds in onClick stop the needle at 2 and 6: 6 + 2 =
     * 8 is not below 7, and 2 - 2 = 0 is not above 1.
     */
    private var maxValue = 7
    private var minValue = 1

    /**
     * Gauge positions, not protocol bytes; changeSodaImageBasedOnValue and setKnobValue translate
     * between these and Const.SODA_LEVEL_*.
     */
    private val LEVEL_LOW = 2
    private val LEVEL_MEDIUM = 4
    private val LEVEL_HIGH = 6
    /**
     * Starts true, so the first checkConnectivity can show the controls before any hub status
     * reply. It is updated from the reply's HubWaterSystem field, and a value outside the four
     * known strings leaves it unchanged.
     */
    private var isHubConnectedToWaterSystem = true


    /**
     * handler to check for a missing response from SMAP
     */
    private val handlerCheckSMAPResponse = Handler(Looper.getMainLooper())
    /**
     * Posted 5 s after each request by setSMAPTimeOut(false) unless a reply cancels it first; it
     * hides only the plus/minus buttons and leaves the gauge visible.
     */
    private val runnableCheckSMAPSResponse = Runnable {
        showHideButton(false)
    }

    /**
     * initiate broadcast receiver to get response from BLEService
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // SODA_WATER broadcasts carry a reply frame under the key_value extra. The connect and
        // disconnect broadcasts only refresh control visibility.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null && intent.action.equals("SODA_WATER", ignoreCase = true)) {
                val response = intent.getByteArrayExtra(getString(R.string.key_value))
                if (response != null && response.isNotEmpty()) {
                    // msgCategory holds the category of the last request sent through the
                    // singleton. Bytes 3 and 4 of the frame are the message id, the same positions
                    // copied into highMsg and lowMsg when sending.
                    if (Unito.getInstance()!!.msgCategory == Const.TYPE_GET) {
                        try {
                            // for Soda-Water response
                            if (response[3] == BLEConstant.MSGID_GET_SODAWATER1 && response[4] == BLEConstant.MSGID_GET_SODAWATER2) {

                                // Byte 8 holds the level. getSodaLevel turns unknown bytes into
                                // medium, and the value is stored before setKnobValue reads it
                                // back from preferences.
                                Unito.getInstance()!!.sharedPreferences.edit().putInt("SODA_LEVEL", getSodaLevel(response[8])).apply()
                                setKnobValue()

                                // for communication response
                            } else if (response[3] == BLEConstant.MSGID_COMMUNICATION_1 && response[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                // Any hub status reply counts as a response, so the pending
                                // timeout is cancelled before the payload is parsed.
                                setSMAPTimeOut(true)

                                try{
                                    // Byte 6 is the payload length, and the payload runs from
                                    // index 7 up to 7 + length. For example, a length of 5 covers
                                    // the bytes starting at index 7 up to index 12. A frame
                                    // shorter than its declared length raises
                                    // IndexOutOfBoundsException, which is caught and leaves the
                                    // flag as it was.
                                    if (response[6] > 1) {
                                        val hubResponse = ApsHubStatusService.HubStatusProtocolToJsonString(Utils.copyOfRange(response, 7, response[6] + 7))
                                        if (!TextUtils.isEmpty(hubResponse)) {
                                            Unito.getInstance()!!.sharedPreferences.edit().putString("COMMUNICATION_RESPONSE", hubResponse).apply()
                                            try {
                                                val jsonObject = JSONObject(hubResponse)
                                                // Connected sets the flag to true; NotConnected,
                                                // Trying and DoesNotExist set it to false. A missing
                                                // HubWaterSystem key throws JSONException, which is
                                                // caught and leaves the flag unchanged.
                                                if (jsonObject.getString("HubWaterSystem").equals("Connected", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = true
                                                } else if (jsonObject.getString("HubWaterSystem").equals("NotConnected", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = false
                                                } else if (jsonObject.getString("HubWaterSystem").equals("Trying", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = false
                                                } else if (jsonObject.getString("HubWaterSystem").equals("DoesNotExist", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = false
                                                }
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }catch (e: java.lang.IndexOutOfBoundsException){
                                    e.printStackTrace()
                                }catch (e: java.lang.NullPointerException){
                                    e.printStackTrace()
                                }

                                // Runs even when parsing failed, using the previous flag value.
                                // When connected, the deferred request chosen by
                                // isRequestForSetData is sent now; otherwise the controls are
                                // hidden and an alert is shown.
                                if (isHubConnectedToWaterSystem) {
                                    if (isRequestForSetData) setSodaWaterTemp()
                                    else getSodaWaterData()
                                } else {
                                    checkConnectivity()
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), activity)
                                }
                            }
                        } catch (e: java.lang.IndexOutOfBoundsException){
                            e.printStackTrace()
                        }catch (e: java.lang.NullPointerException){
                            e.printStackTrace()
                        }

                    } else if (Unito.getInstance()!!.msgCategory == Const.TYPE_SET) {
                        if (response[3] == BLEConstant.MSGID_GET_SODAWATER1 && response[4] == BLEConstant.MSGID_GET_SODAWATER2) { }
                    }
                }
            } else if (intent.action.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {
                checkConnectivity()

            } else if (intent.action.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)) {
                checkConnectivity()
            }
        }
    }

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_sparkling_water
    }

    override fun initializeComponent(view: View) {
        setupActionBar()

        /**
         * register broadcast receivers
         */
        val intentFilter = IntentFilter()
        // These action strings must match the ones compared in onReceive.
        intentFilter.addAction("SODA_WATER")
        intentFilter.addAction("BLE_CONNECTcom.app.unito")
        intentFilter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        // Registered with the activity's LocalBroadcastManager here and unregistered in
        // onDestroyView, so each created view has exactly one live registration.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter)
        speedoMeter = view.findViewById(R.id.fragment_sparkling_water_speedometer)
        val indicator = ImageIndicator(homeActivity, homeActivity.getDrawable(R.drawable.ic_needle)!!)
        speedoMeter.setIndicator(indicator)
        speedoMeter.speedTo(2f)
        speedoMeter.setMaxSpeed(maxValue.toFloat())
        speedoMeter.setMinSpeed(minValue.toFloat())
        // Splits the gauge into three coloured sections, one for each of the three levels.
        speedoMeter.makeSections(3, 0, Style.BUTT)
        speedoMeter.sections[0].color = ContextCompat.getColor(homeActivity, R.color.colorSparklingWater1)
        speedoMeter.sections[1].color = ContextCompat.getColor(homeActivity, R.color.colorSparklingWater2)
        speedoMeter.sections[2].color = ContextCompat.getColor(homeActivity, R.color.colorSparklingWater3)
        requireView().findViewById<View>(R.id.fragment_sparkling_water_ivAdd).setOnClickListener(this)
        requireView().findViewById<View>(R.id.fragment_sparkling_water_ivMinus).setOnClickListener(this)
        // Runs before any reply, so on the BLE path it depends only on whether the connected
        // device is known, because the hub flag is still true.
        checkConnectivity()

        /**
         * get the soda value from Device
         */
        Handler().postDelayed({
            // The first read is posted 500 ms after the view is set up; its target depends on the
            // current destination address.
            checkHubIsConnectedToWaterSystemForGetData()
        }, 500)

    }

    /**
     * Shows the back control, hides the other toolbar items and sets the title on homeActivity's
     * shared toolbar. Any exception, such as a null view hitting !!, is caught and printed.
     */
    private fun setupActionBar() {
        try {
            homeActivity.llBack!!.visibility = View.VISIBLE
            homeActivity.tvAction!!.visibility = View.GONE
            homeActivity.imgLogoLeft!!.visibility = View.GONE
            homeActivity.imgLogoRight!!.visibility = View.GONE
            homeActivity.tvToolbarHeader!!.setText(R.string.dashboard_sparkling_water)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reapplies the toolbar whenever the fragment becomes visible again, since the toolbar belongs
     * to homeActivity and not to this fragment.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setupActionBar()
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // Debounce: a tap 150 ms after the last accepted one returns at once and does not update
        // lastClickedTime.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 200L) return
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view.id) {
            // Example: from 4, 4 + 2 = 6 < 7, so the needle moves to 6, the label updates and a
            // set is started; from 6 the tap does nothing.
            R.id.fragment_sparkling_water_ivAdd -> if (speedoMeterValue + 2 < maxValue) {
                speedoMeterValue += 2
                speedoMeter.speedTo(speedoMeterValue.toFloat(), 500)
                changeSodaImageBasedOnValue()
                checkHubIsConnectedToWaterSystemForSetData()
            }
            // Example: from 4, 1 < 4 - 2 = 2, so the needle moves to 2; from 2, 1 < 0 fails and
            // nothing happens.
            R.id.fragment_sparkling_water_ivMinus -> if (minValue < speedoMeterValue - 2) {
                speedoMeterValue -= 2
                speedoMeter.speedTo(speedoMeterValue.toFloat(), 500)
                changeSodaImageBasedOnValue()
                checkHubIsConnectedToWaterSystemForSetData()
            }
        }
    }

    /**
     * Compares the gauge's current speed with the exact floats 2, 4 and 6. On a match it sets the
     * label, swaps the image with an animation (200 ms for low and high, 100 ms for medium) and
     * sets sodaLevel. Any other speed leaves all three unchanged.
     */
    private fun changeSodaImageBasedOnValue() {
        val value = speedoMeter.speed

        if (value == LEVEL_LOW.toFloat()) {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.text = getString(R.string.lbl_soft)
            val ivType: AppCompatImageView = requireView().findViewById(R.id.fragment_sparkling_water_ivType)
            Utils.setImageDrawableWithAnimation(ivType, ContextCompat.getDrawable(ivType.context, R.drawable.ic_dashboard_sparkling_water1), 200)
            sodaLevel = Const.SODA_LEVEL_LOW.toByte()
        } else if (value == LEVEL_HIGH.toFloat()) {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.text = getString(R.string.lbl_intense)
            val ivType: AppCompatImageView = requireView().findViewById(R.id.fragment_sparkling_water_ivType)
            Utils.setImageDrawableWithAnimation(ivType, ContextCompat.getDrawable(ivType.context, R.drawable.ic_dashboard_sparkling_water3), 200)
            sodaLevel = Const.SODA_LEVEL_HIGH.toByte()
        } else if (value == LEVEL_MEDIUM.toFloat()) {
            requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.text = getString(R.string.lbl_medium)
            val ivType: AppCompatImageView = requireView().findViewById(R.id.fragment_sparkling_water_ivType)
            Utils.setImageDrawableWithAnimation(ivType, ContextCompat.getDrawable(ivType.context, R.drawable.ic_dashboard_sparkling_water2), 100)
            sodaLevel = Const.SODA_LEVEL_MEDUIM.toByte()
        }
    }

    /**
     * condition for check hub is connected to Water System
     */
    private fun checkHubIsConnectedToWaterSystemForGetData() {
        // The flag must be stored before the status request, because the reply handler reads it to
        // choose the follow-up. With APP_DIRECT the status check is skipped and the read goes
        // straight out.
        isRequestForSetData = false
        if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT){
            getCommunicationData()
        }else{
            getSodaWaterData()
        }
    }
    private fun checkHubIsConnectedToWaterSystemForSetData() {
        // Same routing as the read path, but the follow-up after a connected hub reply is
        // setSodaWaterTemp with the current sodaLevel.
        isRequestForSetData = true
        if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT){
            getCommunicationData()
        }else{
            setSodaWaterTemp()
        }
    }


    /**
     * set data in knob control according received data from device
     */
    private fun setKnobValue() {
        // Reads the level stored by onReceive, defaulting to LEVEL_MEDIUM. Any stored value other
        // than the low and medium codes falls into the high branch.
        if (Unito.getInstance()!!.sharedPreferences.getInt("SODA_LEVEL", LEVEL_MEDIUM) == Const.SODA_LEVEL_LOW.toInt()) {
            speedoMeterValue = LEVEL_LOW
            speedoMeter.speedTo(speedoMeterValue.toFloat(), 500)
            changeSodaImageBasedOnValue()
        } else if (Unito.getInstance()!!.sharedPreferences.getInt("SODA_LEVEL", LEVEL_MEDIUM) == Const.SODA_LEVEL_MEDUIM.toInt()) {
            speedoMeterValue = LEVEL_MEDIUM
            speedoMeter.speedTo(speedoMeterValue.toFloat(), 500)
            changeSodaImageBasedOnValue()
        } else {
            speedoMeterValue = LEVEL_HIGH
            speedoMeter.speedTo(speedoMeterValue.toFloat(), 500)
            changeSodaImageBasedOnValue()
        }
        // A soda-level reply has arrived, so the pending 5 s timeout is cancelled.
        setSMAPTimeOut(true)
    }


    /**
     * communication with Fragment and BLEService or Socket according to SOURCE Address
     */
    private fun getCommunicationData() {
        // SOURCE_ADDRESS picks the transport: APP_INTERNAL, which is also the default, means BLE;
        // anything else means the cloud link.
        if (Unito.getInstance()!!.sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance()!!.bluetoothLEService != null) {
                val communication = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(communication)
                // These singleton fields record the pending request. msgCategory TYPE_GET makes
                // onReceive parse the reply as a get.
                Unito.getInstance()!!.highMsg = communication[3]
                Unito.getInstance()!!.lowMsg = communication[4]
                Unito.getInstance()!!.pagename = BLEConstant.PAGE_SODAWATER
                Unito.getInstance()!!.msgCategory = Const.TYPE_GET
                val isValueWrite: Boolean = Unito.getInstance()!!.bluetoothLEService.writeRequesttoBLE(communication)
                // The timeout starts even when the BLE write returns false; in that case the
                // connect-device dialog is shown as well.
                setSMAPTimeOut(false)
                if (!isValueWrite) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), activity)
                }
            }
        } else {
            // The cloud path goes ahead if the socket is connected, or if it is not but MQTT is
            // connected. With neither link, a dialog is shown and nothing is sent.
            if (Unito.getInstance()!!.socketObject == null || (!Unito.getInstance()!!.socketObject!!.connected())) {
                if (!Unito.getInstance()!!.isMQTTConnect) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), activity)
                    return
                }
            }
            val communication = BLEConstant.getRequestForHubCommunication()
            Utils.bytesToHex(communication)
            Unito.getInstance()!!.highMsg = communication[3]
            Unito.getInstance()!!.lowMsg = communication[4]
            Unito.getInstance()!!.pagename = BLEConstant.PAGE_SODAWATER
            Unito.getInstance()!!.msgCategory = Const.TYPE_GET
            Unito.getInstance()!!.sendMessageToCloud(communication)
            setSMAPTimeOut(false)
        }
    }


    /**
     * get current Soda Level from BLEService or Socket
     */
    private fun getSodaWaterData() {
        if (Unito.getInstance()!!.sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // A BLE read is sent only if the device stored under CONNECTED_DEVICE_ADDRESS is in
            // mapDeviceObject and the service exists; otherwise nothing is sent and no timeout
            // starts.
            if (Unito.getInstance()!!.mapDeviceObject[Unito.getInstance()!!.sharedPreferences.getString("CONNECTED_DEVICE_ADDRESS", "")] != null) {
                if (Unito.getInstance()!!.bluetoothLEService != null) {
                    val sodaWater = BLEConstant.getRequestForSodaWater()
                    Unito.getInstance()!!.highMsg = sodaWater[3]
                    Unito.getInstance()!!.lowMsg = sodaWater[4]
                    Unito.getInstance()!!.pagename = BLEConstant.PAGE_SODAWATER
                    Unito.getInstance()!!.msgCategory = Const.TYPE_GET
                    Unito.getInstance()!!.bluetoothLEService.writeRequesttoBLE(sodaWater)
                    setSMAPTimeOut(false)
                }
            }
        } else {
            if (Unito.getInstance()!!.socketObject == null || (!Unito.getInstance()!!.socketObject!!.connected())) {
                // Unlike getCommunicationData, this cloud read returns without a dialog when no
                // link is up.
                if (!Unito.getInstance()!!.isMQTTConnect) return
            }
            val sodaWater = BLEConstant.getRequestForSodaWater()
            Unito.getInstance()!!.highMsg = sodaWater[3]
            Unito.getInstance()!!.lowMsg = sodaWater[4]
            Unito.getInstance()!!.pagename = BLEConstant.PAGE_SODAWATER
            Unito.getInstance()!!.msgCategory = Const.TYPE_GET
            Unito.getInstance()!!.sendMessageToCloud(sodaWater)
            setSMAPTimeOut(false)
        }
    }


    /**
     * set Soda-Water level to device using BLEService or Socket
     */
    private fun setSodaWaterTemp() {
        // Sends the current sodaLevel as a TYPE_SET frame and starts no timeout. A null BLE
        // service gives a null write result, which counts as a failure and shows the dialog.
        if (Unito.getInstance()!!.sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            val sodaWater = BLEConstant.setRequestForSodaWater(sodaLevel)
            Unito.getInstance()!!.highMsg = sodaWater[3]
            Unito.getInstance()!!.lowMsg = sodaWater[4]
            Unito.getInstance()!!.pagename = BLEConstant.PAGE_SODAWATER
            Unito.getInstance()!!.msgCategory = Const.TYPE_SET
            val isValueWrite: Boolean? = Unito.getInstance()!!.bluetoothLEService?.writeRequesttoBLE(sodaWater)
            if (isValueWrite != true) Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), activity)
        } else {
            if (Unito.getInstance()!!.socketObject == null || (!Unito.getInstance()!!.socketObject!!.connected())) {
                if (!Unito.getInstance()!!.isMQTTConnect) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), activity)
                    return
                }
            }
            val sodaWater = BLEConstant.setRequestForSodaWater(sodaLevel)
            Unito.getInstance()!!.highMsg = sodaWater[3]
            Unito.getInstance()!!.lowMsg = sodaWater[4]
            Unito.getInstance()!!.pagename = BLEConstant.PAGE_SODAWATER
            Unito.getInstance()!!.msgCategory = Const.TYPE_SET
            Unito.getInstance()!!.sendMessageToCloud(sodaWater)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        /**
         * unregister broadcast receivers
         */
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        // Cancels any pending timeout so the runnable cannot try to change buttons on a destroyed
        // view.
        setSMAPTimeOut(true)
    }

    /**
     * Normalises a received byte to one of the three level codes. Example: a byte matching none of
     * them returns the medium code; the initial low value is always overwritten.
     */
    private fun getSodaLevel(byteSodaLevel: Byte): Int {
        var value: Byte = Const.SODA_LEVEL_LOW.toByte()
        when (byteSodaLevel) {
            Const.SODA_LEVEL_LOW.toByte() -> value = Const.SODA_LEVEL_LOW.toByte()
            Const.SODA_LEVEL_MEDUIM.toByte() -> value = Const.SODA_LEVEL_MEDUIM.toByte()
            Const.SODA_LEVEL_HIGH.toByte() -> value = Const.SODA_LEVEL_HIGH.toByte()
            else -> value = Const.SODA_LEVEL_MEDUIM.toByte()
        }
        return value.toInt()
    }


    /**
     * check for BLE or Socket connection
     * disable or enable Buttons according to connection is established or not
     */
    private fun checkConnectivity() {
        // On BLE, the controls are shown only when the connected device is known and the hub flag
        // is true.
        if (Unito.getInstance()!!.sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance()!!.mapDeviceObject[Unito.getInstance()!!.sharedPreferences.getString("CONNECTED_DEVICE_ADDRESS", "")] != null && isHubConnectedToWaterSystem) {
                speedoMeter.visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.visibility = View.VISIBLE
                showHideButton(true)
            } else {
                speedoMeter.visibility = View.INVISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.visibility = View.INVISIBLE
                showHideButton(false)
            }
        } else {
            // Because && binds before ||, this reads as (socket connected and hub flag true) or
            // MQTT connected. So with MQTT up the controls show even when the hub flag is false.
            if ((Unito.getInstance()!!.socketObject != null && Unito.getInstance()!!.socketObject!!.connected()) && isHubConnectedToWaterSystem || Unito.getInstance()!!.isMQTTConnect) {
                speedoMeter.visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.visibility = View.VISIBLE
                showHideButton(true)
            } else {
                speedoMeter.visibility = View.INVISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_sparkling_water_tvValue)!!.visibility = View.INVISIBLE
                showHideButton(false)
            }
        }
    }


    /**
     * if no response to a Get-Request arrives from SMAP within 5 sec, hide the buttons
     *
     * @param stop true to cancel the pending timeout, false to start it
     */
    private fun setSMAPTimeOut(stop: Boolean) {
        // postDelayed does not merge repeated starts, so two reads queue two runs of the runnable.
        // removeCallbacks drops every pending post of it at once.
        if (stop) handlerCheckSMAPResponse.removeCallbacks(runnableCheckSMAPSResponse) else handlerCheckSMAPResponse.postDelayed(runnableCheckSMAPSResponse, 5000L)
    }


    /**
     * show hide plus minus button
     *
     * @param show True | False
     */
    private fun showHideButton(show: Boolean) {
        // isVisible is false for a hidden or detached fragment, so timeouts and broadcasts that
        // arrive then change no buttons.
        if (isVisible && requireView().findViewById<View>(R.id.fragment_sparkling_water_ivAdd) != null) {
            requireView().findViewById<View>(R.id.fragment_sparkling_water_ivAdd).visibility = if (show) View.VISIBLE else View.INVISIBLE
            requireView().findViewById<View>(R.id.fragment_sparkling_water_ivMinus).visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

}
