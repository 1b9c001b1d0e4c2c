/*
 * Runs a chilled-water temperature screen. A gauge and ticker show a setpoint that the plus and
 * minus buttons change, and that value is read from and written to a device over BLE or over a
 * cloud link, chosen by the saved SOURCE_ADDRESS. Each request comes from BLEConstant and is
 * tagged in the Unito singleton with its id bytes, page and GET or SET category. Replies arrive as
 * local broadcasts, and broadcastReceiver decodes them by that category. When the destination is
 * not APP_DIRECT, each get or set first asks for hub status, and that reply decides whether the
 * real request follows.
 */
package com.app.unito.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.ApsHubStatusService
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.custom.CounterHandler
import com.app.unito.custom.CustomGauge
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment
import com.google.android.material.textview.MaterialTextView
import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the CounterHandler listener, so each step of the plus/minus counter comes back through
 * onIncrement, onDecrement and logGenerate.
 */
class ChilledWaterFragment : BaseFragment(), CounterHandler.CounterListener {
    private var minValue = 30
    private var maxValue = 70
    /**
     * Value shown on the gauge and ticker, and the start number given to the counter whenever it
     * is rebuilt.
     */
    var speedoMeterValue = 0
    var counterBuilderForLongPress: CounterHandler.Builder = CounterHandler.Builder()
    private var physicalTemp = 0
    /**
     * Setpoint sent by setColdWaterTemp. It is written by counter steps, by a device get reply, or
     * from the saved value after a NACK.
     */
    private var desireTemp = 0
    /**
     * Only ever assigned from a get reply and sent back unchanged in set requests. It stays 0 if a
     * set goes out before any get reply has arrived.
     */
    private var hysteresisTemp = 0
    /**
     * Starts true, so the first checkConnectivity can show the gauge before any hub-status reply.
     * After that, only the HubWaterSystem field of a status reply changes it.
     */
    private var isHubConnectedToWaterSystem = true
    private lateinit var gaugeMeter: CustomGauge
    private lateinit var tickerView: TickerView
    /**
     * Records whether the pending hub-status query was started for a get or a set, so the receiver
     * knows which request to send once the hub reports connected.
     */
    private var isRequestForSetData = false
    /**
     * Response timeout. setSMAPTimeOut posts or cancels runnableCheckSMAPSResponse here, and if it
     * fires it hides the plus and minus buttons.
     */
    private val handlerCheckSMAPResponse = Handler(Looper.getMainLooper())
    private val runnableCheckSMAPSResponse = Runnable { showHideButton(false) }
    /**
     * Debounce timer for outgoing set requests, driven by setAndSendValueViaSMAPS.
     */
    private val handlerForSetTemp = Handler()
    private val runnableForSetTemp = Runnable { checkHubIsConnectedToWaterSystemForSetData() }
    /**
     * Steps run in this order: register the broadcast receiver, set up views and the degree label,
     * load the range from BLEConstant, build the counter, update visibility, show the saved
     * setpoint, and schedule the first get. The buttons are hidden last, so they stay hidden even
     * when checkConnectivity has just shown them, until a valid get reply or a connect or
     * disconnect broadcast changes that.
     */
    override fun initializeComponent(view: View) {
        setupActionBar()
        Unito.getInstance().bluetoothLEService?.resetBLEQueue()
        val intentFilter = IntentFilter()
        intentFilter.addAction("COLD_WATER")
        intentFilter.addAction("BLE_CONNECTcom.app.unito")
        intentFilter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        // The receiver is registered before any request is sent, so no reply can arrive unheard.
        // onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter)
        tickerView = view.findViewById(R.id.fragment_boiling_water_tickerView)
        gaugeMeter = view.findViewById(R.id.fragment_boiling_water_gauge)
        tickerView.setCharacterLists(TickerUtils.provideNumberList())
        val tvDegree: AppCompatTextView = requireView().findViewById(R.id.fragment_boiling_water_tvDegree)
        val typeface = ResourcesCompat.getFont(tvDegree.context, R.font.avant_garde_lt)
        val degree = Const.DEGREE + " "
        val spannableStringBuilder = SpannableStringBuilder(degree)
        val superSpan = SuperscriptSpan()
        val relativeSizeSpan = RelativeSizeSpan(0.4f)
        // Takes only the style of the loaded font. The !! throws if the font cannot be loaded.
        val typefaceSpan = StyleSpan(typeface!!.style)
        spannableStringBuilder.setSpan(superSpan, degree.length - 1, degree.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(relativeSizeSpan, degree.length - 1, degree.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(typefaceSpan, 0, degree.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val tvUnit: AppCompatTextView = requireView().findViewById(R.id.fragment_boiling_water_tvDegree)
        tvUnit.text = spannableStringBuilder
        // These overwrite the 30/70 field defaults before the gauge and counter read minValue and
        // maxValue, so the defaults never reach either of them.
        maxValue = BLEConstant.MAX_COLDWATER_TEMP
        minValue = BLEConstant.MIN_COLDWATER_TEMP
        speedoMeterValue = minValue
        gaugeMeter.setPointStartColor(ContextCompat.getColor(homeActivity!!, R.color.colorBoilingWaterBG))
        gaugeMeter.setPointEndColor(ContextCompat.getColor(homeActivity!!, R.color.colorBoilingWaterBG))

        val ivLogoBG: AppCompatImageView = requireView().findViewById(R.id.fragment_boiling_water_ivType)
        ivLogoBG.setImageResource(R.drawable.ic_dashboard_chilled_water)
        homeActivity!!.tvToolbarHeader!!.setText(R.string.dashboard_chilled_water)
        gaugeMeter.setStartValue(minValue)
        gaugeMeter.setEndValue(maxValue)
        gaugeMeter.setValue(minValue)
        // Sets up the counter on the two buttons. It is bounded to minValue..maxValue and does not
        // wrap. When held, it repeats every 100 ms with a step of 1, and each step calls back into
        // this fragment.
        counterBuilderForLongPress
            .incrementalView(requireView().findViewById(R.id.fragment_boiling_water_ivAdd))
            .decrementalView(requireView().findViewById(R.id.fragment_boiling_water_ivMinus))
            .minRange(minValue)
            .maxRange(maxValue)
            .isCycle(false)
            .startNumber(speedoMeterValue.toLong())
            .counterDelay(100)
            .counterStep(1)
            .listener(this)
            .build()

        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivAdd).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.fragment_boiling_water_ivMinus).setOnClickListener(this)
        // checkConnectivity reads isHubConnectedToWaterSystem, which is still true here. So
        // visibility at this point depends only on the BLE device map or the cloud link.
        checkConnectivity()
        // Shows the last saved setpoint right away, before the device has answered.
        loadKnobData()
        val mHandler = Handler()
        // Posted with a 10 ms delay on a new handler, so the first request runs after
        // initializeComponent has returned.
        mHandler.postDelayed({ checkHubIsConnectedToWaterSystemForGetData() }, 10)
        // Buttons stay hidden until the device has reported its current values
        val ivAdd: ImageView = view.findViewById(R.id.fragment_boiling_water_ivAdd)
        ivAdd.visibility = View.INVISIBLE
        val ivMinus: ImageView = view.findViewById(R.id.fragment_boiling_water_ivMinus)
        ivMinus.visibility = View.INVISIBLE
    }

    /**
     * Sets up the shared toolbar for this screen. Any missing toolbar view throws at a !!, and the
     * catch turns that into a printed stack trace. It runs again from onHiddenChanged whenever the
     * fragment is shown again.
     */
    private fun setupActionBar() {
        try {
            homeActivity!!.llBack!!.visibility = View.VISIBLE
            homeActivity!!.tvAction!!.visibility = View.GONE
            homeActivity!!.imgLogoLeft!!.visibility = View.GONE
            homeActivity!!.imgLogoRight!!.visibility = View.GONE
            homeActivity!!.tvToolbarHeader!!.setText(R.string.dashboard_chilled_water)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onHiddenChanged(isHidden: Boolean) {
        super.onHiddenChanged(isHidden)
        // The toolbar is shared with other screens, so it is set up again each time this fragment
        // becomes visible.
        if (!isHidden) setupActionBar()
    }

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_child_water
    }

    /**
     * The counter's number becomes both the displayed value and the setpoint, then a send is
     * scheduled. onDecrement does the same.
     */
    override fun onIncrement(view: View, number: Long) {
        speedoMeterValue = number.toInt()
        desireTemp = speedoMeterValue
        setValueToUIAndSendCommand()
    }

    override fun onDecrement(view: View, number: Long) {
        speedoMeterValue = number.toInt()
        desireTemp = speedoMeterValue
        setValueToUIAndSendCommand()
    }

    /**
     * Writes the counter's log message into a test text view on this layout.
     */
    override fun logGenerate(message: String) {
        val tvTest: MaterialTextView = requireView().findViewById(R.id.fragment_boiling_water_tvTest)
        tvTest.text = message
    }

    private fun setValueToUIAndSendCommand() {
        setValueToUI()
        setAndSendValueViaSMAPS()
    }

    // Debounces rapid counter changes so only the last value is sent
    private fun setAndSendValueViaSMAPS() {
        // Removing the pending runnable before posting again restarts the 200 ms window. Example:
        // three taps at 0, 100 and 250 ms send only one set, at 450 ms, with the value from the
        // third tap.
        handlerForSetTemp.removeCallbacks(runnableForSetTemp)
        handlerForSetTemp.postDelayed(runnableForSetTemp, 200)
    }

    /**
     * Only the gauge is capped, and only at the top. A value above MAX_COLDWATER_TEMP puts the
     * gauge at the maximum while the ticker still shows the real number.
     */
    private fun setValueToUI() {
        if (speedoMeterValue > BLEConstant.MAX_COLDWATER_TEMP) {
            gaugeMeter.setValue(BLEConstant.MAX_COLDWATER_TEMP)
        } else {
            gaugeMeter.setValue(speedoMeterValue)
        }
        tickerView.text = speedoMeterValue.toString()
    }

    /**
     * Unless the destination is APP_DIRECT, this first queries hub status. The receiver then calls
     * getColdWaterData only if the hub reports the water system as connected.
     */
    private fun checkHubIsConnectedToWaterSystemForGetData() {
        isRequestForSetData = false
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData()
        } else {
            getColdWaterData()
        }
    }

    /**
     * Has the same gate as the get path. With the flag set to true, a connected status reply leads
     * to setColdWaterTemp instead.
     */
    private fun checkHubIsConnectedToWaterSystemForSetData() {
        isRequestForSetData = true
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData()
        } else {
            setColdWaterTemp()
        }
    }

    /**
     * Reads the saved setpoint, falling back to minValue, and rebuilds the counter so the next
     * press starts from it. It runs at startup and again after a NACK.
     */
    private fun loadKnobData() {
        speedoMeterValue = Unito.getInstance().sharedPreferences!!.getInt("COLD_WATER_DESIRE_TEMP", minValue)
        counterBuilderForLongPress = counterBuilderForLongPress.startNumber(speedoMeterValue.toLong())
        counterBuilderForLongPress.build()
        setValueToUI()
    }

    /**
     * In internal mode the request is written over BLE only if the service exists. Otherwise
     * nothing is sent and no timeout starts. Any other SOURCE_ADDRESS sends through the cloud.
     * Both paths store the request id bytes and the GET category in Unito, where the receiver
     * later reads them.
     */
    private fun getColdWaterData() {
        if (Unito.getInstance().sharedPreferences!!.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL)
            == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val request = BLEConstant.getRequestForColdWater()
                Unito.getInstance().setHighMsg(request[3])
                Unito.getInstance().setLowMsg(request[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_COLDWATER)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(request)
                // Starts the five-second wait that hides the buttons unless a matching reply
                // cancels it.
                setSMAPTimeOut(false)
            }
        } else {
            val request = BLEConstant.getRequestForColdWater()
            Unito.getInstance().setHighMsg(request[3])
            Unito.getInstance().setLowMsg(request[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_COLDWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(request)
            setSMAPTimeOut(false)
        }
    }

    /**
     * Sends the hub-status query. Over BLE, a failed write shows the connect-device dialog after
     * the timeout has been started. Over the cloud, either a connected socket or a connected MQTT
     * link is enough. If neither is up, a dialog is shown and the method returns before sending or
     * starting a timeout.
     */
    private fun getCommunicationData() {
        if (Unito.getInstance().sharedPreferences!!.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL)
            == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val request = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(request)
                Unito.getInstance().setHighMsg(request[3])
                Unito.getInstance().setLowMsg(request[4])
                Unito.getInstance().setPagename(BLEConstant.PAGE_COLDWATER)
                Unito.getInstance().setMsgCategory(Const.TYPE_GET)
                val isWriteSuccess: Boolean = Unito.getInstance().bluetoothLEService.writeRequesttoBLE(request)
                setSMAPTimeOut(false)
                if (!isWriteSuccess) Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_connect_device),
                    activity
                )
            }
        } else {
            if (Unito.getInstance().socketObject == null || !Unito.getInstance().socketObject.connected()) {
                if (!Unito.getInstance().isMQTTConnect) {
                    Utils.displayDialogWithoutTitle(
                        getString(R.string.alert_cloud_not_connected),
                        activity
                    )
                    return
                }
            }
            val request = BLEConstant.getRequestForHubCommunication()
            Utils.bytesToHex(request)
            Unito.getInstance().setHighMsg(request[3])
            Unito.getInstance().setLowMsg(request[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_COLDWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_GET)
            Unito.getInstance().sendMessageToCloud(request)
            setSMAPTimeOut(false)
        }
    }

    /**
     * This branch tests for APP_EXTERNAL, while the get paths test for APP_INTERNAL, so any other
     * SOURCE_ADDRESS goes to BLE here. It sends desireTemp with the stored hysteresisTemp under
     * the SET category. No response timeout is started on either path.
     */
    private fun setColdWaterTemp() {
        if (Unito.getInstance().sharedPreferences!!.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL)
            == BLEConstant.APP_EXTERNAL
        ) {
            if (Unito.getInstance().socketObject == null || !Unito.getInstance().socketObject.connected()) {
                if (!Unito.getInstance().isMQTTConnect) {
                    Utils.displayDialogWithoutTitle(
                        getString(R.string.alert_cloud_not_connected),
                        activity
                    )
                    return
                }
            }
            val request = BLEConstant.setRequestForColdWater(desireTemp, hysteresisTemp)
            Unito.getInstance().setHighMsg(request[3])
            Unito.getInstance().setLowMsg(request[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_COLDWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_SET)
            Unito.getInstance().sendMessageToCloud(request)
        } else {
            val request = BLEConstant.setRequestForColdWater(desireTemp, hysteresisTemp)
            Unito.getInstance().setHighMsg(request[3])
            Unito.getInstance().setLowMsg(request[4])
            Unito.getInstance().setPagename(BLEConstant.PAGE_COLDWATER)
            Unito.getInstance().setMsgCategory(Const.TYPE_SET)
            val bluetoothLEService = Unito.getInstance().bluetoothLEService
            // The dialog is shown both when there is no BLE service and when the write returns
            // false.
            if (bluetoothLEService == null || !bluetoothLEService.writeRequesttoBLE(request)) Utils.displayDialogWithoutTitle(
                getString(R.string.alert_connect_device),
                activity
            )
        }
    }

    /**
     * Sets the visibility of the gauge, ticker, degree label and buttons. In internal mode all of
     * them show only if the saved CONNECTED_DEVICE_ADDRESS has an entry in mapDeviceObject and the
     * hub reported the water system as connected.
     */
    private fun checkConnectivity() {
        if (Unito.getInstance().sharedPreferences!!.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL)
            == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().mapDeviceObject[Unito.getInstance().sharedPreferences!!.getString("CONNECTED_DEVICE_ADDRESS", "")] != null && isHubConnectedToWaterSystem) {
                gaugeMeter.visibility = View.VISIBLE
                tickerView.visibility = View.VISIBLE
                val tvDegree: AppCompatTextView = requireView().findViewById(R.id.fragment_boiling_water_tvDegree)
                tvDegree.visibility = View.VISIBLE
                showHideButton(true)
            } else {
                gaugeMeter.visibility = View.INVISIBLE
                tickerView.visibility = View.INVISIBLE

                val tvDegree: AppCompatTextView = requireView().findViewById(R.id.fragment_boiling_water_tvDegree)
                tvDegree.visibility = View.INVISIBLE
                showHideButton(false)
            }
        } else {
            // Cloud mode: visible when the socket is up with the water system connected, or MQTT is connected
            if (Unito.getInstance().socketObject == null || !Unito.getInstance().socketObject.connected() || !isHubConnectedToWaterSystem) {
                // A connected MQTT link overrides a missing socket or an unconnected water system,
                // and the controls stay visible.
                if (!Unito.getInstance().isMQTTConnect) {
                    gaugeMeter.visibility = View.INVISIBLE
                    tickerView.visibility = View.INVISIBLE
                    val tvDegree: AppCompatTextView = requireView().findViewById(R.id.fragment_boiling_water_tvDegree)
                    tvDegree.visibility = View.INVISIBLE
                    showHideButton(false)
                    return
                }
            }
            gaugeMeter.visibility = View.VISIBLE
            tickerView.visibility = View.VISIBLE
            val tvDiv: AppCompatTextView = requireView().findViewById(R.id.fragment_boiling_water_tvDegree)
            tvDiv.visibility = View.VISIBLE
            showHideButton(true)
        }
    }

    private
    /**
     * Handles three local broadcast actions. COLD_WATER carries the reply bytes under the
     * key_value string. The connect and disconnect actions only refresh visibility.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (intent.extras != null && action.equals("COLD_WATER", ignoreCase = true)) {
                val byteArray = intent.getByteArrayExtra(getString(R.string.key_value))
                if (byteArray != null) {
                    if (byteArray.isNotEmpty()) {
                        // The category stored by the last request sent decides how a reply is
                        // read. A reply that arrives after a newer request of the other category
                        // is read under the newer one.
                        if (Unito.getInstance().msgCategory == Const.TYPE_GET) {
                            try {
                                // Cold-water get reply. The timeout is cancelled even when byte 6
                                // is 1 or less, but the values and buttons are only updated when
                                // byte 6 is above 1.
                                if (byteArray[3] == BLEConstant.MSGID_GET_COLDWATER1 && byteArray[4] == BLEConstant.MSGID_GET_COLDWATER2) {
                                    setSMAPTimeOut(true)
                                    if (byteArray[6] > 1) {
                                        desireTemp = Utils.convertValue(byteArray[7])
                                        hysteresisTemp = Utils.convertValue(byteArray[8])
                                        physicalTemp = Utils.convertValue(byteArray[9])
                                        // Saving these values lets loadKnobData and later visits
                                        // show the device's setpoint before a new reply arrives.
                                        Unito.getInstance().sharedPreferences!!.edit().putInt("COLD_WATER_DESIRE_TEMP", desireTemp).apply()
                                        Unito.getInstance().sharedPreferences!!.edit().putInt("COLD_WATER_PHYSICAL_TEMP", physicalTemp).apply()
                                        Unito.getInstance().sharedPreferences!!.edit().putInt("COLD_WATER_HYSTERESIS_TEMP", hysteresisTemp).apply()

                                        val ivAdd: ImageView = requireView().findViewById(R.id.fragment_boiling_water_ivAdd)
                                        ivAdd.visibility = View.VISIBLE
                                        val ivMinus: ImageView = requireView().findViewById(R.id.fragment_boiling_water_ivMinus)
                                        ivMinus.visibility = View.VISIBLE

                                        speedoMeterValue = desireTemp
                                        // Rebuilds the counter from the device setpoint, so long
                                        // presses continue from that value and not from an older
                                        // one.
                                        counterBuilderForLongPress = counterBuilderForLongPress.startNumber(speedoMeterValue.toLong())
                                        counterBuilderForLongPress.build()
                                        setValueToUI()
                                    }
                                } else if (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                    setSMAPTimeOut(true)
                                    try {
                                        if (byteArray[6] > 1) {
                                            val str = Utils.copyOfRange(
                                                byteArray, 7,
                                                7 + byteArray[6]
                                            )
                                            val protocolToJsonString = ApsHubStatusService.HubStatusProtocolToJsonString(str)
                                            if (!TextUtils.isEmpty(protocolToJsonString)) {
                                                Unito.getInstance().sharedPreferences!!.edit()
                                                    .putString("COMMUNICATION_RESPONSE", protocolToJsonString).apply()
                                                try {
                                                    val jsonObject = JSONObject(protocolToJsonString)
                                                    // Connected sets the flag to true, and the three
                                                    // other listed states set it to false. A missing or
                                                    // unlisted HubWaterSystem value leaves the flag as
                                                    // it was.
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

                                    // Continues the gated flow: it sends the set or get chosen
                                    // when the status query started. If the water system is not
                                    // connected, it hides the controls and warns the user.
                                    if (isHubConnectedToWaterSystem) {
                                        if (isRequestForSetData) {
                                            setColdWaterTemp()
                                        } else {
                                            getColdWaterData()
                                        }
                                    } else {
                                        checkConnectivity()
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), activity)
                                    }
                                }
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        } else if (Unito.getInstance().msgCategory == Const.TYPE_SET) {
                            // Set reply. ACK saves the sent setpoint. NACK puts desireTemp back to
                            // the saved value, or 0 if none is saved, and loadKnobData reloads the
                            // display with minValue as its own fallback. Any other byte 7 is
                            // ignored.
                            if (byteArray[3] == BLEConstant.MSGID_GET_COLDWATER1 && byteArray[4] == BLEConstant.MSGID_GET_COLDWATER2) {
                                if (byteArray[7] == BLEConstant.ACK) {
                                    Unito.getInstance().sharedPreferences!!.edit().putInt("COLD_WATER_DESIRE_TEMP", desireTemp).apply()
                                } else if (byteArray[7] == BLEConstant.NACk) {
                                    desireTemp = Unito.getInstance().sharedPreferences!!.getInt("COLD_WATER_DESIRE_TEMP", 0)
                                    loadKnobData()
                                }
                            }
                        }
                    }
                }
            } else if (action.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {
                checkConnectivity()
            } else if (action.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)) {
                checkConnectivity()
            }
        }
    }

    /**
     * Cancels the debounced set and the response timeout, because both end up calling requireView,
     * which throws once the view is gone. Unregistering the receiver stops replies from reaching
     * views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handlerForSetTemp.removeCallbacks(runnableForSetTemp)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        setSMAPTimeOut(true)
    }

    // Cancels the response timeout, or starts one that hides the buttons after 5 seconds
    private fun setSMAPTimeOut(isCancel: Boolean = false) {
        if (isCancel) {
            handlerCheckSMAPResponse.removeCallbacks(runnableCheckSMAPSResponse)
        } else {
            handlerCheckSMAPResponse.postDelayed(runnableCheckSMAPSResponse, 5000L)
        }
    }

    /**
     * Uses INVISIBLE, not GONE, so the buttons keep their place in the layout while hidden.
     */
    private fun showHideButton(isShow: Boolean) {
        val ivAdd: AppCompatImageView = requireView().findViewById(R.id.fragment_boiling_water_ivAdd)
        ivAdd.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        val ivMinus: AppCompatImageView = requireView().findViewById(R.id.fragment_boiling_water_ivMinus)
        ivMinus.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
    }
}
