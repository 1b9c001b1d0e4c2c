/*
 * Keeps one wakeup alarm that delivers the DAILYCLOCKSET broadcast to DailyClockSetBroadcast and
 * saves its fire time under DAILYCLOCKSETTIME, so a later check reuses a fire time still in the
 * future instead of pushing it back. cancelAndRescheduleAlarm zeroes that time first, which forces
 * a fresh four-hour delay.
 */
package com.app.unito.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.app.unito.Unito
import com.app.unito.alarm.broadcast.DailyClockSetBroadcast
import com.app.unito.utils.pendingIntentFlag
import java.util.Calendar

class AlarmUtil(private val context: Context) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun checkAndSetFourHrAlarm() {
        val calendar = Calendar.getInstance()
        val mUnito = Unito.getInstance()
        val scheduleTime =
            mUnito.sharedPreferences.getLong("DAILYCLOCKSETTIME", 0)

        // Zero means no time is stored. A stored time at or after now is kept; otherwise the alarm
        // goes four hours from now, e.g. 10:15:42 becomes 14:15:00.
        if (scheduleTime != 0L && scheduleTime >= calendar.timeInMillis) {
            // Adding the remaining gap to now just restores the stored time.
            calendar.timeInMillis = calendar.timeInMillis + (scheduleTime - calendar.timeInMillis)
            scheduleDailyClockSet(calendar)
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 4)
            scheduleDailyClockSet(calendar)
        }
    }

    private fun scheduleDailyClockSet(calendar: Calendar) {
        // Only seconds are cleared, not milliseconds.
        calendar[Calendar.SECOND] = 0
        val mUnito = Unito.getInstance()
        mUnito.sharedPreferences.edit().putLong("DAILYCLOCKSETTIME", calendar.timeInMillis)
            .apply()

        val alarmIntent = Intent(context, DailyClockSetBroadcast::class.java)
        alarmIntent.action = "DAILYCLOCKSET"
        // Request code 101 and the action must stay the same as in cancelAndRescheduleAlarm, or
        // its cancel will not match this alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            101, alarmIntent, pendingIntentFlag
        )
        alarmManager[AlarmManager.RTC_WAKEUP, calendar.timeInMillis] = pendingIntent
    }

    fun cancelAndRescheduleAlarm() {
        val unito = Unito.getInstance()
        unito.sharedPreferences.edit().putLong("DAILYCLOCKSETTIME", 0).apply()

        val intentAlarm = Intent(context, DailyClockSetBroadcast::class.java)
        intentAlarm.action = "DAILYCLOCKSET"
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            101, intentAlarm, pendingIntentFlag
        )
        alarmManager.cancel(pendingIntent)
        checkAndSetFourHrAlarm()
    }
}
