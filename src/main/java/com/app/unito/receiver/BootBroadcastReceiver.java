/*
 * On any broadcast it receives, schedules a repeating alarm that starts HomeVerificationService,
 * but only once a hub token has been stored.
 */
package com.app.unito.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.app.unito.Unito;
import com.app.unito.service.HomeVerificationService;
import com.app.unito.utils.UtilsKt;

import java.util.Calendar;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent intent) {
        if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""))) {
            setAlarmForTokenRefresh(pContext);
        }
    }

    private void setAlarmForTokenRefresh(Context context) {
        Calendar calendar = Calendar.getInstance();
        // The first run is 55 minutes from now, and the alarm then repeats at the same 55-minute
        // interval.
        calendar.add(Calendar.MINUTE, 55);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 55 and this intent identify the alarm. Cancelling it before setting it
        // keeps a single schedule, however many broadcasts arrive.
        PendingIntent pendingIntent = PendingIntent.getService(context, 55,
                new Intent(context, HomeVerificationService.class),UtilsKt.getPendingIntentFlag());
        alarmManager.cancel(pendingIntent);
        // Repeat every 55 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 55L * 60 * 1000, pendingIntent);
    }
}
