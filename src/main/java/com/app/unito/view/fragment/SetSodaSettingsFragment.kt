/*
 * Shows the device's soda parameters as an editable list. It loads them through a chain of six GET
 * requests and writes them back through a matching chain of six SET requests. Each request goes
 * over Bluetooth LE or to the cloud, chosen by the SOURCE_ADDRESS preference, after its message
 * id, page name and GET/SET category are stored in the shared Unito singleton. Replies arrive as a
 * local "SODA_PARAMETERS" broadcast, and the receiver uses that stored category plus payload bytes
 * 3 and 4 to append rows or check an acknowledgement before sending the next request.
 */
package com.app.unito.view.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.custom.kprogresshud.KProgressHUD
import com.app.unito.model.SodaSettingsParameter
import com.app.unito.model.VIEW_BOOLEAN
import com.app.unito.model.VIEW_DOUBLE
import com.app.unito.model.VIEW_HEADER
import com.app.unito.model.VIEW_INT
import com.app.unito.utils.Utils
import com.app.unito.utils.getDoubleValue
import com.app.unito.utils.getDoubleValue2
import com.app.unito.utils.getIntValue
import com.app.unito.utils.getUIntValue
import com.app.unito.utils.setBooleanValue
import com.app.unito.utils.setDoubleValue
import com.app.unito.utils.setIntValue
import com.app.unito.utils.setUIntValue
import com.app.unito.utils.showSnackBar
import com.app.unito.view.adapter.SodaSettingsAdapter
import com.app.unito.view.base.BaseFragment
import com.google.gson.Gson

/**
 * Holds only the list, its adapter and the progress dialog. The message category, message ids and
 * transport it relies on live in the Unito singleton, so another screen sending requests in
 * between would change how replies here are read.
 */
class SetSodaSettingsFragment : BaseFragment() {

    /**
     * Serialises the row list into Unito.sodaParameterList, once after a full load and again after
     * a fully acknowledged save.
     */
    private val gson = Gson()

    /**
     * Stays null if the layout has no view with this id, in which case setAdapter skips attaching
     * the adapter but still starts loading.
     */
    private var rvSodaParameters: RecyclerView? = null

    /**
     * Built in setAdapter. The save chain reads every value back from it by fixed row position, so
     * any method that dereferences it with !! needs setAdapter to have run first.
     */
    private var sodaSettingsAdapter: SodaSettingsAdapter? = null

    /**
     * The adapter receives this same list, so rows appended by the receiver appear once
     * notifyDataSetChanged runs. After all six stages it holds 34 rows at positions 0 to 33, with
     * value-less header rows at 0, 8, 11, 15, 21, 29 and 32. Every setter and validate() index
     * into that layout.
     */
    private var parameterList: ArrayList<SodaSettingsParameter>? = null

    /**
     * Created and shown for the whole load chain. It is dismissed after the last GET reply, on any
     * NACK and after the last SET acknowledgement, and clickOnSaveButton shows it again.
     */
    private var progressDialog: KProgressHUD? = null

    /**
     * Handles the soda parameter responses coming from the device or the cloud
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The payload comes from the extra keyed by R.string.key_value. Bytes 3 and 4 carry the
        // message id that picks the stage, and byte 7 onwards carries the values (GET) or the
        // ACK/NACK flag (SET).
        override fun onReceive(context: Context, intent: Intent) {
            // Both extras and an action are required here. Any other broadcast falls through to
            // the connect and disconnect checks below.
            if (intent.extras != null && intent.action != null && intent.action.equals("SODA_PARAMETERS", ignoreCase = true)) {
                val byteArray = intent.getByteArrayExtra(this@SetSodaSettingsFragment.getString(R.string.key_value))
                // A missing or empty payload is ignored, so no stage advances and the progress
                // dialog stays up.
                if (byteArray != null && byteArray.isNotEmpty()) {
                    when {
                        // The branch is picked from the category stored by the most recently sent
                        // request, not from anything in the payload. A GET reply that arrives
                        // after a SET request has been sent is therefore read as an
                        // acknowledgement.
                        Unito.getInstance().msgCategory.equals(Const.TYPE_GET) -> {
                            try {
                                // Stage 1 appends rows 0 to 10. Payload bytes 7 to 12 become rows
                                // 1 to 6, byte 13 becomes row 7, and bytes 14 and 15 become rows 9
                                // and 10 under the header at row 8.
                                if ((byteArray[3] == BLEConstant.MSGID_SODA_OUT_CAP_1) && (byteArray[4] == BLEConstant.MSGID_SODA_OUT_CAP_2)) {
                                    // Header rows pass null values and 0.0 bounds, and the setters
                                    // never read header positions.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_solenoid_soda_out_cup, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_sec_string, 1, getDoubleValue(byteArray[7]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_sec_string, 2, getDoubleValue(byteArray[8]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_sec_string, 3, getDoubleValue(byteArray[9]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_sec_string, 4, getDoubleValue(byteArray[10]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_sec_string, 5, getDoubleValue(byteArray[11]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_sec_string, 6, getDoubleValue(byteArray[12]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    // The consumption value uses the unsigned decoder, paired with
                                    // setUIntValue when it is written back from row 7.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_consumption_sec, null, getUIntValue(byteArray[13]), null, VIEW_INT, 0.0, 0.0, false))

                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_solenoid_soda_out_jar, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_minimum, null, getUIntValue(byteArray[14]), null, VIEW_INT, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_maximum, null, getUIntValue(byteArray[15]), null, VIEW_INT, 0.0, 0.0, false))

                                    // The next request is sent only after this reply has been
                                    // parsed. The six stages therefore run strictly one after
                                    // another, and each stage's rows land right after the previous
                                    // stage's rows.
                                    getRequestForSodaWaterInParameters()
                                } else if ((byteArray[3] == BLEConstant.MSGID_SODA_WATER_IN_1) && (byteArray[4] == BLEConstant.MSGID_SODA_WATER_IN_2)) {
                                    // Stage 2 appends rows 11 to 14: minimum (byte 7), maximum
                                    // (byte 8) and Tmax soda (byte 9).
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_solenoid_water_in, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_minimum, null, getUIntValue(byteArray[7]), null, VIEW_INT, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_maximum, null, getUIntValue(byteArray[8]), null, VIEW_INT, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_tmaxsoda, null, getDoubleValue(byteArray[9]), null, VIEW_DOUBLE, 0.0, 0.0, false))

                                    getRequestForSodaCO2InParameters()
                                } else if ((byteArray[3] == BLEConstant.MSGID_SODA_CO2_IN_1) && (byteArray[4] == BLEConstant.MSGID_SODA_CO2_IN_2)) {
                                    // Stage 3 appends rows 15 to 20. The display order is soft,
                                    // medium, intense, minimum, maximum, while the payload order
                                    // is minimum (byte 7), maximum (byte 8), soft (9), medium
                                    // (10), intense (11).
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_solenoid_co2_in, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    // These rows are decoded with getIntValue but shown as
                                    // VIEW_DOUBLE. setRequestForSodaCO2InParameters reads them
                                    // back with getDoubleValue and encodes them with setIntValue,
                                    // so the decoder and encoder must change together.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_nominal_soft, null, getIntValue(byteArray[9]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_nominal_medium, null, getIntValue(byteArray[10]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_nominal_intense, null, getIntValue(byteArray[11]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_minimum, null, getIntValue(byteArray[7]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_maximum, null, getIntValue(byteArray[8]), null, VIEW_DOUBLE, 0.0, 0.0, false))

                                    getRequestForSodaCO2OnOffParameters()
                                } else if ((byteArray[3] == BLEConstant.MSGID_SODA_CO2_ONOFF_1) && (byteArray[4] == BLEConstant.MSGID_SODA_CO2_ONOFF_2)) {
                                    // Stage 4 appends rows 21 to 28, reading payload bytes 7 to 13
                                    // in a different order than they are displayed.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_solenoid_co2_in_on_off, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_on_time_nominal, null, getIntValue(byteArray[8]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    // The status is true only when byte 7 is exactly 1. A 0 or any
                                    // other value shows as false.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_status, null, null, byteArray[7] == 1.toByte(), VIEW_BOOLEAN, 0.0, 0.0, false))
                                    // The maximum on-time sits at row 24 (byte 10) and the minimum
                                    // at row 25 (byte 9). The setter sends row 25 as minimum and
                                    // row 24 as maximum, so reordering these rows would swap the
                                    // limits on write. The off-time rows 27 and 28 follow the same
                                    // pattern.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_on_time_maximum, null, getIntValue(byteArray[10]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_on_time_minimum, null, getIntValue(byteArray[9]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_off_time_nominal, null, getIntValue(byteArray[11]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_off_time_maximum, null, getIntValue(byteArray[13]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_off_time_minimum, null, getIntValue(byteArray[12]), null, VIEW_DOUBLE, 0.0, 0.0, false))

                                    getRequestForSodaWashPipeParameters()
                                } else if ((byteArray[3] == BLEConstant.MSGID_SODA_WASHPIPE_1) && (byteArray[4] == BLEConstant.MSGID_SODA_WASHPIPE_2)) {
                                    // Stage 5 appends rows 29 to 31 and uses getDoubleValue2, a
                                    // different decoder from the other double rows.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_wash_pipe, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_t_filter_after_boiler, null, getDoubleValue2(byteArray[7]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    // Each load also caches both timers in shared preferences as
                                    // floats. The save path later overwrites the same two keys
                                    // from rows 30 and 31.
                                    Unito.getInstance().sharedPreferences.edit().putFloat("FLUSH_TIMER_BOILING", getDoubleValue2(byteArray[7]).toFloat()).apply()
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_t_chiller_after_soda, null, getDoubleValue2(byteArray[8]), null, VIEW_DOUBLE, 0.0, 0.0, false))
                                    Unito.getInstance().sharedPreferences.edit().putFloat("FLUSH_TIMER_SPARKLE", getDoubleValue2(byteArray[8]).toFloat()).apply()

                                    getRequestForSodaWaterAutofillTimer()
                                } else if ((byteArray[3] == BLEConstant.MSGID_SODA_WATER_OUT_PUSH_JAR_1) && (byteArray[4] == BLEConstant.MSGID_SODA_WATER_OUT_PUSH_JAR_2)) {
                                    // Stage 6 appends rows 32 and 33 and is the last GET stage, so
                                    // it ends the load instead of sending another request.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_auto_fill, null, null, null, VIEW_HEADER, 0.0, 0.0, false))
                                    // This row alone carries real bounds, 1 and 120, and
                                    // validate() rejects a save when the value falls outside them.
                                    parameterList?.add(SodaSettingsParameter(R.string.lbl_soda_time_duration, null, getUIntValue(byteArray[8]), null, VIEW_INT, 1.toDouble(), 120.toDouble(), false))

                                    // The dialog stayed up across all six requests and closes only
                                    // here, after the full load.
                                    Utils.dismissFancyProgressDialog(progressDialog)

                                    // Save starts disabled because the shown values match the
                                    // device. The adapter's onTextChange callback re-enables it on
                                    // the first edit.
                                    homeActivity!!.tvSave!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
                                    homeActivity!!.tvSave!!.isEnabled = false

                                    // A single refresh after all 34 rows are in place, rather than
                                    // one per stage.
                                    sodaSettingsAdapter?.notifyDataSetChanged()

                                    // Stores a JSON snapshot of the freshly loaded rows in the
                                    // singleton.
                                    Unito.getInstance().sodaParameterList = gson.toJson(parameterList)
                                }
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }
                        // This branch has no exception handling, and every SET reply must hold at
                        // least 8 bytes because byte 7 is read.
                        Unito.getInstance().msgCategory.equals(Const.TYPE_SET) -> {
                            // Each SET stage follows the same rule: ACK sends the next stage's
                            // SET, NACK closes the dialog and shows the failure alert, and any
                            // other byte-7 value does nothing, so the dialog stays up.
                            if ((byteArray[3] == BLEConstant.MSGID_SODA_OUT_CAP_1) && (byteArray[4] == BLEConstant.MSGID_SODA_OUT_CAP_2)) {
                                when {
                                    byteArray[7] == BLEConstant.ACK -> {
                                        Log.e("SodaSettings", "Soda cap params set success")
                                        // The next SET starts only once the device has accepted
                                        // this one, keeping the same stage order as the load.
                                        setRequestForSodaWaterInParameters()
                                    }
                                    // A NACK stops the chain. Stages that were already
                                    // acknowledged are not rolled back, and later stages are never
                                    // sent.
                                    byteArray[7] == BLEConstant.NACk -> {
                                        Utils.dismissFancyProgressDialog(progressDialog)
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_soda_parameters_failed), activity)
                                    }
                                }
                            } else if ((byteArray[3] == BLEConstant.MSGID_SODA_WATER_IN_1) && (byteArray[4] == BLEConstant.MSGID_SODA_WATER_IN_2)) {
                                when {
                                    byteArray[7] == BLEConstant.ACK -> {
                                        Log.e("SodaSettings", "Soda water in params set success")
                                        setRequestForSodaCO2InParameters()
                                    }
                                    byteArray[7] == BLEConstant.NACk -> {
                                        Utils.dismissFancyProgressDialog(progressDialog)
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_soda_parameters_failed), activity)
                                    }
                                }
                            } else if ((byteArray[3] == BLEConstant.MSGID_SODA_CO2_IN_1) && (byteArray[4] == BLEConstant.MSGID_SODA_CO2_IN_2)) {
                                when {
                                    byteArray[7] == BLEConstant.ACK -> {
                                        Log.e("SodaSettings", "Soda co2 in params set success")
                                        setRequestForSodaCO2OnOffParameters()
                                    }
                                    byteArray[7] == BLEConstant.NACk -> {
                                        Utils.dismissFancyProgressDialog(progressDialog)
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_soda_parameters_failed), activity)
                                    }
                                }
                            } else if ((byteArray[3] == BLEConstant.MSGID_SODA_CO2_ONOFF_1) && (byteArray[4] == BLEConstant.MSGID_SODA_CO2_ONOFF_2)) {
                                when {
                                    byteArray[7] == BLEConstant.ACK -> {
                                        Log.e("SodaSettings", "Soda co2 on/off params set success")
                                        setRequestForSodaWashPipeParameters()
                                    }
                                    byteArray[7] == BLEConstant.NACk -> {
                                        Utils.dismissFancyProgressDialog(progressDialog)
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_soda_parameters_failed), activity)
                                    }
                                }
                            } else if ((byteArray[3] == BLEConstant.MSGID_SODA_WASHPIPE_1) && (byteArray[4] == BLEConstant.MSGID_SODA_WASHPIPE_2)) {
                                when {
                                    byteArray[7] == BLEConstant.ACK -> {
                                        Log.e("SodaSettings", "Soda wash pipe params set success")
                                        // The autofill request is sent before the preferences are
                                        // written below. Both happen within this same callback,
                                        // before any reply can be handled.
                                        setRequestForSodaWaterAutofillTimer()

                                        // Rows 30 and 31 are the wash-pipe timers. Caching them
                                        // here keeps the preference keys written at load time in
                                        // step with what the device accepted.
                                        Unito.getInstance().sharedPreferences.edit().putFloat("FLUSH_TIMER_BOILING", (sodaSettingsAdapter!!.getDoubleValue(30).toFloat())).apply()
                                        Unito.getInstance().sharedPreferences.edit().putFloat("FLUSH_TIMER_SPARKLE", (sodaSettingsAdapter!!.getDoubleValue(31).toFloat())).apply()
                                    }
                                    byteArray[7] == BLEConstant.NACk -> {
                                        Utils.dismissFancyProgressDialog(progressDialog)
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_soda_parameters_failed), activity)
                                    }
                                }
                            } else if ((byteArray[3] == BLEConstant.MSGID_SODA_WATER_OUT_PUSH_JAR_1) && (byteArray[4] == BLEConstant.MSGID_SODA_WATER_OUT_PUSH_JAR_2)) {
                                when {
                                    byteArray[7] == BLEConstant.ACK -> {
                                        // The final acknowledgement, which means all six SET
                                        // stages were accepted.
                                        Log.e("SodaSettings", "Soda water autofill timer duration - out time push jar params set success")

                                        Utils.dismissFancyProgressDialog(progressDialog)

                                        // Greys out and disables Save again until the next edit,
                                        // as after a load.
                                        homeActivity!!.tvSave!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
                                        homeActivity!!.tvSave!!.isEnabled = false

                                        // This snapshot comes from the adapter's getUpdateList(),
                                        // so it reflects the edited values rather than the list as
                                        // loaded.
                                        Unito.getInstance().sodaParameterList = gson.toJson(sodaSettingsAdapter?.getUpdateList())
                                    }
                                    byteArray[7] == BLEConstant.NACk -> {
                                        Utils.dismissFancyProgressDialog(progressDialog)
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_soda_parameters_failed), activity)
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (intent.action!!.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {

            } else if (intent.action!!.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)) {

            }
        }
    }

    /**
     * Layout inflated by BaseFragment for this screen.
     */
    override fun defineLayoutResources(): Int {
        return R.layout.fragment_set_soda_settings
    }

    /**
     * The receiver is registered before setAdapter sends the first request, so even an immediate
     * first reply is caught.
     */
    override fun initializeComponent(view: View) {

        // Only the SODA_PARAMETERS action carries data for this screen. The connect and disconnect
        // actions reach the receiver but run empty branches.
        val intentFilter = IntentFilter()
        intentFilter.addAction("SODA_PARAMETERS")
        intentFilter.addAction("BLE_CONNECTcom.app.unito")
        intentFilter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter)

        rvSodaParameters = view.findViewById(R.id.rvSodaParameters)

        setupActionbar()

        setAdapter()
    }

    /**
     * The toolbar views belong to homeActivity, so this screen's toolbar state is restored each
     * time the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            setupActionbar()
        }
    }

    /**
     * Prepares an empty list and adapter, opens the progress dialog and starts the GET chain.
     * Every row comes from device replies, none from local defaults.
     */
    private fun setAdapter() {

        // A new empty list on each call, so a reload always rebuilds from row 0 and the fixed row
        // positions stay valid.
        parameterList = ArrayList()

        // Any edit in the adapter makes Save white and enabled.
        sodaSettingsAdapter = SodaSettingsAdapter(parameterList!!, object : SodaSettingsAdapter.OnTextChangeListener {
            override fun onTextChange() {
                homeActivity!!.tvSave!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
                homeActivity!!.tvSave!!.isEnabled = true
            }
        })
        if (rvSodaParameters != null) {
            rvSodaParameters!!.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            rvSodaParameters!!.adapter = sodaSettingsAdapter
        }

        // Shown with an empty message for the whole load chain.
        progressDialog = Utils.displayFancyProgressDialog(homeActivity, "")

        // Starts stage 1. Each reply handled in onReceive triggers the next stage.
        getRequestForSodaOutParameters()
    }

    /**
     * Hides the logos and action text and shows back, Save and this screen's title on the
     * activity's shared toolbar.
     */
    private fun setupActionbar() {
        homeActivity!!.imgLogoLeft!!.visibility = View.GONE
        homeActivity!!.tvAction!!.visibility = View.GONE

        homeActivity!!.llBack!!.visibility = View.VISIBLE
        homeActivity!!.imgLogoRight!!.visibility = View.GONE
        homeActivity!!.tvSave!!.visibility = View.VISIBLE

        homeActivity!!.tvToolbarHeader!!.setText(R.string.title_soda_parameters)
    }

    /**
     * Stage 1 GET; its reply appends rows 0 to 10. The five GET methods after it follow the same
     * pattern with a different request builder.
     */
    private fun getRequestForSodaOutParameters() {
        Log.e(TAG, "getRequestForSodaOutParameters")

        // Uses BLE when the preference equals APP_INTERNAL or is absent, since that is the default
        // passed here. Any other value sends to the cloud.
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // With no BLE service nothing is sent, no reply arrives, and the chain and progress
            // dialog stay where they are.
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.getRequestForSodaOutParameters()

                // The id bytes, page name and category are stored before the write so the reply to
                // this request is read with the right category.
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            // The cloud path builds the same request bytes and sets the same shared state,
            // changing only the transport.
            val bytes: ByteArray = BLEConstant.getRequestForSodaOutParameters()

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 2 GET; its reply appends rows 11 to 14 and then calls
     * getRequestForSodaCO2InParameters.
     */
    private fun getRequestForSodaWaterInParameters() {
        Log.e(TAG, "getRequestForSodaWaterInParameters")

        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.getRequestForSodaWaterInParameters()

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.getRequestForSodaWaterInParameters()

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 3 GET; its reply appends rows 15 to 20 and then calls
     * getRequestForSodaCO2OnOffParameters.
     */
    private fun getRequestForSodaCO2InParameters() {
        Log.e(TAG, "getRequestForSodaCO2InParameters")

        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.getRequestForSodaCO2InParameters()

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.getRequestForSodaCO2InParameters()

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 4 GET; its reply appends rows 21 to 28 and then calls
     * getRequestForSodaWashPipeParameters.
     */
    private fun getRequestForSodaCO2OnOffParameters() {
        Log.e(TAG, "getRequestForSodaCO2OnOffParameters")

        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.getRequestForSodaCO2OnOffParameters()

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.getRequestForSodaCO2OnOffParameters()

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 5 GET; its reply appends rows 29 to 31, caches the flush timers and then calls
     * getRequestForSodaWaterAutofillTimer.
     */
    private fun getRequestForSodaWashPipeParameters() {
        Log.e(TAG, "getRequestForSodaWashPipeParameters")

        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.getRequestForSodaWashPipeParameters()

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.getRequestForSodaWashPipeParameters()

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 6 GET; its reply appends rows 32 and 33 and completes the load.
     */
    private fun getRequestForSodaWaterAutofillTimer() {
        Log.e(TAG, "getRequestForSodaWaterAutofillTimer")

        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.getRequestForSodaWaterAutofillTimer()

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.getRequestForSodaWaterAutofillTimer()

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Pairs with the registration in initializeComponent, so replies arriving after the view is
     * gone are not handled. Any exception from unregistering is only printed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // Uses requireActivity(), which throws if the fragment is no longer attached; that
            // case lands in the catch below.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the SET chain only when validation passes. On failure nothing is sent and the dialog
     * stays hidden.
     */
    fun clickOnSaveButton() {
        if (validate()) {
            // Re-shows the dialog from setAdapter. It is dismissed by the final ACK or by any
            // NACK.
            progressDialog?.show()

            setRequestForSodaOutParameters()
        }
    }

    /**
     * Only the autofill duration at row 33 is range-checked; every other value is sent as entered.
     * Returns true only when that value lies within the row's own min and max.
     */
    private fun validate(): Boolean {
        try {
            /**
             * Auto_Fill duration validation
             * */
            val autofillObj = sodaSettingsAdapter!!.getUpdateList()[33]

            // Reads the edited value through the adapter rather than the row object, so the check
            // sees the user's current input.
            val autofill = sodaSettingsAdapter!!.getIntValue(33)

            val autofillMinLimit = (autofillObj as SodaSettingsParameter).min.toInt()
            val autofillMaxLimit = (autofillObj as SodaSettingsParameter).max.toInt()

            // With the bounds from stage 6, a value of 60 passes, while 0 or 150 fails and shows
            // the snackbar below.
            if ((autofillMinLimit <= autofill) && (autofillMaxLimit >= autofill)) {
                return true
            }

            showSnackBar(view!!, R.string.alert_message_autofill_duration_error)
            return false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Asks before leaving the screen. Yes disables Save and runs the activity's back navigation,
     * and No only closes the dialog. The dialog cannot be cancelled, so one of the buttons must be
     * chosen.
     */
    fun openAlertDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.app_name))
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.alert_exit_screen))
        builder.setPositiveButton(getString(R.string.lbl_yes)) { _, _ ->
            homeActivity!!.tvSave!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
            homeActivity!!.tvSave!!.isEnabled = false

            requireActivity().onBackPressed()
        }
        builder.setNeutralButton(getString(R.string.lbl_no)) { dialog, _ ->
            dialog.dismiss()
        }
        val alert = builder.create()
        // Casts the fragment's context to Activity and skips showing the dialog while that
        // activity is finishing.
        if (!(context as Activity).isFinishing) {
            if (!alert.isShowing) {
                builder.show()
            }
        }
    }

    /**
     * Stage 1 SET: takes rows 1 to 7, 9 and 10 and skips headers 0 and 8. The SET_CATEGORY stored
     * here sends the reply to the acknowledgement branch, whose ACK calls
     * setRequestForSodaWaterInParameters.
     */
    private fun setRequestForSodaOutParameters() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                // Every value is read through the adapter by its fixed row position, so this call
                // expects the full 34-row layout from a completed load.
                val bytes: ByteArray = BLEConstant.setRequestForSodaOutParameters(setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(1)) /*TD1*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(2)) /*TD2*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(3)) /*TD3*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(4)) /*TD4*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(5)) /*TD5*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(6)) /*TD6*/,
                        setUIntValue(sodaSettingsAdapter!!.getIntValue(7)) /*Time_Consumption*/,
                        setUIntValue(sodaSettingsAdapter!!.getIntValue(9)) /*Min*/,
                        setUIntValue(sodaSettingsAdapter!!.getIntValue(10)))  /*Max*/

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                // Switching to TYPE_SET makes the receiver treat the next replies as
                // acknowledgements rather than parameter data.
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            // The cloud path encodes the same nine rows in the same order as the BLE path.
            val bytes: ByteArray = BLEConstant.setRequestForSodaOutParameters(setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(1)) /*TD1*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(2)) /*TD2*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(3)) /*TD3*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(4)) /*TD4*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(5)) /*TD5*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(6)) /*TD6*/,
                    setUIntValue(sodaSettingsAdapter!!.getIntValue(7)) /*Time_Consumption*/,
                    setUIntValue(sodaSettingsAdapter!!.getIntValue(9)) /*Min*/,
                    setUIntValue(sodaSettingsAdapter!!.getIntValue(10)))  /*Max*/

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 2 SET from rows 12, 13 and 14; its ACK calls setRequestForSodaCO2InParameters.
     */
    private fun setRequestForSodaWaterInParameters() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.setRequestForSodaWaterInParameters(setUIntValue(sodaSettingsAdapter!!.getIntValue(12)) /*Minimum*/,
                        setUIntValue(sodaSettingsAdapter!!.getIntValue(13)) /*Maximum*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(14)))  /*Tmax Soda*/

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.setRequestForSodaWaterInParameters(setUIntValue(sodaSettingsAdapter!!.getIntValue(12)) /*Minimum*/,
                    setUIntValue(sodaSettingsAdapter!!.getIntValue(13)) /*Maximum*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(14)))  /*Tmax Soda*/

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 3 SET. The arguments run minimum (19), maximum (20), soft (16), medium (17), intense
     * (18), which mirrors the byte order of the GET reply rather than the display order. Its ACK
     * calls setRequestForSodaCO2OnOffParameters.
     */
    private fun setRequestForSodaCO2InParameters() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.setRequestForSodaCO2InParameters(setIntValue(sodaSettingsAdapter!!.getDoubleValue(19)) /*minimum*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(20)) /*maximum*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(16)) /*nominal_soft*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(17)) /*nominal_medium*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(18))) /*nominal_intense*/

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.setRequestForSodaCO2InParameters(setIntValue(sodaSettingsAdapter!!.getDoubleValue(19)) /*minimum*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(20)) /*maximum*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(16)) /*nominal_soft*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(17)) /*nominal_medium*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(18))) /*nominal_intense*/

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 4 SET. The arguments run status (23), on nominal (22), on minimum (25), on maximum
     * (24), off nominal (26), off minimum (28), off maximum (27), matching GET payload bytes 7 to
     * 13. Its ACK calls setRequestForSodaWashPipeParameters.
     */
    private fun setRequestForSodaCO2OnOffParameters() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.setRequestForSodaCO2OnOffParameters(setBooleanValue(sodaSettingsAdapter!!.getBooleanValue(23)) /*Status*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(22)) /*Ton Nominal*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(25)) /*Ton Minimum*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(24)) /*Ton Maximum*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(26)) /*Toff Nominal*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(28)) /*Toff Minimum*/,
                        setIntValue(sodaSettingsAdapter!!.getDoubleValue(27))) /*Toff Maximum*/

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.setRequestForSodaCO2OnOffParameters(setBooleanValue(sodaSettingsAdapter!!.getBooleanValue(23)) /*Status*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(22)) /*Ton Nominal*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(25)) /*Ton Minimum*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(24)) /*Ton Maximum*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(26)) /*Toff Nominal*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(28)) /*Toff Minimum*/,
                    setIntValue(sodaSettingsAdapter!!.getDoubleValue(27))) /*Toff Maximum*/

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 5 SET from rows 30 and 31, the same rows cached as flush timers when this stage is
     * acknowledged.
     */
    private fun setRequestForSodaWashPipeParameters() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.setRequestForSodaWashPipeParameters(setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(30)) /*Tmax Filtered*/,
                        setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(31))) /*Treset Sparkling*/

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.setRequestForSodaWashPipeParameters(setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(30)) /*Tmax Filtered*/,
                    setDoubleValue(sodaSettingsAdapter!!.getDoubleValue(31))) /*Treset Sparkling*/

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Stage 6 SET from row 33, the value validate() range-checked. Its ACK ends the save and
     * disables Save again.
     */
    private fun setRequestForSodaWaterAutofillTimer() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes: ByteArray = BLEConstant.setRequestForSodaWaterAutofillTimer(setUIntValue(sodaSettingsAdapter!!.getIntValue(33)) /*Out Push Jar*/)

                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes: ByteArray = BLEConstant.setRequestForSodaWaterAutofillTimer(setUIntValue(sodaSettingsAdapter!!.getIntValue(33)) /*Out Push Jar*/)

            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_SODA_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }
}
