/*
 * Displays and adjusts the desired hot-water temperature of a hub on a gauge and a ticker,
 * exchanging frames over Bluetooth LE or the cloud as chosen by the SOURCE_ADDRESS preference.
 * Plus/minus presses reach onIncrement and onDecrement through CounterHandler, which update the
 * display, save the value and send a set frame after a 200 ms debounce. When the destination is
 * not APP_DIRECT, a hub communication-status request goes first, and its response, through
 * isRequestForSetData, triggers the get or the set. Responses arrive as local broadcasts matched
 * on bytes 3 and 4, and a 5 second timer hides the buttons unless a get response cancels it.
 */
package com.app.unito.view.fragment

import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.ApsHubStatusService
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.custom.CounterHandler
import com.app.unito.custom.CustomGauge
import com.app.unito.service.BluetoothLEService
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment
import com.google.android.material.textview.MaterialTextView
import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView
import org.json.JSONException
import org.json.JSONObject

/**
 *
 * Fragment Class to Set Boiling water temperature.
 * This Fragment class provide the functionality to Set Boiling water Temp.
 * @package com.app.unito.view.fragment
 */
class BoilingWaterFragment : BaseFragment(), CounterHandler.CounterListener {

    /**
     * Temperature Desire Value
     */
    private var desireTemp = 0

    /**
     * Temperature Hysteresis value
     */
    private var hysteresisTemp = 0

    /**
     * Temperature Physical value recieved from Hub
     */
    private var physicalTemp = 0

    /**
     * Knob meter variable
     */
    private lateinit var gaugeMeter: CustomGauge
    /**
     * Animated numeric readout of speedoMeterValue, kept in step with the gauge by setValueToUI;
     * its character list is set to number characters in initializeComponent.
     */
    private lateinit var tickerView: TickerView
    /**
     * These defaults are replaced by BLEConstant.MAX_HOTWATER_TEMP and MIN_HOTWATER_TEMP in
     * initializeComponent before the gauge and counter ranges are set from them.
     */
    private var maxValue = 70
    private var minValue = 30
    /**
     * Value currently shown on the gauge and ticker. It follows the counter, the stored preference
     * on load and the desired temperature from a hub get response.
     */
    var speedoMeterValue: Int = 0

    /**
     * Builder reused for the plus/minus counter. Each time its start number changes, build() is
     * called again so long presses continue from the shown value.
     */
    var counterBuilderForLongPress = CounterHandler.Builder()

    /**
     * Starts true so checkConnectivity can show the controls before any communication response.
     * Only a HubWaterSystem value of Connected sets it back to true, and NotConnected, Trying or
     * DoesNotExist set it false.
     */
    private var isHubConnectedToWaterSystem = true


    override fun defineLayoutResources(): Int {
        return R.layout.fragment_boiling_water
    }

    /**
     * Wires the screen in a fixed order: the receiver is registered first so no response is
     * missed, then come the views and ranges, the counter, the stored value and a 10 ms delayed
     * get request. The plus/minus buttons are hidden last, overriding checkConnectivity, until a
     * hub response or a connectivity broadcast shows them.
     */
    override fun initializeComponent(view: View) {
        setupActionBar()
        Unito.getInstance().bluetoothLEService?.resetBLEQueue()

        // The receiver handles hot-water response frames and Bluetooth connect and disconnect
        // notices, and it is unregistered in onDestroyView.
        val intentFilter = IntentFilter()
        intentFilter.addAction("HOT_WATER")
        intentFilter.addAction("BLE_CONNECTcom.app.unito")
        intentFilter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver,
            intentFilter)


        tickerView = view.findViewById(R.id.fragment_boiling_water_tickerView)
        gaugeMeter = view.findViewById(R.id.fragment_boiling_water_gauge)
        tickerView.setCharacterLists(TickerUtils.provideNumberList())

        val degreeTextView = requireView().findViewById<AppCompatTextView>(R.id.fragment_boiling_water_tvDegree)
        val typeface = ResourcesCompat.getFont(degreeTextView.context, R.font.avant_garde_lt)
        // A space follows the degree text, so serialsText.length - 1 points at that space.
        val serialsText = Const.DEGREE+" "
        val spannableStringBuilder = SpannableStringBuilder(serialsText)
        // The superscript and the 0.4 relative size cover only the final character, the appended
        // space, while the style span below covers the whole label.
        spannableStringBuilder.setSpan(
            SuperscriptSpan(),
            serialsText.length - 1,
            serialsText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            RelativeSizeSpan(0.4f),
            serialsText.length - 1,
            serialsText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // StyleSpan takes only the style flags of the loaded font, not the font itself; a null
        // result from getFont makes the !! throw here.
        spannableStringBuilder.setSpan(
            StyleSpan(
                typeface!!.style
            ),
            0,
            serialsText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        degreeTextView.text = spannableStringBuilder

        maxValue = BLEConstant.MAX_HOTWATER_TEMP
        minValue = BLEConstant.MIN_HOTWATER_TEMP

        // Starting point for the counter below; loadKnobData replaces it with the saved value
        // right after.
        speedoMeterValue = minValue

        gaugeMeter.pointStartColor = ContextCompat.getColor(homeActivity, R.color.colorSystemStatusBloodOrange2)
        gaugeMeter.pointEndColor = ContextCompat.getColor(homeActivity, R.color.colorRed)
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivType).setImageResource(R.drawable.ic_dashboard_boiling)

        // The gauge range matches the counter range, so every counter value maps onto the gauge.
        gaugeMeter.startValue = minValue
        gaugeMeter.endValue = maxValue
        gaugeMeter.value = minValue

        // Setting listeners to counter.
        counterBuilderForLongPress
            .incrementalView(requireView().findViewById(R.id.fragment_boiling_water_ivAdd))
            .decrementalView(requireView().findViewById(R.id.fragment_boiling_water_ivMinus))
            .minRange(minValue)
            .maxRange(maxValue)
            .isCycle(false)
            .startNumber(speedoMeterValue.toLong())
            .counterDelay(102)
            .counterStep(1)
            .listener(this)
            .build()

        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivAdd).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivMinus).setOnClickListener(this)
        // Sets gauge and label visibility from the current link; any buttons it shows are hidden
        // again at the end of this method.
        checkConnectivity()
        loadKnobData()

        // The get request is posted rather than called, so it runs after initializeComponent
        // returns and after the buttons below are hidden. The no-argument Handler uses the current
        // thread's looper.
        Handler().postDelayed({
            checkHubIsConnectedToWaterSystemForGetData()
        }, 10)

        /**
         * Initially hidden buttons because they are shown only after response from Hub
         */
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivAdd).visibility = View.INVISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivMinus).visibility = View.INVISIBLE
    }

    private fun setupActionBar() {
        // Any failure in reaching the host activity's toolbar views is caught and only printed,
        // leaving the toolbar as it was.
        try {
            homeActivity.llBack.visibility = View.VISIBLE
            homeActivity.tvAction.visibility = View.GONE
            homeActivity.imgLogoLeft.visibility = View.GONE
            homeActivity.imgLogoRight.visibility = View.GONE
            homeActivity.tvToolbarHeader.setText(R.string.dashboard_boiling_water)
        }catch (e:java.lang.Exception){e.printStackTrace()}
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Restores this screen's toolbar whenever the fragment becomes visible again after being
        // hidden.
        if (!hidden) {
            setupActionBar()
        }
    }

    /**
     * Callback listener for incrementing value.
     */
    override fun onIncrement(view: View?, number: Long) {
        // number comes from the counter, already bounded by minRange and maxRange without cycling,
        // so it stays within the hot-water range. It becomes both the shown value and the desired
        // value.
        speedoMeterValue = number.toInt()
        desireTemp = speedoMeterValue
        setValueToUIAndSendCommand()
    }

    /**
     * Callback listener for decrementing value.
     */
    override fun onDecrement(view: View?, number: Long) {
        // Same handling as onIncrement; the counter floors the value at minRange.
        speedoMeterValue = number.toInt()
        desireTemp = speedoMeterValue
        setValueToUIAndSendCommand()
    }

    /**
     * Callback listener with log value
     */
    override fun logGenerate(log: String) {
        // Shows the counter's log text in the test text view.
        requireView().findViewById<MaterialTextView>(R.id.fragment_boiling_water_tvTest).text = log
    }

    /**
     * This function set value to speedometer view
     * Call function to set Hub temperature of Boiling water
     */
    private fun setValueToUIAndSendCommand() {
        // The display updates at once, the value is saved so loadKnobData restores it next time,
        // and the hub send is debounced.
        setValueToUI()
        Unito.getInstance().sharedPreferences.edit().putInt("HOT_WATER_DESIRE_TEMP", desireTemp).apply()
        setAndSendValueViaSMAPS()
    }

    /**
     * Handler and runnable pair for the debounced set; removeCallbacks in onDestroyView stops a
     * pending send after the view is gone.
     */
    private val handlerForSetTemp = Handler()
    private val runnableForSetTemp = Runnable {
        checkHubIsConnectedToWaterSystemForSetData()
    }

    /**
     * Called when value changes for Set Boiling for hotwater.
     */
    private fun setAndSendValueViaSMAPS() {
        // Each change cancels the pending send and restarts a 200 ms wait. With the counter
        // stepping every 102 ms during a long press, values 40, 41 and 42 at 0, 102 and 204 ms
        // each cancel the one before, and only 42 is sent, at about 404 ms.
        handlerForSetTemp.removeCallbacks(runnableForSetTemp)
        handlerForSetTemp.postDelayed(runnableForSetTemp, 200)
    }

    /**
     * This function set value to speedometer view
     */
    private fun setValueToUI() {
        gaugeMeter.value = speedoMeterValue
        tickerView.text = speedoMeterValue.toString()
    }

    /**
     * Called to Get Hot water data.
     */
    private fun checkHubIsConnectedToWaterSystemForGetData() {
        // The broadcast receiver reads this flag later and, because it is false, follows a
        // communication response with getHotWaterData instead of setHotWaterTemp.
        isRequestForSetData = false
        // When the destination is not APP_DIRECT, the hub's water-system link is checked first;
        // the actual get is then sent from the broadcast receiver.
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData()
        } else {
            getHotWaterData()
        }
    }

    /**
     * Called to Set Hot water data.
     */
    private fun checkHubIsConnectedToWaterSystemForSetData() {
        // Marks the pending request as a set, so a communication response is followed by
        // setHotWaterTemp with the current desireTemp.
        isRequestForSetData = true
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData()
        } else {
            setHotWaterTemp()
        }
    }

    /**
     * Called to load old temp value stored in Local prefrences
     */
    private fun loadKnobData() {
        // Falls back to minValue when no temperature has been saved. The counter is rebuilt so the
        // first press steps from this value rather than from minValue.
        speedoMeterValue = Unito.getInstance().sharedPreferences.getInt("HOT_WATER_DESIRE_TEMP", minValue)
        counterBuilderForLongPress = counterBuilderForLongPress.startNumber(speedoMeterValue.toLong())
        counterBuilderForLongPress.build()
        setValueToUI()
    }

    /**
     * Get Hot water data.
     */
    private fun getHotWaterData() {
        // SOURCE_ADDRESS defaults to APP_INTERNAL, so the Bluetooth LE path is used unless another
        // source has been saved. With no Bluetooth service, nothing is sent and no timeout starts.
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            val bleConn: BluetoothLEService? = Unito.getInstance().bluetoothLEService
            if (bleConn != null) {
                val command = BLEConstant.getRequestForHotWater()
                // Bytes 3 and 4 of the frame are saved as highMsg and lowMsg, and the page name
                // and the GET category are set before writing. The receiver branches on this
                // category.
                Unito.getInstance().highMsg = command[3]
                Unito.getInstance().lowMsg = command[4]
                Unito.getInstance().setPagename(BLEConstant.PAGE_HOTWATER)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                // The write's result is not checked here, and the 5 second timeout starts either
                // way.
                bleConn.writeRequesttoBLE(command)
                setSMAPTimeOut()
            }
        } else {
            // Any SOURCE_ADDRESS other than APP_INTERNAL sends the same frame to the cloud, with
            // no socket or MQTT check in this method.
            val command = BLEConstant.getRequestForHotWater()

            Unito.getInstance().highMsg = command[3]
            Unito.getInstance().lowMsg = command[4]
            Unito.getInstance().setPagename(BLEConstant.PAGE_HOTWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(command)
            setSMAPTimeOut()
        }
    }

    /**
     * Get Communication Status of hub for water System
     */
    private fun getCommunicationData() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            val bleConn: BluetoothLEService? = Unito.getInstance().bluetoothLEService
            if (bleConn != null) {
                val command = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(command)
                Unito.getInstance().highMsg = command[3]
                Unito.getInstance().lowMsg = command[4]
                Unito.getInstance().setPagename(BLEConstant.PAGE_HOTWATER)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                // The timeout starts before the write result is checked, so a failed write both
                // shows the dialog and later hides the buttons when the 5 seconds pass.
                val isSendBLEData = bleConn.writeRequesttoBLE(command)
                setSMAPTimeOut()
                if (!isSendBLEData) {
                    Utils.displayDialogWithoutTitle(
                        getString(R.string.alert_connect_device),
                        activity
                    )
                }
            }
        } else {
            val socketObject = Unito.getInstance().socketObject
            // The cloud path needs a connected socket or an MQTT connection. With neither, the
            // dialog is shown and no frame or timeout is started.
            if ((socketObject == null || !socketObject.connected()) && !Unito.getInstance().isMQTTConnect) {
                Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_cloud_not_connected),
                    activity
                )
                return
            }
            val command = BLEConstant.getRequestForHubCommunication()
            Utils.bytesToHex(command)
            Unito.getInstance().highMsg = command[3]
            Unito.getInstance().lowMsg = command[4]
            Unito.getInstance().setPagename(BLEConstant.PAGE_HOTWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(command)
            setSMAPTimeOut()
        }
    }

    /**
     * Sends the desired and hysteresis temperature to the hub to set hot water
     */
    private fun setHotWaterTemp() {
        val maxAllowTemp = 0

        // With maxAllowTemp at 0, temp equals desireTemp; for example, a desired 55 is sent as 55.
        val temp = desireTemp + maxAllowTemp
        // Only APP_EXTERNAL goes to the cloud here, and any other SOURCE_ADDRESS uses Bluetooth
        // LE. hysteresisTemp is the last value read from the hub, or 0 if no get response has
        // arrived.
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_EXTERNAL) {
            val socketObject = Unito.getInstance().socketObject
            if ((socketObject == null || !socketObject.connected()) && !Unito.getInstance().isMQTTConnect) {
                Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_cloud_not_connected),
                    activity
                )
                return
            }
            val command = BLEConstant.setRequestForHotWater(temp, hysteresisTemp)
            Unito.getInstance().highMsg = command[3]
            Unito.getInstance().lowMsg = command[4]
            Unito.getInstance().setPagename(BLEConstant.PAGE_HOTWATER)
            // No timeout is started for set frames, and the receiver takes no action on their
            // responses.
            Unito.getInstance().setMsgCategory(Const.TYPE_SET)
            Unito.getInstance().sendMessageToCloud(command)
        } else {
            val command = BLEConstant.setRequestForHotWater(temp, hysteresisTemp)
            Unito.getInstance().highMsg = command[3]
            Unito.getInstance().lowMsg = command[4]
            Unito.getInstance().setPagename(BLEConstant.PAGE_HOTWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_SET)
            val bleConn: BluetoothLEService? = Unito.getInstance().bluetoothLEService
            // A missing service and a failed write both lead to the same connect-device dialog.
            if (bleConn == null || !bleConn.writeRequesttoBLE(command)) {
                Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_connect_device),
                    activity
                )
            }
        }
    }

    /**
     * Broadcast Receiver of Hot Water
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Response frames need extras, and the payload key comes from a string resource. The
            // connect and disconnect actions only refresh the visibility of the controls.
            if (intent.extras != null && intent.action.equals("HOT_WATER", ignoreCase = true)) {

                val value = intent.getByteArrayExtra(getString(R.string.key_value))
                if (value != null && value.isNotEmpty()) {
                    // The category was saved when the request was sent, so it tells which kind of
                    // request this response answers. In the GET branch, a frame matching neither
                    // id pair is ignored.
                    if (Unito.getInstance().getMsgCategory() == Const.TYPE_GET) {
                        try {
                            // Bytes 3 and 4 carry the message id, matched here against the
                            // hot-water get id pair.
                            if (value[3] == BLEConstant.MSGID_GET_HOTWATER1 && value[4] == BLEConstant.MSGID_GET_HOTWATER2) {
                                Log.d(Unito::class.java.simpleName, "MSGID_GET_HOTWATER1 = ")

                                // A matching response cancels every pending 5 second timeout,
                                // since removeCallbacks drops all queued posts of that runnable.
                                setSMAPTimeOut(true)

                                // Byte 6 acts as the payload length. It is a signed byte, so only
                                // 2 to 127 pass, and then bytes 7, 8 and 9 are read as the
                                // desired, hysteresis and physical temperatures.
                                if (value[6] > 1) {
                                    desireTemp = Utils.convertValue(value[7]) - 0
                                    hysteresisTemp = Utils.convertValue(value[8])
                                    physicalTemp = if (Utils.convertValue(value[9]) > 0) {
                                        Utils.convertValue(value[9]) - 0
                                    } else {
                                        Utils.convertValue(value[9])
                                    }
                                    // All three values are saved. The desired one overwrites what
                                    // the user last set, so loadKnobData later shows the hub's
                                    // value.
                                    Unito.getInstance().sharedPreferences.edit()
                                        .putInt("HOT_WATER_DESIRE_TEMP", desireTemp)
                                        .apply()
                                    Unito.getInstance().sharedPreferences.edit()
                                        .putInt("HOT_WATER_PHYSICAL_TEMP", physicalTemp)
                                        .apply()
                                    Unito.getInstance().sharedPreferences.edit()
                                        .putInt("HOT_WATER_HYSTERESIS_TEMP", hysteresisTemp)
                                        .apply()
                                    // The buttons are shown only after a full get response, and
                                    // the counter is rebuilt so presses continue from the hub's
                                    // desired temperature.
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivAdd).isVisible = true
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivMinus).isVisible = true
                                    speedoMeterValue = desireTemp
                                    counterBuilderForLongPress = counterBuilderForLongPress.startNumber(speedoMeterValue.toLong())
                                    counterBuilderForLongPress.build()
                                    setValueToUI()
                                }
                            } else if (value[3] == BLEConstant.MSGID_COMMUNICATION_1 && value[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                Log.d(Unito::class.java.simpleName, "MSGID_COMMUNICATION_1 = ")
                                setSMAPTimeOut(true)
                                try {
                                    if (value[6] > 1) {
                                        // Takes the status payload of length value[6] starting at
                                        // byte 7; with value[6] = 5, that is bytes 7 to 11.
                                        val temp1 = Utils.copyOfRange(value, 7, value[6] + 7)
                                        val responseMessage: String = ApsHubStatusService.HubStatusProtocolToJsonString(temp1)
                                        // The response is saved as COMMUNICATION_RESPONSE only
                                        // when it is non-empty. A HubWaterSystem value that is
                                        // missing or outside the four listed leaves
                                        // isHubConnectedToWaterSystem unchanged.
                                        if (!TextUtils.isEmpty(responseMessage)) {
                                            Unito.getInstance().sharedPreferences.edit().putString("COMMUNICATION_RESPONSE", responseMessage).apply()
                                            try {
                                                val jsonObject = JSONObject(responseMessage)
                                                if (jsonObject.optString("HubWaterSystem").equals("Connected", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = true
                                                } else if (jsonObject.optString("HubWaterSystem").equals("NotConnected", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = false
                                                } else if (jsonObject.optString("HubWaterSystem").equals("Trying", ignoreCase = true)) {
                                                    isHubConnectedToWaterSystem = false
                                                } else if (jsonObject.optString("HubWaterSystem").equals("DoesNotExist", ignoreCase = true)) {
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

                                // Runs even when the payload was too short or could not be parsed,
                                // using the flag's previous value. A connected hub continues with
                                // the set or get marked by isRequestForSetData; otherwise the
                                // controls are refreshed and a water-system dialog is shown.
                                if (isHubConnectedToWaterSystem) {
                                    if (isRequestForSetData) {
                                        setHotWaterTemp()
                                    } else {
                                        getHotWaterData()
                                    }
                                } else {
                                    checkConnectivity()
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_water_system_not_connected),
                                        activity
                                    )
                                }
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                    } else if (Unito.getInstance().getMsgCategory() == Const.TYPE_SET) {
                        if (value[3] == BLEConstant.MSGID_GET_HOTWATER1 && value[4] == BLEConstant.MSGID_GET_HOTWATER2) {
                            // Set responses need no further handling here
                        }
                    }
                }
            } else if (intent.action.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {
                checkConnectivity()
            } else if (intent.action.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)) {
                checkConnectivity()
            }
        }
    }

    /**
     * This function check MQTT, Server connection and Bluetooth connection
     */
    private fun checkConnectivity() {
        // Internal source: the controls are shown when a GATT object exists in mapDeviceObject for
        // CONNECTED_DEVICE_ADDRESS and the hub reaches the water system, or whenever MQTT is
        // connected.
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            val map: Map<String, BluetoothGatt> = Unito.getInstance().mapDeviceObject
            if ((map[Unito.getInstance().sharedPreferences.getString("CONNECTED_DEVICE_ADDRESS", "")] != null && isHubConnectedToWaterSystem) || Unito.getInstance().isMQTTConnect) {
                gaugeMeter.visibility = View.VISIBLE
                tickerView.visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_boiling_water_tvDegree).visibility = View.VISIBLE
                showHideButton(true)
            } else {
                gaugeMeter.visibility = View.INVISIBLE
                tickerView.visibility = View.INVISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_boiling_water_tvDegree).visibility = View.INVISIBLE
                showHideButton(false)
            }
        } else {
            val socket = Unito.getInstance().socketObject
            // External source: the same rule applies, with the socket connection in place of the
            // Bluetooth device.
            val isSocketConnected: Boolean = (socket != null && socket.connected() && isHubConnectedToWaterSystem)

            if (!isSocketConnected
                && !Unito.getInstance().isMQTTConnect
            ) {
                gaugeMeter.visibility = View.INVISIBLE
                tickerView.visibility = View.INVISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_boiling_water_tvDegree).visibility = View.INVISIBLE
                showHideButton(false)
            } else {
                gaugeMeter.visibility = View.VISIBLE
                tickerView.visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.fragment_boiling_water_tvDegree).visibility = View.VISIBLE
                showHideButton(true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending set sends, the receiver and the response timeout are all stopped here, because
        // each of them calls requireView, which throws once the view is destroyed.
        handlerForSetTemp.removeCallbacks(runnableForSetTemp)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        setSMAPTimeOut(true)
    }

    /**
     * Main-looper handler for the response timeout.
     */
    private val handlerCheckSMAPResponse = Handler(Looper.getMainLooper())

    /**
     * false, the default, schedules the 5 second timeout, and true cancels it. Each call without
     * true posts another copy, so several requests in a row leave several pending timeouts.
     */
    private fun setSMAPTimeOut(removeHandler: Boolean = false) {
        if (removeHandler) {
            Log.d(Unito::class.java.simpleName, "isRemoveHandler")
            handlerCheckSMAPResponse.removeCallbacks(runnableCheckSMAPSResponse)
        } else {
            Log.d(Unito::class.java.simpleName, "isSEtHandler")
            handlerCheckSMAPResponse.postDelayed(runnableCheckSMAPSResponse, 5000L)
        }
    }

    /**
     * Hides only the plus/minus buttons when no response arrives in time; the gauge and ticker
     * keep their visibility.
     */
    private val runnableCheckSMAPSResponse: Runnable = Runnable {
        Log.d(Unito::class.java.simpleName, "runnableCheckSMAPSResponse = ")
        showHideButton(false)
    }

    /**
     * false for a get and true for a set; the communication-response branch of the receiver reads
     * it to choose the follow-up frame.
     */
    private var isRequestForSetData = false

    /**
     * Uses INVISIBLE rather than GONE, so the buttons keep their space in the layout while hidden.
     */
    private fun showHideButton(isShow: Boolean) {
        Log.d(Unito::class.java.simpleName, "isShow = $isShow")
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivAdd).visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivMinus).visibility = if (!isShow) View.INVISIBLE else View.VISIBLE
    }



}
