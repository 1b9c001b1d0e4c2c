/*
 * Reacts to water system clock broadcasts in one of three ways: it asks the device for its clock,
 * sets the device clock from the phone, or compares a returned clock with the phone's time.
 * Requests go over Bluetooth LE when the SOURCE_ADDRESS preference is APP_INTERNAL and through the
 * cloud otherwise. Each send records on the Unito singleton whether it was a get or a set.
 * checkTimeDiffMoreThenTwoDaysOrNot reads that category back, so the last request sent decides how
 * the next reply is read.
 */
package com.app.unito.alarm.broadcast

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.app.unito.utils.Utils.SystemClockDisplayToProtocol
import com.app.unito.utils.Utils.SystemClockProtocolToDidplay
import com.app.unito.utils.Utils.convertValue
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class ClockTimeDiffTwoDaysBroadcast: BroadcastReceiver() {
    private val TAG = ClockTimeDiffTwoDaysBroadcast::class.java.simpleName

    @SuppressLint("SimpleDateFormat", "BatteryLife")
    override fun onReceive(context: Context, intent: Intent) {
        // The payload comes from an extra whose key is the key_value string resource, and it may
        // be null.
        val byteValue = intent.getByteArrayExtra(context.getString(R.string.key_value))
        // The action is matched ignoring case. A get-clock broadcast with a null or empty payload
        // falls through to the last branch and triggers a new clock request.
        if(intent.action.equals("ACTION_HOME_GET_WS_CLOCK",true)&& byteValue!=null && byteValue.isNotEmpty()){
            checkTimeDiffMoreThenTwoDaysOrNot(context,intent,byteValue)
        }else if (intent.action == "ACTION_HOME_UPDATE_WS_CLOCK") {
            setWaterSystemClock()
        } else {
            // Any other action fetches the device clock after a 5000 ms delay. A new Timer is
            // created for each broadcast, and the task runs on that Timer's thread, not the main
            // thread.
            val timer = Timer()
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    //call the method to get system clock
                    getWaterSystemClock()
                }
            }
            timer.schedule(timerTask, 5000)
        }
    }

    /**
     * Builds the get-clock request and marks the exchange as TYPE_GET before sending, so the reply
     * is parsed as a clock reading.
     */
    private fun getWaterSystemClock() {
        if (Unito.getInstance().sharedPreferences.getInt(
                "SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL
            ) == BLEConstant.APP_INTERNAL
        ) {
            // Over Bluetooth the request is sent only when the service exists. Otherwise nothing
            // is sent and the singleton state stays unchanged.
            if (Unito.getInstance()?.bluetoothLEService != null) {
                val reqToGetWaterSystemClock =
                    BLEConstant.getRequestForWaterSystemClock()
                // Bytes 3 and 4 of the request are kept on the singleton as highMsg and lowMsg.
                // The reply check compares those same positions with the clock message IDs.
                Unito.getInstance()?.highMsg = reqToGetWaterSystemClock[3]
                Unito.getInstance()?.lowMsg = reqToGetWaterSystemClock[4]
                Unito.getInstance()?.dailyClockSet =
                    BLEConstant.PAGE_HOME_GET_WS_CLOCK
                Unito.getInstance()?.dailyClockSetMsgCategory =
                    Const.TYPE_GET
                Unito.getInstance()?.bluetoothLEService?.writeRequesttoBLE(
                    reqToGetWaterSystemClock
                )
            }
        } else {
            val reqToGetWaterSystemClock =
                BLEConstant.getRequestForWaterSystemClock()
            Unito.getInstance()?.highMsg = reqToGetWaterSystemClock[3]
            Unito.getInstance()?.lowMsg = reqToGetWaterSystemClock[4]
            Unito.getInstance()?.dailyClockSet =
                BLEConstant.PAGE_HOME_GET_WS_CLOCK
            Unito.getInstance()?.dailyClockSetMsgCategory =
                Const.TYPE_GET
            // Any SOURCE_ADDRESS other than APP_INTERNAL sends the same request through the cloud.
            Unito.getInstance()?.sendMessageToCloud(reqToGetWaterSystemClock)
        }
    }

    /**
     * Reads one Calendar instant so every field sent belongs to the same moment. It converts each
     * field with SystemClockDisplayToProtocol and marks the exchange TYPE_SET.
     */
    private fun setWaterSystemClock() {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence month + 1 below, e.g. March reads 2 and is sent as
        // 3. DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
        val month = cal[Calendar.MONTH]
        val date = cal[Calendar.DATE]
        val day = cal[Calendar.DAY_OF_WEEK]
        val hr = cal[Calendar.HOUR_OF_DAY]
        val min = cal[Calendar.MINUTE]
        val sec = cal[Calendar.SECOND]
        // If the singleton or its preferences are null, the last branch sends through the cloud.
        // With a null singleton, each ?. call there does nothing.
        if (Unito.getInstance() != null && Unito.getInstance().sharedPreferences != null) {
            if (Unito.getInstance().sharedPreferences.getInt(
                    "SOURCE_ADDRESS",
                    BLEConstant.APP_INTERNAL
                ) == BLEConstant.APP_INTERNAL
            ) {
                val reqForSetWaterSystemClock =
                    BLEConstant.setRequestForWaterSystemClock(
                        SystemClockDisplayToProtocol(
                            Utils.getYearin2digit(cal.timeInMillis)
                        ), SystemClockDisplayToProtocol(month + 1),
                        SystemClockDisplayToProtocol(date),
                        SystemClockDisplayToProtocol(day),
                        SystemClockDisplayToProtocol(hr),
                        SystemClockDisplayToProtocol(min),
                        SystemClockDisplayToProtocol(sec)
                    )
                Unito.getInstance()?.highMsg = reqForSetWaterSystemClock[3]
                Unito.getInstance()?.lowMsg = reqForSetWaterSystemClock[4]
                Unito.getInstance()?.dailyClockSet =
                    BLEConstant.PAGE_HOME_GET_WS_CLOCK
                Unito.getInstance()?.dailyClockSetMsgCategory =
                    Const.TYPE_SET
                // With a null Bluetooth service the write is skipped silently.
                Unito.getInstance()?.bluetoothLEService?.writeRequesttoBLE(
                    reqForSetWaterSystemClock
                )
            } else {
                val reqForSetWaterSystemClock =
                    BLEConstant.setRequestForWaterSystemClock(
                        SystemClockDisplayToProtocol(
                            Utils.getYearin2digit(cal.timeInMillis)
                        ), SystemClockDisplayToProtocol(month + 1),
                        SystemClockDisplayToProtocol(date),
                        SystemClockDisplayToProtocol(day),
                        SystemClockDisplayToProtocol(hr),
                        SystemClockDisplayToProtocol(min),
                        SystemClockDisplayToProtocol(sec)
                    )
                Unito.getInstance()?.highMsg = reqForSetWaterSystemClock[3]
                Unito.getInstance()?.lowMsg = reqForSetWaterSystemClock[4]
                Unito.getInstance()?.dailyClockSet =
                    BLEConstant.PAGE_HOME_GET_WS_CLOCK
                Unito.getInstance()?.dailyClockSetMsgCategory =
                    Const.TYPE_SET
                Unito.getInstance()?.sendMessageToCloud(reqForSetWaterSystemClock)
            }
        } else {
            val reqForSetWaterSystemClock =
                BLEConstant.setRequestForWaterSystemClock(
                    SystemClockDisplayToProtocol(
                        Utils.getYearin2digit(cal.timeInMillis)
                    ), SystemClockDisplayToProtocol(month + 1),
                    SystemClockDisplayToProtocol(date),
                    SystemClockDisplayToProtocol(day),
                    SystemClockDisplayToProtocol(hr),
                    SystemClockDisplayToProtocol(min),
                    SystemClockDisplayToProtocol(sec)
                )
            Unito.getInstance()?.highMsg = reqForSetWaterSystemClock[3]
            Unito.getInstance()?.lowMsg = reqForSetWaterSystemClock[4]
            Unito.getInstance()?.dailyClockSet =
                BLEConstant.PAGE_HOME_GET_WS_CLOCK
            Unito.getInstance()?.dailyClockSetMsgCategory =
                Const.TYPE_SET
            Unito.getInstance()?.sendMessageToCloud(reqForSetWaterSystemClock)
        }
    }

    /**
     * Handles a reply. Under TYPE_GET it parses the device clock and compares it with the phone's;
     * otherwise, under TYPE_SET, it logs the acknowledgement. Any exception, including an index
     * past the end of data, is caught and printed.
     */
    private fun checkTimeDiffMoreThenTwoDaysOrNot(
        context: Context,
        intent: Intent,
        data: ByteArray?
    ) {
        try {
            // One editor is reused, and each apply below writes every put made on it so far.
            val editor = Unito.getInstance().sharedPreferences.edit()
            if (intent.action.equals("ACTION_HOME_GET_WS_CLOCK", true) && data != null && data.isNotEmpty()) {
                if (Unito.getInstance().dailyClockSetMsgCategory.equals(Const.TYPE_GET, true)) {
                    // Bytes 3 and 4 identify a clock message. Bytes 7 to 13 hold year, month,
                    // date, day of week, hour, minute and second.
                    if (data.size > 3 && data[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && data[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2 && data.size > 13) {
                        try {
                            val year = SystemClockProtocolToDidplay(convertValue(data[7]))
                            val month = SystemClockProtocolToDidplay(convertValue(data[8]))
                            val date = SystemClockProtocolToDidplay(convertValue(data[9]))
                            val day = SystemClockProtocolToDidplay(convertValue(data[10]))
                            val hour = SystemClockProtocolToDidplay(convertValue(data[11]))
                            val minute = SystemClockProtocolToDidplay(convertValue(data[12]))
                            val seconds = SystemClockProtocolToDidplay(convertValue(data[13]))
                            // The parsed values are kept in preferences, including the day of
                            // week, which the date string below leaves out.
                            editor.putInt("YEAR", year).apply()
                            editor.putInt("MONTH", month).apply()
                            editor.putInt("DATE", date).apply()
                            editor.putInt("DAY", day).apply()
                            editor.putInt("HOUR", hour).apply()
                            editor.putInt("MIN", minute).apply()
                            editor.putInt("SEC", seconds).apply()
                            // The string is date/month/year hour:minute:seconds, with each part
                            // passed through Utils.getStringValue before convertDatetoMiliseconds
                            // parses it.
                            val str = Utils.getStringValue(date)+"/"+Utils.getStringValue(month)+"/"+Utils.getStringValue(year)+" "+Utils.getStringValue(hour)+":"+Utils.getStringValue(minute)+":"+Utils.getStringValue(seconds)
                            // The thresholds are 2 days = 172,800,000 ms and 2 minutes = 120,000
                            // ms. diff is absolute, so a device clock that runs ahead is treated
                            // the same as one that runs behind.
                            val dayInms = TimeUnit.DAYS.toMillis(2)
                            val minInms = TimeUnit.MINUTES.toMillis(2)
                            val diff =
                                abs(System.currentTimeMillis() - Utils.convertDatetoMiliseconds(str))
                            Log.i(TAG, "Ws time "+str+" --> Different : "+TimeUnit.MILLISECONDS.toMinutes(diff))

                            // Example: a 10-minute gap (600,000 ms) on a non-cloud link resends
                            // the phone time. Exactly 120,000 ms also lands here because both
                            // bounds are inclusive. The set request switches the category to
                            // TYPE_SET, so its acknowledgement reaches the else branch.
                            if (minInms <= diff && dayInms >= diff && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                Log.i(TAG, "Time between 2 min to 2 days")
                                setWaterSystemClock()
                            } else if (diff < minInms || BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                                // clock close enough, or connected through the cloud: nothing to do
                            } else if (diff > dayInms && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                Log.i(TAG, "Time is more then 2 days")
                                // A gap over 2 days, e.g. 3 days, is not corrected automatically.
                                // A local broadcast asks listeners to raise an alert instead.
                                val timeIntent =
                                    Intent()
                                timeIntent.action = "ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR"
                                val localBlBroadcastManager =
                                    LocalBroadcastManager.getInstance(context)
                                localBlBroadcastManager.sendBroadcast(timeIntent)
                            }
                        } catch (e: Exception) {e.printStackTrace()
                        }
                    }
                } else {
                    // Under TYPE_SET, byte 7 of a clock reply carries ACK or NACk. Any other value
                    // logs nothing.
                    if (Unito.getInstance().dailyClockSetMsgCategory
                            .equals(Const.TYPE_SET, true) && data[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && data[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2
                    ) {
                        if (data[7] == BLEConstant.ACK) {
                            Log.i(TAG, "Date Updated success")
                        } else if (data[7] == BLEConstant.NACk) {
                            Log.i(TAG, "Date Updated fail")
                        }
                    }
                }
            }
        } catch (e: Exception) {e.printStackTrace()}
    }
}
