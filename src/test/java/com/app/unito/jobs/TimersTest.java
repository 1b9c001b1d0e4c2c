package com.app.unito.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.common.ApsTimerService;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.fragment.IntervalFragment;
import com.app.unito.view.fragment.SterilizationFragment;
import com.app.unito.view.fragment.TimerDaysFragment;
import com.app.unito.view.fragment.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Timers and sterilization, from the dashboard's Settings tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TimersTest {

    /** Starts paired with the stand-in (as a connection and knob pairing leave it) and opens a Settings row. */
    static Activity open(WaterSystem ws, String row) {
        // The device and the paired flag are stored before launch so the app starts already
        // connected and paired, ready for Settings.
        Screens.remember(ws);
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", true).apply();
        Activity home = Screens.launch();
        Screens.tap(home, home.getString(R.string.dashboard_settings));
        Screens.run(Duration.ofSeconds(2));
        // Rows are found by their visible text, so row must match the English label, e.g.
        // "Timers".
        Screens.tap(home, row);
        Screens.run(Duration.ofSeconds(2));
        return home;
    }

    /**
     * Taps whatever view shows this text and runs two seconds, the usual move between timer
     * screens.
     */
    static void step(Activity home, String text) {
        Screens.tap(home, text);
        Screens.run(Duration.ofSeconds(2));
    }

    /**
     * Hours are set as hours, but the minute pickers take quarter indexes: 2 gives :30, so
     * pick(11, 0, 12, 2) means 11:00 to 12:30.
     */
    private static void pick(Activity home, int from, int fromQuarter, int to, int toQuarter) {
        ((NumberPicker) home.findViewById(R.id.npFromHour)).setValue(from);
        ((NumberPicker) home.findViewById(R.id.npFromMinute)).setValue(fromQuarter);
        ((NumberPicker) home.findViewById(R.id.npToHour)).setValue(to);
        ((NumberPicker) home.findViewById(R.id.npToMinute)).setValue(toQuarter);
    }

    @Test
    public void timersLoadSwitchAddEditEnableDeleteAndRepeatDays() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        Activity home = open(ws, "Timers");
        assertTrue(Screens.top(home) instanceof TimerFragment);
        assertTrue(Screens.texts(home).containsAll(java.util.List.of("07:00", "09:00", "17:00", "22:00")));

        // Timer 2 has intervals of its own, and the list swaps to them.
        step(home, "Timer 2");
        assertTrue(Screens.texts(home).containsAll(java.util.List.of("08:00", "12:00")));
        assertFalse(Screens.texts(home).contains("07:00"));

        // Timer 1's day list (the first "Sunday") selects timer 1 and opens its repeat days.
        step(home, "Sunday");
        assertTrue(Screens.top(home) instanceof TimerDaysFragment);
        step(home, "Sunday");
        step(home, "Save");
        // The repeat days are written as the days byte at index 0; 0x3F is bits 0 to 5 set.
        assertEquals(0x3F, ws.timer1[0]);
        assertTrue(Screens.top(home) instanceof TimerFragment);
        // Saving returns to the list with timer 1 selected and the first day box in its list
        // checked.
        assertTrue(home.findViewById(R.id.lbl_timer1).isSelected());
        assertFalse(home.findViewById(R.id.lbl_timer2).isSelected());
        assertTrue(((CheckBox) ((RecyclerView) home.findViewById(R.id.rvTimer1)).getChildAt(0).findViewById(R.id.cbDayName)).isChecked());
        assertTrue(Screens.texts(home).contains("07:00"));

        // Add 11:00 - 12:30 through the toolbar's add icon.
        Screens.tap(home, R.id.imgLogoRight);
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof IntervalFragment);
        pick(home, 11, 0, 12, 2);
        step(home, "Save");
        // The new interval lands in the third pair, indexes 5 and 6: 11:00 is 44 quarters with bit
        // 7 set for enabled, and 12:30 is 12×4+2 = 50.
        assertEquals(0x80 | 44, ws.timer1[5]);
        assertEquals(50, ws.timer1[6]);
        assertTrue(Screens.texts(home).containsAll(java.util.List.of("11:00", "12:30")));

        // Edit it to end at 13:00.
        step(home, "11:00");
        assertTrue(Screens.top(home) instanceof IntervalFragment);
        // Editing opens the pickers on the stored end hour, 12.
        assertEquals(12, ((NumberPicker) home.findViewById(R.id.npToHour)).getValue());
        pick(home, 11, 0, 13, 0);
        step(home, "Save");
        // 13:00 is 13×4 = 52 quarters.
        assertEquals(52, ws.timer1[6]);
        assertTrue(Screens.texts(home).contains("13:00"));

        // Switch the first interval off.
        ((ListView) home.findViewById(R.id.list_timer)).getChildAt(0).findViewById(R.id.btnEnable).performClick();
        Screens.run(Duration.ofSeconds(2));
        // Switching off clears bit 7 of the first start, leaving 28, i.e. 07:00.
        assertEquals(28, ws.timer1[1]);

        // Delete 17:00 - 22:00: the later interval moves up.
        Screens.longPress(home, "17:00");
        assertEquals(home.getString(R.string.alert_delete_interval), Screens.message());
        Screens.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Screens.run(Duration.ofSeconds(2));
        assertArrayEquals(new int[]{0x3F, 28, 36, 0x80 | 44, 52, 0x7F, 0x7F, 0x7F, 0x7F}, ws.timer1);
        assertFalse(Screens.texts(home).contains("17:00"));
        assertArrayEquals(ws.timer1, Unito.getInstance().getTimer1());
    }

    /** A timer running 24 hours takes no interval more, and its last interval stays. */
    @Test
    public void fullDayTimerRefusesAddingAndDeletingItsLastInterval() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        // Preloads timer 1 with all seven day bits (0x7F) and a single enabled interval from 0 to
        // 96 quarters, 00:00 to 24:00, the other pairs empty.
        System.arraycopy(new int[]{0x7F, 0x80, 96, 0x7F, 0x7F, 0x7F, 0x7F, 0x7F, 0x7F}, 0, ws.timer1, 0, 9);
        Activity home = open(ws, "Timers");
        assertTrue(Screens.texts(home).contains(home.getString(R.string.lbl_24_hours_operation)));

        // On a full day the add icon is refused: the list stays up with the validation alert.
        Screens.tap(home, R.id.imgLogoRight);
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof TimerFragment);
        assertEquals(home.getString(R.string.alert_add_inerval_validation), Screens.message());
        Screens.press(android.content.DialogInterface.BUTTON_POSITIVE);

        // Confirming the delete of the only interval is refused with the last-interval alert, and
        // index 1 keeps 0x80.
        Screens.longPress(home, home.getString(R.string.lbl_24_hours_operation));
        Screens.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Screens.run(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.alert_last_interval), Screens.message());
        assertEquals(0x80, ws.timer1[1]);
    }

    /** Record packing: quarter hours, enable bit 7, 0x7F empty; compaction keeps order; day bit 0 is Sunday. */
    @Test
    public void timerRecordsPackCompactAndMapDays() {
        // Takes the eight interval ints without the days byte and gives one row per pair as
        // {fromHour, fromMinute, toHour, toMinute, enabled}; an empty pair becomes 99s with enable
        // 0.
        int[][] rows = ApsTimerService.TimerFullIntervalsProtocolToDisplay(new int[]{0x7F, 0x7F, 0x80 | 29, 37, 68, 96, 0x7F, 0x7F});
        assertArrayEquals(new int[]{99, 99, 99, 99, 0}, rows[0]);
        // 0x80|29 is 07:15 enabled and 37 is 09:15; then 68 to 96 is 17:00 to 24:00 with enable 0.
        assertArrayEquals(new int[]{7, 15, 9, 15, 1}, rows[1]);
        assertArrayEquals(new int[]{17, 0, 24, 0, 0}, rows[2]);
        // With an all-99 row as second argument, the compacted rows pack back with the two real
        // intervals first, in their order, and 0x7F after them.
        int[][] compacted = ApsTimerService.MakeNewTimerIntervals(rows, new int[]{99, 99, 99, 99, 0});
        assertArrayEquals(new int[]{0x80 | 29, 37, 68, 96, 0x7F, 0x7F, 0x7F, 0x7F}, ApsTimerService.TimerDisplayFullIntervalsToProtocol(compacted));
        // Days 0x41 has bits 0 and 6 set, giving the first and last entries; packing that array
        // gives 0x41 back, and Calendar.SUNDAY maps to index 0.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 1}, ApsTimerService.DaysProtocolToArr(0x41));
        assertEquals(0x41, ApsTimerService.DaysArrayToProtocol(new int[]{1, 0, 0, 0, 0, 0, 1}));
        assertEquals(0, ApsTimerService.getCalendarDayIndex(java.util.Calendar.SUNDAY));
    }

    /** Drags the wheel by whole rows, slowly (10 moves a row, 100 ms apart), and holds still for 1 s before lifting (up brings the later rows). */
    private static void drag(View wheel, int rows) {
        // One row is taken as a fifth of the wheel's height, and the touch starts at its vertical
        // middle at x = 10.
        float row = wheel.getHeight() / 5f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // For rows = 3 there are 30 moves, the last at t + 3000 ms and three rows above the start.
        for (int i = 1; i <= rows * 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 10, y - row * i / 10f, 0));
        }
        // The lift comes one second after the last move at the same spot, so the gesture ends with
        // no movement before the finger leaves.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + rows * 1000 + 1000, MotionEvent.ACTION_UP, 10, y - row * rows, 0));
        Screens.run(Duration.ofSeconds(1));
    }

    @Test
    public void sterilizationLoadsAndSetsDaysAndTimeThroughTheWheel() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        // 0x12 has bits 1 and 4 set, shown as Monday and Thursday; 20 quarters is 05:00.
        ws.sterilizationDays = 0x12;
        ws.sterilizationTime = 20;
        Activity home = open(ws, "Sterilization");
        // From here on the water system answers after a radio round trip, not within the write.
        ws.replyMs = 30;
        assertTrue(Screens.top(home) instanceof SterilizationFragment);
        assertEquals("Monday , Thursday", ((TextView) home.findViewById(R.id.tv_days)).getText().toString());
        assertEquals("05:00", ((TextView) home.findViewById(R.id.tv_time)).getText().toString());

        // The days line opens the day list, where Monday is unticked and Saturday ticked: bits 4
        // and 6 give 0x50.
        step(home, "Monday , Thursday");
        step(home, "Monday");
        step(home, "Saturday");
        step(home, "Save");
        assertEquals(0x50, ws.sterilizationDays);
        assertEquals("Thursday , Saturday", ((TextView) home.findViewById(R.id.tv_days)).getText().toString());

        step(home, home.getString(R.string.txt_set));
        drag(home.findViewById(R.id.fragment_sterilization_add_time_np), 3);
        step(home, "Save");
        // three rows on from 05:00: the night window goes on at 22:00
        assertEquals(22 * 4 + 2, ws.sterilizationTime);
        // Setting the time leaves the saved days as they were; 90 quarters shows as 22:30 and is
        // cached as {22, 30}.
        assertEquals(0x50, ws.sterilizationDays);
        assertEquals(home.getString(R.string.lbl_done), Screens.message());
        assertEquals("22:30", ((TextView) home.findViewById(R.id.tv_time)).getText().toString());
        assertArrayEquals(new int[]{22, 30}, Unito.getInstance().getSterializationTime());
    }

    /** A refused time (no day set yet) leaves the cached time as the water system has it. */
    @Test
    public void refusedSterilizationTimeKeepsTheCachedTime() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        ws.sterilizationDays = 0;
        Activity home = open(ws, "Sterilization");
        ws.replyMs = 30;
        step(home, home.getString(R.string.txt_set));
        drag(home.findViewById(R.id.fragment_sterilization_add_time_np), 1);
        step(home, "Save");
        assertEquals(home.getString(R.string.alert_failed_sterilization), Screens.message());
        assertEquals(8, ws.sterilizationTime);
        assertArrayEquals(new int[]{2, 0}, Unito.getInstance().getSterializationTime());
    }
}
