package com.app.unito.jobs;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.alarm.broadcast.DailyClockSetBroadcast;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.WaterSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The water system's clock is checked at the start and by the daily alarm, and set when it drifts. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    /** Starts the app with the stand-in whose clock is off by the given time, past the home clock check (a 5 s timer). */
    private static WaterSystem startWithClockOff(long offsetMs) throws InterruptedException {
        WaterSystem ws = BleLink.install(new WaterSystem());
        ws.clockOffset = offsetMs;
        Screens.remember(ws);
        home = Screens.launch();
        // A real sleep, not looper time: the home check's 5 s timer runs on the wall clock.
        Thread.sleep(5500);
        // Two seconds of looper time for the check's request, the clock reply and any set.
        Screens.run(Duration.ofSeconds(2));
        return ws;
    }

    /**
     * Static because startWithClockOff, a static helper, sets it.
     */
    private static android.app.Activity home;

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void homeClockCheckSetsADriftingClock() throws Exception {
        WaterSystem ws = startWithClockOff(-TimeUnit.MINUTES.toMillis(10));
        assertTrue("offset " + ws.clockOffset, Math.abs(ws.clockOffset) < 2000);
    }

    @Test
    public void dailyAlarmSetsTheClockAndRearms() throws Exception {
        WaterSystem ws = startWithClockOff(0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(home).peekNextScheduledAlarm();
        assertEquals(DailyClockSetBroadcast.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm is due 4 hours ahead, within 2 minutes either way.
        assertEquals(TimeUnit.HOURS.toMillis(4), alarm.triggerAtTime - System.currentTimeMillis(), 120_000);

        ws.clockOffset = TimeUnit.MINUTES.toMillis(30);
        // The clock moves to the alarm's time first, so the re-armed alarm is measured from when
        // it fired.
        ShadowSystemClock.advanceBy(Duration.ofHours(4));
        alarms(home).fireAlarm(alarm);
        Screens.run(Duration.ofSeconds(2));
        assertTrue("offset " + ws.clockOffset, Math.abs(ws.clockOffset) < 2000);
        // re-armed for 4 hours later (Robolectric keeps alarms per context; the broadcast came through Home's)
        assertEquals(TimeUnit.HOURS.toMillis(4), alarms(home).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 120_000);
    }

    @Test
    public void clockLateByDaysIsSetOnlyWhenTheUserSaysYes() throws Exception {
        WaterSystem ws = startWithClockOff(-TimeUnit.DAYS.toMillis(3));
        assertEquals(home.getString(R.string.alert_clock_time_late), Screens.message());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.run(Duration.ofSeconds(2));
        assertTrue("offset " + ws.clockOffset, Math.abs(ws.clockOffset) < 2000);
    }

    @Test
    public void driftThresholds() throws Exception {
        // under 2 minutes: left as it is
        WaterSystem ws = startWithClockOff(-TimeUnit.MINUTES.toMillis(1));
        // Exactly unchanged: a 1-minute drift is under the 2-minute limit, so no set was sent.
        assertEquals(-TimeUnit.MINUTES.toMillis(1), ws.clockOffset);
        // over 2 days and the user says no: left as it is
        ws.clockOffset = TimeUnit.DAYS.toMillis(3);
        // A time change makes home check the clock again without restarting the app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Screens.run(Duration.ofMillis(100));
        Thread.sleep(5500);   // the home clock check asks 5 s (wall clock) after the change
        Screens.run(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.alert_clock_time_late), Screens.message());
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        Screens.run(Duration.ofSeconds(2));
        assertNull(Screens.dialog());
        // Exactly the 3-day offset: refusing sends no set at all.
        assertEquals(TimeUnit.DAYS.toMillis(3), ws.clockOffset);
    }
}
