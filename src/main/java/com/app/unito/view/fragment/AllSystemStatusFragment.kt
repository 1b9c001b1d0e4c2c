/*
 * Shows the water system's consumable levels (filter, disinfection, CO2 and flavoured water) as
 * wave bottles and labels, filled from replies that arrive as "CONSUMABLE" local broadcasts. On
 * setup the fragment registers its receiver and then either asks the hub for its communication
 * status or goes straight to the consumable request, sending each request over BLE or to the cloud
 * depending on the stored SOURCE_ADDRESS. Every send first writes highMsg, lowMsg, the page name
 * and msgCategory on the shared Unito instance, and the receiver only acts while msgCategory is
 * TYPE_GET. Replies are told apart by bytes 3 and 4, and several replies trigger the next request,
 * so the screen builds up in a chain: communication status, consumables, then the flavour
 * requests.
 */
package com.app.unito.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.ApsHubStatusService
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.common.PREF
import com.app.unito.model.ConsumableNewModel
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import me.itangqi.waveloadingview.WaveLoadingView

import org.json.JSONException
import org.json.JSONObject

/**
 * setOnClickListener(this) works because BaseFragment is a View.OnClickListener; onClick below
 * overrides its handler and still calls super first.
 */
class AllSystemStatusFragment : BaseFragment() {
    //region Member Variables
    private lateinit var waveLoadingViewFilter: WaveLoadingView
    private lateinit var waveLoadingViewDisinfection: WaveLoadingView
    private lateinit var waveLoadingViewCo2: WaveLoadingView
    private lateinit var tvFilterValue: AppCompatTextView
    private lateinit var tvStatusValue: AppCompatTextView
    private lateinit var tvDisinfectionStatusValue: AppCompatTextView
    private lateinit var tvDisinfectionStatusValueDays: AppCompatTextView
    private lateinit var tvDisinfectionStatusHeader: AppCompatTextView
    private lateinit var tvStatus: AppCompatTextView
    private lateinit var tvFilterName: AppCompatTextView
    private lateinit var tvCo2Shop: AppCompatImageView
    private lateinit var tvFilterShop: AppCompatImageView
    private lateinit var tvDisinfectionShop: AppCompatImageView
    private lateinit var imageViewPurchase: AppCompatImageView
    private lateinit var imageViewPurchaseTwo: AppCompatImageView
    /**
     * Starts true, so the consumable path stays open until a communication reply says otherwise.
     * Only the Connected, NotConnected, Trying and DoesNotExist values of HubWaterSystem change
     * it, and it is read right after each such reply to choose between requesting consumables and
     * showing the not-connected dialog.
     */
    private var isHubConnectedToWaterSystem = true
    /**
     * Holds SystemClock.elapsedRealtime of the last accepted click. elapsedRealtime is monotonic,
     * so changing the wall clock cannot break the 200 ms gap check in onClick.
     */
    private var lastClickedTime: Long = 0 // to remove multiple clicks
    //endregion

    //region Interface Overriding
    override fun defineLayoutResources(): Int {
        return R.layout.fragment_system_status_all
    }

    override fun initializeComponent(view: View) {
        // The receiver is registered before any request goes out, so even a fast reply to the
        // request started at the end of this method is caught. It stays registered until
        // onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            broadcastReceiver, IntentFilter(
                "CONSUMABLE"
            )
        )
        setupActionBar()

        // Visibility is set in a fixed order: first the old-hardware group and the CO2 group,
        // then, after the request is started, a LAVA connection hides both again. For LAVA the
        // later check therefore wins, whatever the earlier ones chose.
        if (PREF.isOldHWDeviceConnected()) {
            requireView().findViewById<Group>(R.id.fragment_system_status_all_groupOldHW).visibility =
                View.GONE
        } else {
            requireView().findViewById<Group>(R.id.fragment_system_status_all_groupOldHW).visibility =
                View.VISIBLE
        }
        if (BLEConstant.connectionType == BLEConstant.CONNECTION_TYPE_ELEMENTS) {
            requireView().findViewById<Group>(R.id.fragment_system_status_all_co2).visibility =
                View.GONE
        } else {
            requireView().findViewById<Group>(R.id.fragment_system_status_all_co2).visibility =
                View.VISIBLE
        }
        // The views are bound before checkHubIsConnectedToWaterSystemForSetData starts any
        // request, so these lateinit fields are set before a reply can reach the receiver that
        // writes to them.
        waveLoadingViewFilter = view.findViewById(R.id.fragment_system_status_all_waveLoadingViewFilter)
        waveLoadingViewDisinfection = view.findViewById(R.id.fragment_system_status_all_waveLoadingViewDisinfection)
        waveLoadingViewCo2 = view.findViewById(R.id.fragment_system_status_all_waveLoadingViewCo2)
        tvFilterValue = view.findViewById(R.id.fragment_system_status_all_tvFilterValue)
        tvStatusValue = view.findViewById(R.id.fragment_system_status_all_tvFilterStatusValue)
        tvDisinfectionStatusValue = view.findViewById(R.id.fragment_system_status_all_tvDisinfectionStatusValue)
        tvDisinfectionStatusValueDays = view.findViewById(R.id.fragment_system_status_all_tvDisinfectionStatusValueDays)
        tvDisinfectionStatusHeader = view.findViewById(R.id.fragment_system_status_all_tvDisinfectionStatus)
        tvStatus = view.findViewById(R.id.fragment_system_status_all_tvFilterStatus)
        tvFilterName = view.findViewById(R.id.fragment_system_status_all_tvFilterName)
        tvCo2Shop = view.findViewById(R.id.fragment_system_status_all_tvCo2Shop)
        tvFilterShop = view.findViewById(R.id.fragment_system_status_all_tvFilterShop)
        tvDisinfectionShop = view.findViewById(R.id.fragment_system_status_all_tvDisinfectionShop)
        imageViewPurchase = view.findViewById(R.id.imageViewPurchase)
        imageViewPurchaseTwo = view.findViewById(R.id.imageViewPurchaseTwo)

        // All three bottles start at level 0 and progress 0, so they show empty until a reply
        // fills them.
        waveLoadingViewDisinfection.waterLevelRatio = 0f
        waveLoadingViewFilter.waterLevelRatio = 0f
        waveLoadingViewCo2.waterLevelRatio = 0f
        waveLoadingViewDisinfection.progressValue = 0
        waveLoadingViewFilter.progressValue = 0
        waveLoadingViewCo2.progressValue = 0
        // All five listeners route to onClick below, which picks the shop category by view id.
        tvCo2Shop.setOnClickListener(this)
        tvFilterShop.setOnClickListener(this)
        tvDisinfectionShop.setOnClickListener(this)
        imageViewPurchase.setOnClickListener(this)
        imageViewPurchaseTwo.setOnClickListener(this)
        // Starts the request chain and returns at once; the replies come back later through
        // broadcastReceiver.
        checkHubIsConnectedToWaterSystemForSetData()

        if (BLEConstant.connectionType == BLEConstant.CONNECTION_TYPE_LAVA) {
            requireView().findViewById<Group>(R.id.fragment_system_status_all_co2).visibility =
                View.GONE
            requireView().findViewById<Group>(R.id.fragment_system_status_all_groupOldHW).visibility =
                View.GONE
        }
        // The flavoured-water rows show only when IS_FLAVOURED_SUPPORT is stored as true; a
        // missing key reads as false and hides them.
        if (Unito.getInstance().sharedPreferences.getBoolean(
                "IS_FLAVOURED_SUPPORT", false
            )
        ) {
            requireView().findViewById<Group>(R.id.groupFlavourWater).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<Group>(R.id.groupFlavourWater).visibility =
                View.GONE
        }


    }

    override fun onClick(v: View) {
        super.onClick(v)
        // super.onClick runs for every click because it is called before this check. A click under
        // 200 ms after the last accepted one is dropped and does not move lastClickedTime. For
        // example, a second tap at 150 ms is ignored and a third tap at 250 ms after the first
        // goes through.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 200) {
            // New click is too soon to register
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Each id maps to one Const shop category passed to Utils.openUnitoShopApp with
        // homeActivity; any other id does nothing here.
        when (v.id) {
            R.id.fragment_system_status_all_tvFilterShop -> {
                Utils.openUnitoShopApp(homeActivity, Const.TYPE_FILTER)
            }
            R.id.fragment_system_status_all_tvCo2Shop -> {
                Utils.openUnitoShopApp(homeActivity, Const.TYPE_CO2)
            }
            R.id.fragment_system_status_all_tvDisinfectionShop -> {
                Utils.openUnitoShopApp(homeActivity, Const.TYPE_DIS_INFECTION)
            }
            R.id.imageViewPurchase -> {
                Utils.openUnitoShopApp(homeActivity, Const.TYPE_FLAVORED)
            }
            R.id.imageViewPurchaseTwo -> {
                Utils.openUnitoShopApp(homeActivity, Const.TYPE_FLAVORED_DIS_INFECTION)
            }
        }
    }
    //endregion

    //region Broadcast Receiver
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Dispatches one reply frame. Only intents that carry extras are parsed. The action is
        // forced non-null with !!, and broadcasts that come through the "CONSUMABLE" filter
        // registered in initializeComponent always carry that action.
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && intent.extras != null) {
                val action = intent.action
                if (action!!.equals(
                        "CONSUMABLE",
                        ignoreCase = true
                    )
                ) {
                    // The payload is the byte array stored under the key read from
                    // R.string.key_value; a missing or empty array ends handling.
                    val byteArray = intent.getByteArrayExtra(getString(R.string.key_value))
                    if (byteArray != null && byteArray.isNotEmpty()) {
                        // Replies are parsed only while the shared msgCategory equals TYPE_GET,
                        // ignoring case; each request in this fragment sets it to TYPE_GET before
                        // sending.
                        if (Unito.getInstance().msgCategory.equals(Const.TYPE_GET, ignoreCase = true)
                        ) {
                            // Bytes 3 and 4 hold the message id pair, the same two positions that
                            // each request copies into highMsg and lowMsg. Each else-if branch
                            // below handles one id pair, and a pair that matches none is ignored.
                            if (byteArray[3].compareTo(BLEConstant.MSGID_CONSUMABLE_1_NEW) == 0 &&
                                byteArray[4].compareTo(BLEConstant.MSGID_CONSUMABLE_2_NEW) == 0
                            ) {
                                // The whole frame becomes a list of hex strings, one per byte. The
                                // payload is the slice that starts at index 7 and runs to 7 plus
                                // the length held in byte 6.
                                val dataList = Utils.bytesToHexString(byteArray)
                                val arrayData = Utils.copyOfRange(
                                    dataList,
                                    7,
                                    7 + byteArray[6]
                                )
                                if (BLEConstant.connectionType == BLEConstant.CONNECTION_TYPE_LAVA) {
                                    // For LAVA the fields are decoded here only with flavoured
                                    // support on and more than seven payload entries.
                                    // fillBottleWithValue shows the life value without the 100%
                                    // cap, and only the filter bottle and name are set. The
                                    // general block below then also runs for the same frame.
                                    if(Unito.getInstance().sharedPreferences.getBoolean("IS_FLAVOURED_SUPPORT",false) && arrayData.size > 7){
                                        val consumablesIdValue =
                                            Integer.parseInt(arrayData[0], 16)
                                        val consumablesLifeValue =
                                            Integer.parseInt(arrayData[1], 16)
                                        // Bytes 2 and 3 form a 16-bit word with the low byte
                                        // first, so the hex strings are joined high then low. For
                                        // example, "0A" at index 2 and "00" at index 3 give "000A"
                                        // for signedWord2Dec.
                                        val consumablesLastServiceDateValue =
                                            Utils.signedWord2Dec(arrayData[3] + arrayData[2])
                                        val Co2LastServiceValue =
                                            Utils.signedWord2Dec(arrayData[5] + arrayData[4])
                                        val disinfectionLevelValue =
                                            Integer.parseInt(arrayData[6], 16)
                                        val disinfectionDateValue =
                                            Integer.parseInt(arrayData[7], 16)
                                        // The expiry shown is today plus
                                        // consumablesLastServiceDateValue days, formatted with
                                        // DATE_FORMAT_DD_MM_YYYY. A value of 30 gives the date 30
                                        // days from now, and a negative value moves it into the
                                        // past.
                                        val calender = Calendar.getInstance()
                                        calender.add(
                                            Calendar.DATE,
                                            consumablesLastServiceDateValue
                                        )
                                        val date = calender.time
                                        var expiryDate = Utils.getCurrentDateTime(
                                            date.time,
                                            Utils.DATE_FORMAT_DD_MM_YYYY
                                        )
                                        // The alert flag is saved under IS_ALERT_ON_FOR_CONSUMABLE
                                        // in shared preferences. A life of 8 sets it; a life of 50
                                        // with a CO2 value of 40 clears it.
                                        var alertEnable =
                                            consumablesLifeValue <= 10 || Co2LastServiceValue <= 36
                                        Unito.getInstance().sharedPreferences.edit().putBoolean(
                                            "IS_ALERT_ON_FOR_CONSUMABLE",
                                            alertEnable
                                        ).apply()
                                        fillBottleWithValue(consumablesLifeValue, expiryDate)
                                        val consumableDetail = getConsumableModel(consumablesIdValue)
                                        if (consumableDetail != null) {
                                            tvFilterName.text =
                                                "Filter " + consumableDetail.consumableName
                                        }
                                    }

                                }
                                // Runs for every connection type once the payload has more than
                                // seven entries. Index 0 is the consumable id, index 1 the filter
                                // life, indices 2 to 5 two low-byte-first words, and indices 6 and
                                // 7 single bytes.
                                if (arrayData.size > 7) {
                                    val consumablesIdValue =
                                        Integer.parseInt(arrayData[0], 16)
                                    val consumablesLifeValue =
                                        Integer.parseInt(arrayData[1], 16)
                                    val consumablesLastServiceDateValue =
                                        Utils.signedWord2Dec(arrayData[3] + arrayData[2])
                                    val Co2LastServiceValue =
                                        Utils.signedWord2Dec(arrayData[5] + arrayData[4])
                                    val disinfectionLevelValue =
                                        Integer.parseInt(arrayData[6], 16)
                                    val disinfectionDateValue =
                                        Integer.parseInt(arrayData[7], 16)
                                    val calender = Calendar.getInstance()
                                    calender.add(
                                        Calendar.DATE,
                                        consumablesLastServiceDateValue
                                    )
                                    val date = calender.time
                                    var expiryDate = Utils.getCurrentDateTime(
                                        date.time,
                                        Utils.DATE_FORMAT_DD_MM_YYYY
                                    )
                                    // ELEMENTS and LAVA skip the disinfection test. Other types
                                    // also raise the alert when disinfectionDateValue is 20 or
                                    // less, so a life of 50, CO2 of 40 and disinfection value of
                                    // 15 give true only for those other types.
                                    var alertEnable = if (BLEConstant.connectionType == BLEConstant.CONNECTION_TYPE_ELEMENTS
                                        || BLEConstant.connectionType == BLEConstant.CONNECTION_TYPE_LAVA
                                    ) {
                                        consumablesLifeValue <= 10 || Co2LastServiceValue <= 36
                                    } else {
                                        consumablesLifeValue <= 10 || Co2LastServiceValue <= 36 || disinfectionDateValue <= 20
                                    }
                                    Unito.getInstance().sharedPreferences.edit().putBoolean(
                                        "IS_ALERT_ON_FOR_CONSUMABLE",
                                        alertEnable
                                    ).apply()
                                    fillBottleWithFilterValue(consumablesLifeValue, expiryDate)
                                    fillBottleWithDisinfectionValue(Co2LastServiceValue)
                                    fillBottleWithCo2Value(disinfectionDateValue)
                                    // The name comes from the first table entry whose consumableId
                                    // matches index 0; with no match the label keeps its current
                                    // text.
                                    val consumableDetail = getConsumableModel(consumablesIdValue)
                                    if (consumableDetail != null) {
                                        tvFilterName.text =
                                            "Filter " + consumableDetail.consumableName
                                    }
                                }
                                // sendRequest runs for every new-format consumable reply, even
                                // when the payload was too short to decode, so the flavour request
                                // always follows.
                                sendRequest()

                            } else if (byteArray[3].compareTo(BLEConstant.MSGID_CONSUMABLE_1) == 0 &&
                                byteArray[4].compareTo(BLEConstant.MSGID_CONSUMABLE_2) == 0
                            ) {
                                try {
                                    // Old-format reply: the payload length must be above 1. Index
                                    // 0 carries the filter life and index 1 the CO2 level, and
                                    // each updates its bottle only when its top bit is set.
                                    if (byteArray[6] > 1) {
                                        val dataList = Utils.bytesToHexString(byteArray)
                                        val arrayData = Utils.copyOfRange(
                                            dataList,
                                            7,
                                            7 + byteArray[6]
                                        )
                                        var convertValueLifeValue: Int
                                        var convertValueCo2Value: Int
                                        // Infix and and shr share one precedence and group left to
                                        // right, so this reads ((value and 255) shr 7) == 1, which
                                        // tests the top bit of the byte. "8A" is 138, and 138 shr
                                        // 7 is 1, so the flag is true; "40" gives 0.
                                        val isLifeCounterSignal =
                                            Integer.parseInt(
                                                arrayData[0],
                                                16
                                            ) and 255 shr 7 == 1
                                        if (isLifeCounterSignal) {
                                            // drop the signal bit before reading the value
                                            val static_bit = false
                                            val convertBits =
                                                Utils.convertbytetoBits(
                                                    (Integer.parseInt(
                                                        arrayData[0],
                                                        16
                                                    )).toByte()
                                                )
                                            // The bit array from convertbytetoBits is reversed and
                                            // index 0 is cleared. The bits are then joined into a
                                            // base-2 string that toInt(2) parses into the value
                                            // shown.
                                            convertBits.reverse()
                                            convertBits[0] = static_bit
                                            var convertBitsToNumber = ""
                                            for (i in convertBits.indices) {
                                                convertBitsToNumber += if (convertBits[i]) "1" else "0"
                                            }
                                            convertValueLifeValue =
                                                convertBitsToNumber.toInt(2)
                                            // This format carries no expiry date, so an empty
                                            // string is passed. For values of 1 and more that
                                            // empty string becomes the status text.
                                            fillBottleWithFilterValue(convertValueLifeValue, "")
                                        }
                                        // Same decoding for index 1. When its top bit is clear,
                                        // the CO2 bottle keeps its previous value.
                                        val isCo2CounterSignal =
                                            Integer.parseInt(
                                                arrayData[1],
                                                16
                                            ) and 255 shr 7 == 1
                                        if (isCo2CounterSignal) {
                                            val static_bit = false
                                            val convertBits =
                                                Utils.convertbytetoBits(
                                                    (Integer.parseInt(
                                                        arrayData[1],
                                                        16
                                                    )).toByte()
                                                )
                                            convertBits.reverse()
                                            convertBits[0] = static_bit
                                            var convertBitsToNumber = ""
                                            for (i in convertBits.indices) {
                                                convertBitsToNumber += if (convertBits[i]) "1" else "0"
                                            }
                                            convertValueCo2Value =
                                                convertBitsToNumber.toInt(2)
                                            fillBottleWithCo2Value(convertValueCo2Value)
                                        }
                                    }

                                } catch (e: Exception) {
                                    // A parse or index error drops the rest of the frame after
                                    // printing the stack trace; bottles already set by this frame
                                    // keep their values.
                                    e.printStackTrace()
                                }
                            } else if (byteArray[3].compareTo(BLEConstant.MSGID_COMMUNICATION_1) == 0 &&
                                byteArray[4].compareTo(BLEConstant.MSGID_COMMUNICATION_2) == 0
                            ) {

                                try {
                                    if (byteArray[6] > 1) {
                                        // ApsHubStatusService turns the payload slice of the raw
                                        // bytes into a JSON string. A non-empty result is saved
                                        // under COMMUNICATION_RESPONSE before it is parsed, so the
                                        // status is stored even if parsing fails.
                                        val jsonString =
                                            ApsHubStatusService.HubStatusProtocolToJsonString(
                                                Utils.copyOfRange(
                                                    byteArray,
                                                    7,
                                                    7 + byteArray[6]
                                                )
                                            )
                                        if (!TextUtils.isEmpty(jsonString)) {
                                            Unito.getInstance().sharedPreferences.edit().putString(
                                                "COMMUNICATION_RESPONSE",
                                                jsonString
                                            ).apply()

                                            try {
                                                val jsonObject = JSONObject(jsonString)
                                                // Connected sets the flag; NotConnected, Trying and
                                                // DoesNotExist clear it. Any other value, or a
                                                // missing key (optString then returns an empty
                                                // string), leaves the flag as it was.
                                                if (jsonObject.optString("HubWaterSystem")
                                                        .equals(
                                                            "Connected",
                                                            ignoreCase = true
                                                        )
                                                ) {
                                                    isHubConnectedToWaterSystem = true
                                                } else if (jsonObject.optString("HubWaterSystem")
                                                        .equals(
                                                            "NotConnected",
                                                            ignoreCase = true
                                                        )
                                                ) {
                                                    isHubConnectedToWaterSystem = false
                                                } else if (jsonObject.optString("HubWaterSystem")
                                                        .equals(
                                                            "Trying",
                                                            ignoreCase = true
                                                        )
                                                ) {
                                                    isHubConnectedToWaterSystem = false
                                                } else if (jsonObject.optString("HubWaterSystem")
                                                        .equals(
                                                            "DoesNotExist",
                                                            ignoreCase = true
                                                        )
                                                ) {
                                                    isHubConnectedToWaterSystem = false
                                                }
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                } catch (e: IndexOutOfBoundsException) {
                                    // An index or null error here is printed, and the decision
                                    // below still runs.
                                    e.printStackTrace()
                                } catch (e: java.lang.NullPointerException) {
                                    e.printStackTrace()
                                }

                                // This decision runs after every communication reply, including
                                // replies whose payload was too short or failed to parse, and uses
                                // whatever value the flag holds. With the initial true,
                                // consumables are requested.
                                if (isHubConnectedToWaterSystem) {
                                    getConsumableDetails()
                                } else {
                                    Utils.displayDialogWithoutTitle(
                                        this@AllSystemStatusFragment.getString(R.string.alert_water_system_not_connected),
                                        activity
                                    )
                                }
                            } else if (byteArray[3].compareTo(BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM1) == 0 &&
                                byteArray[4].compareTo(BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM2) == 0
                            ) {
                                try {
                                    // Byte 14 becomes a string of binary digits, and each char is
                                    // mapped to 0 or 1 by subtracting '0'. A 1 at index 5 shows
                                    // the half disinfection image; otherwise a 1 at index 6 shows
                                    // the empty one. With neither, the image stays as it was.
                                    val hexValue = Utils.getBinaryFromString(
                                        byteArray[14]
                                    )
                                    val statusArray =
                                        hexValue.toCharArray().map { it - '0' }.toTypedArray()
                                    val consumablesLifeValue =
                                        statusArray[5]

                                    if (consumablesLifeValue == 1) {
                                        requireView().findViewById<AppCompatImageView>(R.id.ivFalvourDisinfection)
                                            .setImageResource(R.drawable.flavor_disinfection_half)
                                    } else if (statusArray[6] == 1) {
                                        requireView().findViewById<AppCompatImageView>(R.id.ivFalvourDisinfection)
                                            .setImageResource(R.drawable.flavored_water_empty)
                                    }

                                    // Byte 17 picks the flavoured-water display: 100 or more shows
                                    // "100%", more than 20 shows the number with the gray image,
                                    // more than 1 turns both labels orange with the half image,
                                    // and the rest turn them orange with the empty image. For
                                    // example, 55 shows "55%" in gray. No branch sets the labels
                                    // back from orange.
                                    if(Utils.convertValue(byteArray[17])>=100){
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFalvourQty).text=
                                            "100%"
                                        requireView().findViewById<AppCompatImageView>(R.id.ivFalvour)
                                            .setImageResource(R.drawable.flavor_disinfection_man)
                                    }else if(Utils.convertValue(byteArray[17])>20){
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFalvourQty).text=
                                            "${Utils.convertValue(byteArray[17])}%"
                                        requireView().findViewById<AppCompatImageView>(R.id.ivFalvour)
                                            .setImageResource(R.drawable.flavored_water_gray)
                                    }else if(Utils.convertValue(byteArray[17])>1){
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFlavoredWater)
                                            .setTextColor(
                                       ContextCompat.getColor(requireContext(),
                                            R.color.colorSystemStatusBloodOrange))
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFlavoredWater2)
                                            .setTextColor(ContextCompat.getColor(requireContext(),
                                                R.color.colorSystemStatusBloodOrange))
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFalvourQty).text=
                                            "${Utils.convertValue(byteArray[17])}%"
                                        requireView().findViewById<AppCompatImageView>(R.id.ivFalvour)
                                            .setImageResource(R.drawable.flavored_water_half)
                                    }else{
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFlavoredWater)
                                            .setTextColor(ContextCompat.getColor(requireContext(),
                                                R.color.colorSystemStatusBloodOrange))
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFlavoredWater2)
                                            .setTextColor(ContextCompat.getColor(requireContext(),
                                                R.color.colorSystemStatusBloodOrange))
                                        requireView().findViewById<AppCompatTextView>(R.id.tvFalvourQty).text=
                                            "${Utils.convertValue(byteArray[17])}%"
                                        requireView().findViewById<AppCompatImageView>(R.id.ivFalvour)
                                            .setImageResource(R.drawable.flavored_water_empty)
                                    }
                                    // Once the water-system status is shown, the flavour
                                    // disinfection parameters are requested next.
                                    getRequestForFlavorParametersDisinfection()
                                } catch (e: IndexOutOfBoundsException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }

                            }else if (byteArray[3].compareTo(BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_1) == 0 &&
                                byteArray[4].compareTo(BLEConstant.MSGID_FLAVOR_PARAMETERS_DISINFECTION_2) == 0
                            ) {
                                try {
                                    // Time comes from byte 12. Volume comes from bytes 10 and 11
                                    // as a low-byte-first 16-bit value: if they convert to 16 and
                                    // 3, the volume is 16 + 3 × 256 = 784, and the label divides
                                    // it by 1000 for liters.
                                    val time =  Utils.decimalToInt(byteArray[12])
                                    val volume = Utils.convertValueDouble(
                                        Utils.convertValueDouble(byteArray[10]) +
                                                Utils.convertValueDouble(byteArray[11]) * 256
                                    )
                                    // The label shows the days, then the "or" text, then the
                                    // liters, each on its own row.
                                    requireView().findViewById<AppCompatTextView>(R.id.tvDisinfectionFlavorDays).text=
                                        "$time ${getString(R.string.lbl_days)}" +
                                                "\n" + getString(R.string.lbl_or) + "\n" + "${volume/1000} ${getString(R.string.lbl_liters)}"
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Other Methods
    private fun fillBottleWithFilterValue(filterValue: Int, expiryDate: String) {
        // Sets the filter bottle from a life value. 21 or more uses slate with the expiry text, 1
        // to 20 uses dark red with the expiry text, and 0 or below marks the filter expired:
        // tvStatus is cleared, the text turns orange at _28ssp and the filter name is hidden. The
        // other branches do not undo those expired changes, so they stay for the life of the view.
        // The bottle gets the raw value.
        waveLoadingViewFilter.progressValue = filterValue
        if (filterValue >= 21) {
            waveLoadingViewFilter.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewFilter.context,
                    R.color.colorSystemStatusSlate
                )
            )
            tvStatusValue.text = expiryDate
        } else if (filterValue >= 1) {
            waveLoadingViewFilter.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewFilter.context,
                    R.color.colorRedDark
                )
            )
            tvStatusValue.text = expiryDate
        } else {
            waveLoadingViewFilter.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewFilter.context,
                    R.color.colorRedDark
                )
            )
            tvStatusValue.text = getString(R.string.lbl_system_status_filter_expired)
            tvStatus.text = ""
            tvStatusValue.setTextColor(
                ContextCompat.getColor(
                    tvStatusValue.context,
                    R.color.colorSystemStatusBloodOrange
                )
            )
            tvStatusValue.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen._28ssp)
            )
            tvFilterName.visibility = View.GONE
        }
        // The percent label is capped at "100%": 150 shows "100%", 40 shows "40%" and -3 shows
        // "-3%".
        tvFilterValue.text = if (filterValue > 100) "100%" else filterValue.toString() + "%"
    }

    private fun fillBottleWithValue(filterValue: Int, expiryDate: String) {
        // Same thresholds and expired styling as fillBottleWithFilterValue, but used only on the
        // LAVA flavoured path, and the percent label is not capped, so 150 shows "150%".
        waveLoadingViewFilter.progressValue = filterValue
        if (filterValue >= 21) {
            waveLoadingViewFilter.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewFilter.context, R.color.colorSystemStatusSlate
                )
            )
            tvStatusValue.text = expiryDate
        } else if (filterValue >= 1) {
            waveLoadingViewFilter.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewFilter.context, R.color.colorRedDark
                )
            )
            tvStatusValue.text = expiryDate
        } else {
            waveLoadingViewFilter.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewFilter.context, R.color.colorRedDark
                )
            )
            tvStatusValue.text = getString(R.string.lbl_system_status_filter_expired)
            tvStatus.text = ""
            tvStatusValue.setTextColor(
                ContextCompat.getColor(
                    tvStatusValue.context, R.color.colorSystemStatusBloodOrange
                )
            )
            tvStatusValue.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._28ssp)
            )
            tvFilterName.visibility = View.GONE

        }
        tvFilterValue.text = filterValue.toString() + "%"
    }

    private fun fillBottleWithDisinfectionValue(filterValue: Int) {
        // 8 or more gives a full slate bottle, and 0 to 7 a full dark-red one, both with the
        // due-in header. A negative value empties the bottle and turns the number, days and header
        // orange with the overdue text, and no branch sets that orange back. So the bottle shows a
        // state rather than an amount, while the number label shows the raw value, e.g. -2 as
        // "-2".
        if (filterValue >= 8) {
            waveLoadingViewDisinfection.progressValue = 100
            waveLoadingViewDisinfection.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewDisinfection.context,
                    R.color.colorSystemStatusSlate
                )
            )
            tvDisinfectionStatusHeader.setText(R.string.lbl_system_status_disinfection_due_in)
        } else if (filterValue >= 0) {
            waveLoadingViewDisinfection.progressValue = 100
            waveLoadingViewDisinfection.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewDisinfection.context,
                    R.color.colorRedDark
                )
            )
            tvDisinfectionStatusHeader.setText(R.string.lbl_system_status_disinfection_due_in)
        } else {
            waveLoadingViewDisinfection.progressValue = 0
            waveLoadingViewDisinfection.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewDisinfection.context,
                    R.color.colorRedDark
                )
            )
            tvDisinfectionStatusValue.setTextColor(
                ContextCompat.getColor(
                    tvStatusValue.context,
                    R.color.colorSystemStatusBloodOrange
                )
            )
            tvDisinfectionStatusValueDays.setTextColor(
                ContextCompat.getColor(
                    tvStatusValue.context,
                    R.color.colorSystemStatusBloodOrange
                )
            )
            tvDisinfectionStatusHeader.setTextColor(
                ContextCompat.getColor(
                    tvStatusValue.context,
                    R.color.colorSystemStatusBloodOrange
                )
            )
            tvDisinfectionStatusHeader.setText(R.string.lbl_system_status_disinfection_overdue)

        }
        tvDisinfectionStatusValue.text = filterValue.toString()
    }

    private fun fillBottleWithCo2Value(filterValue: Int) {
        // The bottle takes the raw value. 34 or more waves slate and anything lower dark red, so
        // 33 and -1 share a colour and differ only in level.
        waveLoadingViewCo2.progressValue = filterValue
        if (filterValue >= 34) {
            waveLoadingViewCo2.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewDisinfection.context,
                    R.color.colorSystemStatusSlate
                )
            )
        } else {
            waveLoadingViewCo2.setWaveColor(
                ContextCompat.getColor(
                    waveLoadingViewCo2.context,
                    R.color.colorRedDark
                )
            )
        }
    }

    private fun setupActionBar() {
        // Sets homeActivity's shared toolbar: the back arrow is shown, the action text and both
        // logos are hidden, and the header gets the system status title. Any exception from those
        // views is printed and ignored.
        try {
            homeActivity.llBack.visibility = View.VISIBLE
            homeActivity.tvAction.visibility = View.GONE
            homeActivity.imgLogoLeft.visibility = View.GONE
            homeActivity.imgLogoRight.visibility = View.GONE
            homeActivity.tvToolbarHeader.setText(R.string.dashboard_system_status)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    //endregion


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The toolbar belongs to homeActivity, so it is set again each time this fragment is shown
        // after being hidden.
        if (!hidden) {
            setupActionBar()
        }
    }
    private fun checkHubIsConnectedToWaterSystemForSetData() {
        // With APP_DIRECT as the destination, the hub status check is skipped and consumables are
        // asked for at once. Any other destination asks the hub for its communication status
        // first, and that reply decides whether consumables are requested.
        if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            //get comm
            getCommunicationData()
        }else{
            getConsumableDetails()
        }

    }
    private fun getCommunicationData() {
        val unitoApp = Unito.getInstance()
        // SOURCE_ADDRESS picks the transport, defaulting to APP_INTERNAL when unset: APP_INTERNAL
        // writes over BLE, and any other value goes to the cloud. On BLE a null service means
        // nothing is sent and no dialog shows, while a failed write shows the connect-device
        // alert.
        if (unitoApp.sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (unitoApp.bluetoothLEService != null) {
                val requestForCommunication = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(requestForCommunication)
                // highMsg, lowMsg, the page name and msgCategory are set on the shared Unito
                // instance before the write, as every request here does, so that state is in place
                // when the reply broadcast arrives.
                unitoApp.highMsg = requestForCommunication[3]
                unitoApp.lowMsg = requestForCommunication[4]
                unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
                unitoApp.msgCategory = Const.TYPE_GET


                if (unitoApp.bluetoothLEService == null || !unitoApp.bluetoothLEService.writeRequesttoBLE(requestForCommunication)) {
                    Utils.displayDialogWithoutTitle(
                        getString(R.string.alert_connect_device),
                        activity
                    )
                }
            }
        } else {
            // The cloud path needs a connected socket or an MQTT connection; without either, the
            // cloud alert is shown and no request is sent.
            if ((unitoApp.socketObject != null && unitoApp.socketObject.connected()) || Unito.getInstance().isMQTTConnect) {
                val requestForCommunication = BLEConstant.getRequestForHubCommunication()
                Utils.bytesToHex(requestForCommunication)
                unitoApp.highMsg = requestForCommunication[3]
                unitoApp.lowMsg = requestForCommunication[4]
                unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
                unitoApp.msgCategory = Const.TYPE_GET
                Unito.getInstance().sendMessageToCloud(requestForCommunication)
            } else {
                Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_cloud_not_connected),
                    activity
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the registration in initializeComponent, so no reply reaches the
        // receiver after the views it writes to are gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
    }
    private fun getConsumableModel(consumableId: Int): ConsumableNewModel.ConsumableNewModelItem? {
        // Linear search over the consumable table: the first entry with a matching consumableId
        // wins, and null is returned when none matches or the table is empty.
        val list = Unito.getInstance().consumableNewModelJSONTable
        for (i in list) {
            if (i.consumableId==consumableId)
                return i
        }
        return null
    }
    private fun getConsumableDetails() {
        val unitoApp = Unito.getInstance()
        // Sends the consumable request after 1000 ms on a new Timer's background thread. It uses
        // setRequestForConsumable with 1, 0 and GET when old hardware is connected, and
        // getRequestForConsumableNew otherwise.
        if (unitoApp.sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val requestForConsumable = if (PREF.isOldHWDeviceConnected()) {
                        BLEConstant.setRequestForConsumable(1, 0, BLEConstant.GET)
                    } else {
                        BLEConstant.getRequestForConsumableNew()
                    }
                    unitoApp.highMsg = requestForConsumable[3]
                    unitoApp.lowMsg = requestForConsumable[4]
                    unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
                    unitoApp.msgCategory = Const.TYPE_GET
                    // A null service or a failed write shows the connect alert only while the
                    // fragment is still visible and has an activity, since the timer fires a
                    // second after the call.
                    if (unitoApp.bluetoothLEService == null || !unitoApp.bluetoothLEService.writeRequesttoBLE(
                            requestForConsumable
                        )
                    ) {
                        if (this@AllSystemStatusFragment.isVisible && activity != null) {
                            Utils.displayDialogWithoutTitle(
                                getString(R.string.alert_connect_device),
                                activity
                            )
                        }
                    }
                }
            }, 1000)

        } else {
            // The cloud connection is checked now, before the delay, but the send itself happens
            // 1000 ms later.
            if ((unitoApp.socketObject != null && unitoApp.socketObject.connected()) || Unito.getInstance().isMQTTConnect) {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val requestForConsumable = if (PREF.isOldHWDeviceConnected()) {
                            BLEConstant.setRequestForConsumable(1, 0, BLEConstant.GET)
                        } else {
                            BLEConstant.getRequestForConsumableNew()
                        }
                        unitoApp.highMsg = requestForConsumable[3]
                        unitoApp.lowMsg = requestForConsumable[4]
                        unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
                        unitoApp.msgCategory = Const.TYPE_GET
                        Unito.getInstance().sendMessageToCloud(requestForConsumable)
                    }
                }, 1000)
            } else {
                Utils.displayDialogWithoutTitle(
                    getString(R.string.alert_cloud_not_connected),
                    activity
                )
            }
        }
    }
    /**
     * Sends the flavour request on the transport chosen by SOURCE_ADDRESS. No dialog shows when
     * the BLE service is missing or the write fails, and the cloud path sends without checking the
     * connection first.
     */
    private fun sendRequest() {
        val unitoApp = Unito.getInstance()
        if (unitoApp.sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (unitoApp.bluetoothLEService != null) {
                val requestForCommunication = BLEConstant.getRequestForFlavor()
                unitoApp.highMsg = requestForCommunication[3]
                unitoApp.lowMsg = requestForCommunication[4]
                unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
                unitoApp.msgCategory = Const.TYPE_GET

                if(unitoApp.bluetoothLEService!=null){
                    unitoApp.bluetoothLEService.writeRequesttoBLE(requestForCommunication)
                }
            }
        } else {

            val requestForCommunication = BLEConstant.getRequestForFlavor()
            unitoApp.highMsg = requestForCommunication[3]
            unitoApp.lowMsg = requestForCommunication[4]
            unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
            unitoApp.msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(requestForCommunication)
        }
    }
    /**
     * Same pattern as sendRequest, for the flavour disinfection parameters request: shared Unito
     * state first, then a BLE write or a cloud send, with no alert on failure.
     */
    private fun getRequestForFlavorParametersDisinfection() {
        val unitoApp = Unito.getInstance()
        if (unitoApp.sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            if (unitoApp.bluetoothLEService != null) {
                val requestForCommunication = BLEConstant.getRequestForFlavorParametersDisinfection()
                unitoApp.highMsg = requestForCommunication[3]
                unitoApp.lowMsg = requestForCommunication[4]
                unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
                unitoApp.msgCategory = Const.TYPE_GET
                unitoApp.bluetoothLEService.writeRequesttoBLE(requestForCommunication)
            }
        } else {

            val requestForCommunication = BLEConstant.getRequestForFlavorParametersDisinfection()
            unitoApp.highMsg = requestForCommunication[3]
            unitoApp.lowMsg = requestForCommunication[4]
            unitoApp.setPagename(BLEConstant.PAGE_CONSUMABLE)
            unitoApp.msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(requestForCommunication)
        }
    }
}
