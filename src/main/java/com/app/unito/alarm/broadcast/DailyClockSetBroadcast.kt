/*
 * Reads and corrects the water system's clock on behalf of the app, with one receiver acting both
 * as the trigger and as the reply handler. An intent whose action is DAILYCLOCKSET and which
 * carries a non-empty byte payload is treated as the device's reply. Any other intent calls
 * AlarmUtil.checkAndSetFourHrAlarm and then sends a clock read request. Before each send, the
 * receiver stores highMsg, lowMsg, dailyClockSet and dailyClockSetMsgCategory on the shared Unito
 * instance, and that category later picks how a reply is parsed. If a read reply shows the device
 * clock is off by between 2 minutes and 2 days, a set request follows; a larger gap sends a local
 * alert broadcast instead.
 */
package com.app.unito.alarm.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.alarm.AlarmUtil
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils

import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class DailyClockSetBroadcast : BroadcastReceiver() {
    /**
     * Assigned only in the fallback branch of onReceive, so reading it on any other path throws
     * UninitializedPropertyAccessException.
     */
    lateinit var alarmUtil: AlarmUtil
    private val TAG = DailyClockSetBroadcast::class.java.simpleName

    override fun onReceive(mContext: Context, intent: Intent) {

        // The payload is looked up under the key held in R.string.key_value and is null when the
        // intent has no such extra.
        val data = intent.getByteArrayExtra(mContext.getString(R.string.key_value))
        // The action is compared ignoring case, and both a matching action and a non-empty payload
        // are needed to reach the reply parser.
        if (intent.action.equals("DAILYCLOCKSET", true) && data != null && data.isNotEmpty()) {
            onCustomReceive(mContext, intent, data)
        } else {
            alarmUtil = AlarmUtil(mContext)
            alarmUtil.checkAndSetFourHrAlarm()
            getWaterSystemClock()
        }
    }


    /**
     * Get water system clock
     */
    private fun getWaterSystemClock() {
        // An unset SOURCE_ADDRESS defaults to APP_INTERNAL, so the request goes over BLE unless
        // another source was saved.
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS", BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            // On the BLE path, nothing is sent and no shared state changes when bluetoothLEService
            // is null.
            if (Unito.getInstance() != null && Unito.getInstance().bluetoothLEService != null) {
                val req = BLEConstant.getRequestForWaterSystemClock()
                // Setting the category to TYPE_GET here, before the write, is what lets
                // onCustomReceive parse the reply as a clock reading.
                Unito.getInstance()?.highMsg = req[3]
                Unito.getInstance()?.lowMsg = req[4]
                Unito.getInstance()?.dailyClockSet = BLEConstant.DAILY_CLOCK_SET
                Unito.getInstance()?.dailyClockSetMsgCategory = Const.TYPE_GET
                Unito.getInstance()?.bluetoothLEService?.writeRequesttoBLE(req)
            }
        } else {
            // The cloud path builds the same request and has no service null check.
            val data = BLEConstant.getRequestForWaterSystemClock()
            Unito.getInstance()?.highMsg = data[3]
            Unito.getInstance()?.lowMsg = data[4]
            Unito.getInstance()?.dailyClockSet = BLEConstant.DAILY_CLOCK_SET
            Unito.getInstance()?.dailyClockSetMsgCategory = Const.TYPE_GET
            Unito.getInstance()?.sendMessageToCloud(data)
        }
    }

    /**
     * Set the water system clock to the current time
     * */
    private fun setWaterSystemClock() {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, which is why month + 1 is sent; for example, March is 2
        // and is sent as 3. DAY_OF_WEEK runs from 1 (Sunday) to 7 and is passed on unchanged.
        val month = calendar[Calendar.MONTH]
        val date = calendar[Calendar.DATE]
        val day = calendar[Calendar.DAY_OF_WEEK]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val min = calendar[Calendar.MINUTE]
        val sec = calendar[Calendar.SECOND]


        if (Unito.getInstance() != null && Unito.getInstance()!!.sharedPreferences != null && Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            // The year is first cut to two digits, then each field goes through
            // SystemClockDisplayToProtocol in the order year, month, date, weekday, hour, minute,
            // second.
            val data = BLEConstant.setRequestForWaterSystemClock(
                Utils.SystemClockDisplayToProtocol(
                    Utils.getYearin2digit(calendar.timeInMillis)
                ),
                Utils.SystemClockDisplayToProtocol(month + 1),
                Utils.SystemClockDisplayToProtocol(date),
                Utils.SystemClockDisplayToProtocol(day),
                Utils.SystemClockDisplayToProtocol(hour),
                Utils.SystemClockDisplayToProtocol(min),
                Utils.SystemClockDisplayToProtocol(sec)
            )
            Unito.getInstance()?.highMsg = data[3]
            Unito.getInstance()?.lowMsg = data[4]
            Unito.getInstance()?.dailyClockSet = BLEConstant.DAILY_CLOCK_SET
            Unito.getInstance()?.dailyClockSetMsgCategory = Const.TYPE_SET
            // If bluetoothLEService is null, the write is skipped silently, although the category
            // has already been set to TYPE_SET.
            Unito.getInstance()?.bluetoothLEService?.writeRequesttoBLE(data)

        } else {
            val data = BLEConstant.setRequestForWaterSystemClock(
                Utils.SystemClockDisplayToProtocol(
                    Utils.getYearin2digit(calendar.timeInMillis)
                ),
                Utils.SystemClockDisplayToProtocol(month + 1),
                Utils.SystemClockDisplayToProtocol(date),
                Utils.SystemClockDisplayToProtocol(day),
                Utils.SystemClockDisplayToProtocol(hour),
                Utils.SystemClockDisplayToProtocol(min),
                Utils.SystemClockDisplayToProtocol(sec)
            )
            Unito.getInstance()?.highMsg = data[3]
            Unito.getInstance()?.lowMsg = data[4]
            Unito.getInstance()?.dailyClockSet = BLEConstant.DAILY_CLOCK_SET
            Unito.getInstance()?.dailyClockSetMsgCategory = Const.TYPE_SET
            Unito.getInstance()?.sendMessageToCloud(data)
        }

    }

    /**
     * Handles the water system clock response
     * */
    private fun onCustomReceive(mContext: Context, intent: Intent, data: ByteArray?) {
        val prefs = Unito.getInstance().sharedPreferences
        val editor = prefs.edit()
        if (intent.action.equals("DAILYCLOCKSET", true) && data != null && data.isNotEmpty()) {

            // The branch follows the category of the last request sent, so a reply that does not
            // match it is ignored.
            if (Unito.getInstance().dailyClockSetMsgCategory.equals(Const.TYPE_GET, true)) {
                // A size above 13 makes sure indices 7 through 13 exist for the field reads below.
                if (data.size > 13 && data[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && data[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2) {
                    try {
                        val year = Utils.SystemClockProtocolToDidplay(
                            (Utils.convertValue(data[7]))
                        )
                        val month =
                            Utils.SystemClockProtocolToDidplay((Utils.convertValue(data[8])))
                        val date =
                            Utils.SystemClockProtocolToDidplay((Utils.convertValue(data[9])))
                        val day =
                            Utils.SystemClockProtocolToDidplay((Utils.convertValue(data[10])))
                        val hour =
                            Utils.SystemClockProtocolToDidplay((Utils.convertValue(data[11])))
                        val min =
                            Utils.SystemClockProtocolToDidplay((Utils.convertValue(data[12])))
                        val sec =
                            Utils.SystemClockProtocolToDidplay((Utils.convertValue(data[13])))
                        // The device's clock fields are saved under YEAR through SEC, each with
                        // its own asynchronous apply on the same editor.
                        editor.putInt("YEAR", year).apply()
                        editor.putInt("MONTH", month).apply()
                        editor.putInt("DATE", date).apply()
                        editor.putInt("DAY", day).apply()
                        editor.putInt("HOUR", hour).apply()
                        editor.putInt("MIN", min).apply()
                        editor.putInt("SEC", sec).apply()

                        // The decoded fields are joined as date/month/year hour:min:sec, which
                        // convertDatetoMiliseconds then turns into epoch milliseconds.
                        val wstime = Utils.getStringValue(date) + "/" + Utils.getStringValue(month) + "/" + Utils.getStringValue(
                            year
                        ) + " " + Utils.getStringValue(hour) + ":" + Utils.getStringValue(min) + ":" + Utils.getStringValue(sec)
                        // hr holds two days, which is 172,800,000 ms, and min2 holds 120,000 ms.
                        val hr = TimeUnit.DAYS.toMillis(2)
                        val min2 = TimeUnit.MINUTES.toMillis(2)
                        // The absolute value makes a device clock that is ahead count the same as
                        // one that is behind.
                        val diff =
                            abs(System.currentTimeMillis() - Utils.convertDatetoMiliseconds(wstime))
                        Log.i(
                            TAG,
                            "Ws time $wstime --> Different : ${
                                TimeUnit.MILLISECONDS.toMinutes(
                                    diff
                                )
                            }"
                        )
                        // Both bounds are inclusive. A 5-minute gap (300,000 ms) falls inside them
                        // and triggers a set, while a gap under 2 minutes does nothing. Neither
                        // branch runs when the destination address is APP_CLOUD.
                        if (min2 <= diff && hr >= diff && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                            Log.i(TAG, "Time between 2 min to 2 days")
                            setWaterSystemClock()
                        } else if (diff > hr && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                            Log.i(TAG, "Time is more then 2 days")
                            // This local intent shadows the onReceive parameter and reaches only
                            // receivers registered with LocalBroadcastManager for this action.
                            val intent = Intent()
                            intent.action = "ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR"
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        }
                    } catch (e: Exception) {
                        // Any failure while converting or parsing the fields is only printed, so
                        // neither a set nor an alert follows it.
                        e.printStackTrace()
                    }
                }
            } else if (Unito.getInstance().dailyClockSetMsgCategory.equals(
                    Const.TYPE_SET,
                    true
                )
                && data.size > 4 && data[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && data[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2
            ) {
                if (data[7] != BLEConstant.ACK) {
                    val received = data[7]
                    if (received == BLEConstant.NACk) {

                    }
                }
            }
        }
    }

}
