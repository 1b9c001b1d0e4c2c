/*
 * Shows the device's flavored-water strength and its filter and disinfection levels, and lets the
 * user change the strength. Requests go either over Bluetooth LE or to the cloud. Setup draws a
 * cached filter value, registers a local broadcast receiver and sends a GET for the flavor type.
 * The receiver tells replies apart by bytes 3 and 4, and the first two kinds it draws each send
 * another GET, forming a chain that ends with the disinfection parameters. Each request first
 * writes highMsg, lowMsg, pagename and msgCategory on the shared Unito instance, and the receiver
 * reads msgCategory back to decide whether a reply answers a GET or a SET.
 */
package com.app.unito.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment

import me.itangqi.waveloadingview.WaveLoadingView

/**
 * Every handler here looks up views through requireView, so the receiver must be registered only
 * while the fragment's view exists.
 */
class FlavoredWaterFragment : BaseFragment() {

    /**
     * Elapsed-realtime stamp of the last accepted click, which onClick uses to drop taps closer
     * than 200 ms. It changes only when a tap is accepted.
     */
    private var lastClickedTime: Long = 0

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_flavored_water
    }

    /**
     * The receiver is registered before the first request is sent, so a reply that arrives quickly
     * still finds a listener. The cached filter value is drawn before any live data comes in.
     */
    override fun initializeComponent(view: View) {
        setupActionbar()

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach the receiver. The same receiver is removed again in onDestroyView.
        val intentFilter = IntentFilter()
        intentFilter.addAction("FLAVOR_WATER_PARAMETERS")
        intentFilter.addAction("BLE_CONNECTcom.app.unito")
        intentFilter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter)

        // A stored 0 means no cached value and leaves the layout defaults as they are, because 0
        // is also what getInt returns for a missing key.
        if (Unito.getInstance().sharedPreferences.getInt("FLAVOURED_WATER_TEMP", 0) != 0) {
            val filterValue: Int = Unito.getInstance().sharedPreferences.getInt("FLAVOURED_WATER_TEMP", 0)
            // Bands: 100 or more shows "100%" with the gray image. 21 to 99 shows the value with
            // the gray image. 2 to 20 turns both headings orange and shows the half image. 1 or
            // less also hides the wave view and shows the empty image. For example, a stored 15
            // takes the third branch and shows "15%" in orange.
            if (filterValue >= 100) {
                requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = "100%"
                requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                    .setImageResource(R.drawable.flavored_water_gray)
            } else if (filterValue > 20) {
                requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text =
                    filterValue.toString() + "%"
                requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                    .setImageResource(R.drawable.flavored_water_gray)
            } else if (filterValue > 1) {
                requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvHeading)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSystemStatusBloodOrange))
                requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvSubHeading)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSystemStatusBloodOrange))
                requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = filterValue.toString() + "%"
                requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                    .setImageResource(R.drawable.flavored_water_half)
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvSubHeading)
                    .setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorSystemStatusBloodOrange
                        )
                    )
                requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvHeading)
                    .setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorSystemStatusBloodOrange
                        )
                    )
                requireView()
                    .findViewById<WaveLoadingView>(R.id.fragment_flavoured_water_waveLoadingViewFilter)
                    .setVisibility(View.INVISIBLE)
                requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = filterValue.toString() + "%"
                requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                    .setImageResource(R.drawable.flavored_water_empty)
            }
        }
        // Starts the request chain. On the internal route with no Bluetooth service, nothing is
        // sent and the screen keeps only the cached values.
        getRequestForFlavorWater()
        // All nine strength views and both shop icons report to onClick, which tells them apart by
        // view id.
        requireView().findViewById<AppCompatTextView>(R.id.tvSoft).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvMedium).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvIntense).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCenterGaugeSoft).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCenterGaugeMedium).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCenterGaugeIntense).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.gaugeSoft).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.gaugeMedium).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.gaugeIntense).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_tvFilterShop).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.fragment_flavour_tvFilterShop).setOnClickListener(this)
    }

    /**
     * Adjusts homeActivity's shared toolbar for this screen. Any exception here is printed and
     * swallowed, so initializeComponent carries on with registration and requests.
     */
    private fun setupActionbar() {
        try {
            homeActivity.imgLogoLeft.visibility = View.GONE
            homeActivity.tvAction.visibility = View.GONE
            homeActivity.llBack.visibility = View.VISIBLE
            homeActivity.imgLogoRight.visibility = View.GONE
            homeActivity.tvToolbarHeader.setText(R.string.lbl_flavored_water)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-applies this screen's toolbar state whenever the fragment is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) setupActionbar()
    }

    /**
     * Runs on the main thread for each matching local broadcast. Only FLAVOR_WATER_PARAMETERS with
     * extras is decoded. The payload is read as a GET or SET reply according to msgCategory, which
     * holds whatever the most recent request stored.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (intent.extras != null && intent.action != null
                && intent.action.equals("FLAVOR_WATER_PARAMETERS", ignoreCase = true)
            ) {
                // The payload is read from the extra named by R.string.key_value. A missing or
                // empty array is ignored.
                val originalData: ByteArray? =
                    intent.getByteArrayExtra(getString(R.string.key_value))
                if (originalData != null && originalData.isNotEmpty()) {
                    // Under TYPE_GET, three replies are recognised by their message id pair in
                    // bytes 3 and 4. Any other pair is ignored.
                    if (Unito.getInstance().msgCategory.equals(Const.TYPE_GET)) {
                        if (originalData[3] == BLEConstant.MSGID_FLAVOR_WATER_TYPE_1 && originalData[4] == BLEConstant.MSGID_FLAVOR_WATER_TYPE_2) {
                            try {
                                // Byte 8 carries the current strength in the same codes 1, 2 and 3
                                // that onClick sends. Any other value leaves the labels unchanged
                                // but still sends the next request.
                                when (Utils.convertValue(originalData[8])) {
                                    1 -> setSoftColor()
                                    2 -> setMediumColor()
                                    3 -> setIntenseColor()
                                }
                                // Continues the chain with the GET built by getRequestForFlavor,
                                // which overwrites the shared message ids and category again.
                                sendRequest()
                            } catch (ex: IndexOutOfBoundsException) {
                                ex.printStackTrace()
                            } catch (ex: NullPointerException) {
                                ex.printStackTrace()
                            }
                        } else if (originalData[3] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM1
                            && originalData[4] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM2
                        ) {
                            try {
                                // Byte 14 goes through Utils.getBinaryFromString, and each
                                // resulting character minus '0' becomes a number. If that string
                                // has fewer than seven characters, the index throws and the
                                // IndexOutOfBoundsException handler skips the rest, including the
                                // follow-up request.
                                val charArrayOfHex =
                                    Utils.getBinaryFromString(originalData[14]).toCharArray()
                                val binaryDecimalArray = charArrayOfHex.map { it - '0' }.toTypedArray()
                                // Only positions 5 and 6 are checked. Position 5 wins when both
                                // are 1, and the disinfection image stays as it was when neither
                                // is 1.
                                if (binaryDecimalArray[5] == 1) {
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_flavour_ivFilter)
                                        .setImageResource(R.drawable.flavor_disinfection_half)
                                } else if (binaryDecimalArray[6] == 1) {
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_flavour_ivFilter)
                                        .setImageResource(R.drawable.flavored_water_empty)
                                }
                                // The bands match the cached-value bands in initializeComponent
                                // but read byte 17, and they draw differently. 100 or more hides
                                // the wave view and uses flavor_disinfection_man, and the 2 to 20
                                // band hides the wave view too. For example, a converted 50 shows
                                // "50%" with the gray image.
                                if (Utils.convertValue(originalData[17]) >= 100) {
                                    requireView().findViewById<WaveLoadingView>(R.id.fragment_flavoured_water_waveLoadingViewFilter).visibility = View.INVISIBLE
                                    requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = "100%"
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                                        .setImageResource(R.drawable.flavor_disinfection_man)
                                } else if (Utils.convertValue(originalData[17]) > 20) {
                                    requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = Utils.convertValue(originalData[17]).toString() + "%"
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                                        .setImageResource(R.drawable.flavored_water_gray)
                                } else if (Utils.convertValue(originalData[17]) > 1) {
                                    requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvHeading)
                                        .setTextColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.colorSystemStatusBloodOrange
                                            )
                                        )
                                    requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvSubHeading)
                                        .setTextColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.colorSystemStatusBloodOrange
                                            )
                                        )
                                    requireView().findViewById<WaveLoadingView>(R.id.fragment_flavoured_water_waveLoadingViewFilter).visibility = View.INVISIBLE
                                    requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = Utils.convertValue(
                                            originalData[17]
                                        ).toString() + "%"
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                                        .setImageResource(R.drawable.flavored_water_half)
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvSubHeading)
                                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSystemStatusBloodOrange))
                                    requireView().findViewById<AppCompatTextView>(R.id.fragment_flavoured_water_tvHeading)
                                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSystemStatusBloodOrange))
                                    requireView().findViewById<WaveLoadingView>(R.id.fragment_flavoured_water_waveLoadingViewFilter).visibility = View.INVISIBLE
                                    requireView().findViewById<TextView>(R.id.fragment_flavoured_water_tvFilterValue).text = Utils.convertValue(
                                            originalData[17]
                                        ).toString() + "%"
                                    requireView().findViewById<AppCompatImageView>(R.id.fragment_flavoured_water_ivFilter)
                                        .setImageResource(R.drawable.flavored_water_empty)
                                }
                                // Sent only after the status reply has been drawn. An exception
                                // above skips this call and ends the chain.
                                getRequestForFlavorParametersDisinfection()
                            } catch (ex: IndexOutOfBoundsException) {
                                ex.printStackTrace()
                            } catch (ex: NullPointerException) {
                                ex.printStackTrace()
                            }
                        } else if (originalData[3] == BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_1
                            && originalData[4] == BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_2
                        ) {
                            try {
                                // The day count comes from byte 12. The liter count adds converted
                                // byte 10 to converted byte 11 times 256, so byte 11 is the
                                // higher-order part. Converted values 16 and 39 give 16 + 39 * 256
                                // = 10000 before the outer convertValueDouble call.
                                val daysLeft =
                                    Utils.decimalToInt(originalData[12])
                                val literLeft = Utils.convertValueDouble(
                                    Utils.convertValueDouble(originalData[10]) + (Utils.convertValueDouble(
                                        originalData[11]
                                    ) * 256)
                                )
                                // Builds three lines: the days with their label, the "or" label,
                                // and the liter count divided by 1000 followed by the liters
                                // label.
                                requireView().findViewById<AppCompatTextView>(R.id.fragment_flavour_tvDaysCount).text = ("$daysLeft ${getString(R.string.lbl_days)}" + "\n"
                                            + "${getString(R.string.lbl_or)}"
                                            + "\n" + (literLeft / 1000).toString()
                                            + " " + getString(R.string.lbl_liters))
                            } catch (e: Exception) {
                                // Any exception while decoding or drawing is printed, and the
                                // previous text stays on screen.
                                e.printStackTrace()
                            }
                        }
                    } else if (Unito.getInstance().msgCategory.equals(Const.TYPE_SET)
                        && originalData[3] == BLEConstant.MSGID_FLAVOR_WATER_TYPE_1 && originalData[4] == BLEConstant.MSGID_FLAVOR_WATER_TYPE_2
                    ) {
                        try {
                            if (originalData[7] == BLEConstant.ACK) {
                                Log.d("AppLog", "Update the type")
                            } else if (originalData[7] == BLEConstant.NACk) {
                                Log.d("AppLog", "Not update the type")
                            }
                        } catch (ex: IndexOutOfBoundsException) {
                            ex.printStackTrace()
                        } catch (ex: NullPointerException) {
                            ex.printStackTrace()
                        }
                    }
                }
            } else if (intent.action!!.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {
            } else if (intent.action.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)) {
            }
        }
    }

    /**
     * Sends the follow-up GET from getRequestForFlavor. SOURCE_ADDRESS picks the route:
     * APP_INTERNAL, which is also the default when unset, sends over Bluetooth LE when the service
     * exists and sends nothing otherwise. Any other value sends to the cloud with no service
     * check.
     */
    private fun sendRequest() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val request: ByteArray = BLEConstant.getRequestForFlavor()
                // The message ids from bytes 3 and 4, the page and the category are stored before
                // the write, so they already describe this request when its reply comes in. The
                // receiver needs msgCategory to be TYPE_GET to draw the reply.
                Unito.getInstance().highMsg = request[3]
                Unito.getInstance().lowMsg = request[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService?.writeRequesttoBLE(request)
            }
        } else {
            val request: ByteArray = BLEConstant.getRequestForFlavor()
            Unito.getInstance().highMsg = request[3]
            Unito.getInstance().lowMsg = request[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(request)
        }
    }

    /**
     * Uses the same routing and shared-state writes as sendRequest, for the disinfection-parameter
     * GET that the status reply triggers.
     */
    private fun getRequestForFlavorParametersDisinfection() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val request: ByteArray =
                    BLEConstant.getRequestForFlavorParametersDisinfection()
                Unito.getInstance().highMsg = request[3]
                Unito.getInstance().lowMsg = request[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(request)
            }
        } else {
            val request: ByteArray =
                BLEConstant.getRequestForFlavorParametersDisinfection()
            Unito.getInstance().highMsg = request[3]
            Unito.getInstance().lowMsg = request[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(request)
        }
    }

    /**
     * Uses the same routing and shared-state writes as sendRequest, for the first GET of the
     * chain, which asks for the current flavor type.
     */
    private fun getRequestForFlavorWater() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val request: ByteArray = BLEConstant.getRequestForFlavorWater()
                Unito.getInstance().highMsg = request[3]
                Unito.getInstance().lowMsg = request[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(request)
            }
        } else {
            val request: ByteArray = BLEConstant.getRequestForFlavorWater()
            Unito.getInstance().highMsg = request[3]
            Unito.getInstance().lowMsg = request[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(request)
        }
    }

    /**
     * Sends a SET carrying the strength code: 1 soft, 2 medium or 3 intense. msgCategory becomes
     * TYPE_SET, so until a later request resets it, only a flavor-type reply is handled, through
     * the SET branch.
     */
    private fun setRequestForFlavorWater(flavor: Int) {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val request = BLEConstant.setRequestForFlavorWater(flavor)
                Unito.getInstance().highMsg = request[3]
                Unito.getInstance().lowMsg = request[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(request)
            }
        } else {
            val request = BLEConstant.setRequestForFlavorWater(flavor)
            Unito.getInstance().highMsg = request[3]
            Unito.getInstance().lowMsg = request[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FLAVORED_WATER
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(request)
        }
    }

    /**
     * Removes the receiver registered in initializeComponent, so no broadcast reaches handlers
     * that call requireView once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(broadcastReceiver)
    }

    /**
     * super.onClick runs before the debounce check, so the base class sees every tap. The 200 ms
     * window counts from the last accepted tap: taps at 1000 and 1150 ms keep only the first,
     * while a third at 1250 ms is accepted.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        if (SystemClock.elapsedRealtime() - lastClickedTime < 200) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        when (v.id) {
            // Each shop icon opens the shop with its own product type: the disinfection icon uses
            // TYPE_FLAVORED_DIS_INFECTION and the filter icon uses TYPE_FLAVORED.
            R.id.fragment_flavour_tvFilterShop -> Utils.openUnitoShopApp(
                homeActivity,
                Const.TYPE_FLAVORED_DIS_INFECTION
            )
            R.id.fragment_flavoured_water_tvFilterShop -> Utils.openUnitoShopApp(
                homeActivity,
                Const.TYPE_FLAVORED
            )
            // The label is recolored before the SET is sent. It is not reverted if the device
            // answers NACk or if no request goes out.
            R.id.tvSoft, R.id.gaugeSoft, R.id.ivCenterGaugeSoft -> {
                setSoftColor()
                setRequestForFlavorWater(0x01)
            }
            R.id.tvMedium, R.id.gaugeMedium, R.id.ivCenterGaugeMedium -> {
                setMediumColor()
                setRequestForFlavorWater(0x02)
            }
            R.id.tvIntense, R.id.gaugeIntense, R.id.ivCenterGaugeIntense -> {
                setIntenseColor()
                setRequestForFlavorWater(0x03)
            }
        }
    }

    /**
     * Leaves exactly one strength label white and the other two off-white. The three setters
     * differ only in which label gets colorWhite, and both taps and the byte-8 value of a GET
     * reply use them.
     */
    private fun setSoftColor() {
        requireView().findViewById<AppCompatTextView>(R.id.tvSoft).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        requireView().findViewById<AppCompatTextView>(R.id.tvMedium).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
        requireView().findViewById<AppCompatTextView>(R.id.tvIntense).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
    }

    private fun setMediumColor() {
        requireView().findViewById<AppCompatTextView>(R.id.tvSoft).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
        requireView().findViewById<AppCompatTextView>(R.id.tvMedium).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        requireView().findViewById<AppCompatTextView>(R.id.tvIntense).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
    }

    private fun setIntenseColor() {
        requireView().findViewById<AppCompatTextView>(R.id.tvSoft).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
        requireView().findViewById<AppCompatTextView>(R.id.tvMedium).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOffWhite))
        requireView().findViewById<AppCompatTextView>(R.id.tvIntense).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
    }
}
