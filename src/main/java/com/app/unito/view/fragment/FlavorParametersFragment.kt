/*
 * Shows and edits a device's flavor parameters. It reads them in three request and reply rounds
 * and writes them back in three more. initializeComponent registers a local broadcast receiver,
 * then setAdapter binds a list to a RecyclerView and sends the first GET. Each GET reply is
 * appended to parameterList and sends the next GET, and the last reply refreshes the adapter.
 * clickOnSaveButton starts the SET chain, where each acknowledged reply sends the next SET built
 * from the adapter's values. Each request records its message id bytes, page name and GET or SET
 * category on the shared Unito instance, and the receiver branches on that category, so requests
 * go out one at a time. The stored source address decides whether requests go over Bluetooth LE or
 * to the cloud.
 */
package com.app.unito.view.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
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
import com.app.unito.utils.Utils
import com.app.unito.view.adapter.FlavourParameterAdapter
import com.app.unito.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_flavor_parameters.view.*

import java.util.ArrayList

class FlavorParametersFragment : BaseFragment() {

    private var rvFlavourParameters: RecyclerView? = null
    private var progressDialog: KProgressHUD? = null
    private var flavourParameterAdapter: FlavourParameterAdapter? = null
    /**
     * Filled only by appending, in reply order. Positions 0 to 4 come from the main packet, 5 and
     * 6 from the cleaning packet, and 7 to 11 from the disinfection packet. The SET methods read
     * the same positions back from the adapter, so the order of the add calls below is part of the
     * layout.
     */
    private var parameterList: ArrayList<FlavourParameter>? = null

    /**
     * Handles FLAVOR_PARAMETERS broadcasts, which carry the raw reply bytes under the key_value
     * string. The connect and disconnect actions are received but do nothing here.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null && intent.action != null && intent.action.equals(
                    "FLAVOR_PARAMETERS",
                    ignoreCase = true
                )
            ) {
                // A null or empty payload is ignored, so no list entry is added and no next
                // request is sent.
                val byteValue: ByteArray? = intent.getByteArrayExtra(getString(R.string.key_value))
                if (byteValue != null) {
                    if (byteValue.isNotEmpty()) {
                        // Packet type GET or SET
                        if (Unito.getInstance().msgCategory.equals(Const.TYPE_GET)) {
                            // Fields are read at fixed offsets. A reply too short for them throws
                            // an index exception, which is caught and logged. Entries added before
                            // the bad offset stay in the list, and the next request in the chain
                            // is not sent.
                            try {
                                // Bytes 3 and 4 hold the message id pair and are compared with the
                                // pair for each of the three packets. A reply matching none of
                                // them is ignored.
                                if (byteValue[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_1 && byteValue[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_2) {
                                    // These values arrive in tenths: a byte of 25 times 0.1 gives
                                    // 2.5, passed through Utils.convertValueDouble. Bytes 9, 8 and
                                    // 7 fill positions 0, 1 and 2 in that order.
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.flavor_injection_intense_cc),
                                            value = Utils.convertValueDouble(byteValue[9] * 0.1)
                                        )
                                    )
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.flavor_injection_medium_cc),
                                            value = Utils.convertValueDouble(byteValue[8] * 0.1)
                                        )
                                    )
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.flavor_injection_soft_cc),
                                            value = Utils.convertValueDouble(byteValue[7] * 0.1)
                                        )
                                    )
                                    // Bytes 10 and 11, also in tenths, fill positions 3 and 4.
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.quantity_water_per_injection_sec),
                                            value = Utils.convertValueDouble(byteValue[10] * 0.1)
                                        )
                                    )
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.quantity_soda_per_injection_sec),
                                            value = Utils.convertValueDouble(byteValue[11] * 0.1)
                                        )
                                    )
                                    // The cleaning GET is sent only after the main packet is
                                    // parsed, and the chain resumes on the next broadcast.
                                    getRequestForFlavorParametersCleaning()
                                } else if (byteValue[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_CLEANING_1 && byteValue[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_CLEANING_2) {
                                    // Cleaning duration in tenths goes to position 5, and byte 8
                                    // goes to position 6 as a whole number, so a byte of 12
                                    // becomes 12.0.
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.cleaning_duration_sec),
                                            value = Utils.convertValueDouble(byteValue[7] * 0.1)
                                        )
                                    )
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.cleaning_every_hours),
                                            value = Utils.convertValueDouble(byteValue[8].toDouble())
                                        )
                                    )

                                    // The disinfection GET is the third and last read round.
                                    getRequestForFlavorParametersDisinfection()
                                } else if (byteValue[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_1 && byteValue[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_2) {
                                    // Cycles (whole number) fill position 7, and the forward and
                                    // backward times (tenths) fill positions 8 and 9.
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.disinfection_cycles),
                                            value = Utils.convertValueDouble(byteValue[7].toDouble())
                                        )
                                    )
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.disinfection_forward_sec),
                                            value = Utils.convertValueDouble(byteValue[8] * 0.1)
                                        )
                                    )
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.disinfection_backward_sec),
                                            value = Utils.convertValueDouble(byteValue[9] * 0.1)
                                        )
                                    )

                                    // Byte 10 is the low byte and byte 11 the high byte. For
                                    // example, 10 + 2 * 256 gives 522.
                                    val totalThreshold = Utils.convertValueDouble(
                                        Utils.convertValueDouble(byteValue[10].toDouble()) + Utils.convertValueDouble(byteValue[11].toDouble()) * 256
                                    )
                                    // The two-byte threshold fills position 10, and byte 12, a
                                    // whole number, fills position 11 just below.
                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.disinfection_threshold_cc),
                                            value = Utils.convertValueDouble(totalThreshold)
                                        )
                                    )

                                    parameterList?.add(
                                        FlavourParameter(
                                            type = getString(R.string.disinfection_threshold_days),
                                            value = Utils.convertValueDouble(byteValue[12].toDouble())
                                        )
                                    )
                                    // Once the last read round is in, the progress dialog is
                                    // hidden and Save is greyed out and disabled, since nothing
                                    // has been edited yet.
                                    Utils.dismissFancyProgressDialog(progressDialog)
                                    homeActivity.tvSave.setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(), R.color.colorOffWhite
                                        )
                                    )
                                    homeActivity.tvSave.isEnabled = false
                                    // The adapter is notified only here, so the rows appear once
                                    // all three rounds have arrived.
                                    flavourParameterAdapter?.notifyDataSetChanged();
                                }
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        } else if (Unito.getInstance().msgCategory.equals(Const.TYPE_SET)) {
                            // In the SET branch only byte 7 matters: ACK or NACk is acted on, and
                            // any other value is ignored.
                            if (byteValue[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_1 && byteValue[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_2) {
                                // An ACK for the main packet sends the cleaning SET. A NACk shows
                                // the failure alert and the chain stops there.
                                if (byteValue[7] == BLEConstant.ACK) {
                                    setRequestForFlavorParametersCleaning()
                                } else if (byteValue[7] == BLEConstant.NACk) {
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_flavor_parameters_failed),
                                        activity
                                    )
                                }
                            } else if (byteValue[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_CLEANING_1 && byteValue[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_CLEANING_2) {
                                // An ACK for cleaning sends the disinfection SET, the last write.
                                if (byteValue[7] == BLEConstant.ACK) {
                                    setRequestForFlavorParametersDisinfection()
                                } else if (byteValue[7] == BLEConstant.NACk) {
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_flavor_parameters_failed),
                                        activity
                                    )
                                }
                            } else if (byteValue[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_1 && byteValue[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_2) {
                                // The final ACK ends the save: the progress dialog is hidden and
                                // Save is disabled again until the next edit.
                                if (byteValue[7] == BLEConstant.ACK) {
                                    Utils.dismissFancyProgressDialog(progressDialog)
                                    homeActivity.tvSave.setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(), R.color.colorOffWhite
                                        )
                                    )
                                    homeActivity.tvSave.isEnabled = false
                                } else if (byteValue[7] == BLEConstant.NACk) {
                                    Utils.displayDialogWithoutTitle(
                                        getString(R.string.alert_flavor_parameters_failed),
                                        activity
                                    )
                                }
                            }
                        }
                    }
                }
            } else if (intent.action!!.equals(
                    "BLE_CONNECTcom.app.unito",
                    ignoreCase = true
                )
            ) {
                // Connection changes need no handling on this screen
            } else if (intent.action.equals(
                    "DISCONNECT_BROADCASTcom.app.unito",
                    ignoreCase = true
                )
            ) {
                // Connection changes need no handling on this screen
            }
        }
    }

    /**
     * One row of the screen: type is the label text and value the number shown. value is a var, so
     * it can be replaced after creation.
     */
    data class FlavourParameter(val type: String? = null, var value: Double? = null)

    override fun defineLayoutResources() = R.layout.fragment_flavor_parameters

    /**
     * The receiver is registered before setAdapter sends the first GET, so the reply cannot arrive
     * before registration. It is unregistered in onDestroyView.
     */
    override fun initializeComponent(view: View) {
        val filter = IntentFilter()
        filter.addAction("FLAVOR_PARAMETERS")
        filter.addAction("BLE_CONNECTcom.app.unito")
        filter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(broadcastReceiver, filter)
        rvFlavourParameters = view.rvFlavourParameters
        setupActionbar()
        setAdapter()
    }

    /**
     * Each call creates a new list and hands that same instance to the adapter. Appends made in
     * the receiver are what the adapter shows once it is notified.
     */
    private fun setAdapter() {
        parameterList = ArrayList()
        val onTextChangeListener = object : FlavourParameterAdapter.OnTextChangeListener {
            // nChange false turns Save white and enables it. nChange true turns it off-white and
            // disables it.
            override fun onTextChange(nChange: Boolean) {
                if (!nChange) {
                    homeActivity.tvSave.setTextColor(
                        ContextCompat.getColor(
                            requireContext(), R.color.colorWhite
                        )
                    )
                    homeActivity.tvSave.isEnabled = true
                } else {
                    homeActivity.tvSave.setTextColor(
                        ContextCompat.getColor(
                            requireContext(), R.color.colorOffWhite
                        )
                    )
                    homeActivity.tvSave.isEnabled = false
                }
            }
        }

        // parameterList was assigned at the top of this method, so it is non-null here.
        flavourParameterAdapter = FlavourParameterAdapter(parameterList!!, onTextChangeListener)
        rvFlavourParameters?.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = flavourParameterAdapter
        }

        // The first GET goes out only after the adapter exists, because the receiver appends to
        // its list and notifies it.
        getRequestForFlavorParameters()
    }

    /**
     * Hides both logos and the action text, shows the back control and Save, and sets the header
     * to the flavor parameters label.
     */
    private fun setupActionbar() {
        homeActivity.imgLogoLeft.visibility = View.GONE
        homeActivity.tvAction.visibility = View.GONE
        homeActivity.llBack.visibility = View.VISIBLE
        homeActivity.imgLogoRight.visibility = View.GONE
        homeActivity.tvSave.visibility = View.VISIBLE
        homeActivity.tvToolbarHeader.setText(R.string.lbl_flavor_parameters)
    }

    /**
     * SOURCE_ADDRESS is read from shared preferences and defaults to APP_INTERNAL when absent. The
     * internal path writes over BLE only when the service exists; otherwise nothing is sent and
     * the read chain never starts. Any other value routes the request through sendMessageToCloud.
     */
    private fun getRequestForFlavorParameters() {
        // Condition if source address is diff than Internal or external
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {

                val responseByte: ByteArray =
                    BLEConstant.getRequestForFlavorParameters()
                // Bytes 3 and 4 of the request are stored as highMsg and lowMsg, the same offsets
                // the receiver checks in replies. msgCategory TYPE_GET sends the reply into the
                // parsing branch. All of these are set before the write.
                Unito.getInstance().highMsg = responseByte[3]
                Unito.getInstance().lowMsg = responseByte[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(responseByte)

            }
        } else {
            val responseByte: ByteArray =
                BLEConstant.getRequestForFlavorParameters()
            Unito.getInstance().highMsg = responseByte[3]
            Unito.getInstance().lowMsg = responseByte[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(responseByte)
        }
    }

    /**
     * Same routing as the first GET. It is called only from the receiver after the main packet has
     * been parsed.
     */
    private fun getRequestForFlavorParametersCleaning() {
        // Condition if source address is diff than Internal or external
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {

                val responseByte: ByteArray =
                    BLEConstant.getRequestForFlavorParametersCleaning()
                Unito.getInstance().highMsg = responseByte[3]
                Unito.getInstance().lowMsg = responseByte[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(responseByte)
            }
        } else {
            val responseByte: ByteArray =
                BLEConstant.getRequestForFlavorParametersCleaning()
            Unito.getInstance().highMsg = responseByte[3]
            Unito.getInstance().lowMsg = responseByte[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(responseByte)
        }
    }

    /**
     * Same routing again. It is called only after the cleaning reply has been parsed, and its
     * reply finishes loading.
     */
    private fun getRequestForFlavorParametersDisinfection() {
        // Condition if source address is diff than Internal or external
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {

                val responseByte: ByteArray =
                    BLEConstant.getRequestForFlavorParametersDisinfection()
                Unito.getInstance().highMsg = responseByte[3]
                Unito.getInstance().lowMsg = responseByte[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(responseByte)
            }
        } else {
            val responseByte: ByteArray =
                BLEConstant.getRequestForFlavorParametersDisinfection()
            Unito.getInstance().highMsg = responseByte[3]
            Unito.getInstance().lowMsg = responseByte[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(responseByte)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in initializeComponent. Any exception is caught and logged
        // so the view teardown still completes.
        try {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the first of the three SETs is sent here; the other two follow ACK replies in the
     * receiver.
     */
    fun clickOnSaveButton() {
        progressDialog?.show()
        setRequestForFlavorParameters()
    }

    /**
     * A non-cancelable confirmation. Yes disables Save and goes back; No only closes the dialog.
     * context is cast to Activity, and nothing is shown while that activity is finishing.
     */
    fun openAlertDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.app_name))
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.alert_exit_screen))
        builder.setPositiveButton(getString(R.string.lbl_yes)) { _: DialogInterface?, _: Int ->
            homeActivity.tvSave.setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.colorOffWhite
                )
            )
            homeActivity.tvSave.isEnabled = false
            requireActivity().onBackPressed()
        }

        builder.setNeutralButton(
            getString(R.string.lbl_no)
        ) { di: DialogInterface, _: Int -> di.dismiss() }

        val alertDialog: AlertDialog = builder.create()
        if (!(context as Activity).isFinishing) {
            if (!alertDialog.isShowing) {
                builder.show()
            }
        }
    }

    /**
     * Positions 0 to 4 are sent in tenths through getValue, in the same order they were parsed.
     * msgCategory TYPE_SET routes the ACK reply to the write branch.
     */
    private fun setRequestForFlavorParameters() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {

                val responseByte: ByteArray =
                    BLEConstant.setRequestForFlavorParameters(
                        getValue(0),
                        getValue(1),
                        getValue(2),
                        getValue(3),
                        getValue(4)
                    )
                Unito.getInstance().highMsg = responseByte[3]
                Unito.getInstance().lowMsg = responseByte[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(responseByte)
            }
        } else {
            val responseByte: ByteArray =
                BLEConstant.setRequestForFlavorParameters(
                    getValue(0),
                    getValue(1),
                    getValue(2),
                    getValue(3),
                    getValue(4)
                )
            Unito.getInstance().highMsg = responseByte[3]
            Unito.getInstance().lowMsg = responseByte[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(responseByte)
        }
    }

    private fun setRequestForFlavorParametersCleaning() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {

                // Position 5 is scaled to tenths. Position 6 is truncated to an Int, with 0 when
                // it is missing, matching its whole-number parse: 12.0 is sent as 12.
                val responseByte: ByteArray =
                    BLEConstant.setRequestForFlavorParametersCleaning(
                        getValue(5),
                        flavourParameterAdapter?.updateList?.get(6)?.value?.toInt() ?: 0
                    )
                Unito.getInstance().highMsg = responseByte[3]
                Unito.getInstance().lowMsg = responseByte[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(responseByte)
            }
        } else {
            val responseByte: ByteArray =
                BLEConstant.setRequestForFlavorParametersCleaning(
                    getValue(5),
                    flavourParameterAdapter?.updateList?.get(6)?.value?.toInt() ?: 0
                )
            Unito.getInstance().highMsg = responseByte[3]
            Unito.getInstance().lowMsg = responseByte[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(responseByte)
        }
    }

    private fun setRequestForFlavorParametersDisinfection() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {

                // Cycles and days are sent as whole numbers through getValueNon, and the forward
                // and backward times in tenths. The threshold is split into low and high bytes,
                // the reverse of the parse: 522 gives 522 % 256 = 10 and 522 / 256 = 2.
                val responseByte: ByteArray =
                    BLEConstant.setRequestForFlavorParametersDisinfection(
                        getValueNon(7),
                        getValue(8),
                        getValue(9),
                        getValueNon(10) % 256,
                        getValueNon(10) / 256,
                        getValueNon(11),
                    )
                Unito.getInstance().highMsg = responseByte[3]
                Unito.getInstance().lowMsg = responseByte[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(responseByte)
            }
        } else {
            val responseByte: ByteArray = BLEConstant.setRequestForFlavorParametersDisinfection(
                getValueNon(7),
                getValue(8),
                getValue(9),
                getValueNon(10) % 256,
                getValueNon(10) / 256,
                getValueNon(11),
            )
            Unito.getInstance().highMsg = responseByte[3]
            Unito.getInstance().lowMsg = responseByte[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVOR_PARAMETERS
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(responseByte)

        }
    }

    /**
     * Turns a value held in tenths back into the integer sent on the wire: 2.5 times 10 gives
     * 25.0, then 25. toInt truncates toward zero, so 2.57 gives 25. The value at the position must
     * be non-null, or the !! throws NullPointerException.
     */
    private fun getValue(position: Int): Int {
        return (flavourParameterAdapter?.updateList?.get(position)?.value!! * 10).toInt()
    }

    /**
     * For whole-number fields: the value is truncated to an Int, and a missing value becomes 0
     * instead of throwing.
     */
    private fun getValueNon(position: Int): Int {
        return if (flavourParameterAdapter?.updateList?.get(position)?.value != null)
            (flavourParameterAdapter?.updateList?.get(position)?.value)!!.toInt()
        else
            0
    }
}
