package com.app.unito.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.fragment.FlavorParametersFragment;
import com.app.unito.view.fragment.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The flavour and soda parameters (technical mode) and the faucet settings, opened from
 * Settings of the program started with the stand-in water system remembered (direct BLE).
 */
@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    private final WaterSystem ws = BleLink.install(new WaterSystem());
    private Activity home;

    /**
     * Starts the program paired with the stand-in (as a connection and knob pairing leave it),
     * opens Settings and, when asked, holds the General tab for technical mode.
     */
    private void settings(boolean technical) {
        Screens.remember(ws);
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", true).apply();
        home = Screens.launch();
        ((RecyclerView) home.findViewById(R.id.rvDashboard)).scrollToPosition(7);
        // The dashboard is first scrolled to position 7, then the app runs for a second, so the
        // Settings tile has been laid out before the tap finds it by its text.
        Screens.run(Duration.ofSeconds(1));
        Screens.tap(home, home.getString(R.string.dashboard_settings));
        Screens.run(Duration.ofSeconds(2));
        // Holding the General tab for 8 seconds is what switches Settings to technical mode, where
        // the parameter rows appear.
        if (technical) Screens.hold(home, R.id.tvGeneralTab, Duration.ofSeconds(8));
    }

    /** Taps a visible Settings row. */
    private void open(int row) {
        Screens.tap(home, home.getString(row));
        Screens.run(Duration.ofSeconds(3));
    }

    private void tap(int id) {
        Screens.tap(home, id);
        Screens.run(Duration.ofSeconds(2));
    }

    private EditText field(int list, int row, int id) {
        RecyclerView rv = home.findViewById(list);
        rv.scrollToPosition(row);
        Screens.run(Duration.ofMillis(200));
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // line depends on the scroll and the 200 ms run before it.
        return rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    /** Slides a seek bar to this progress with a finger, as a user does. */
    private void slide(int id, int progress) {
        SeekBar bar = home.findViewById(id);
        // The touch point is spread across the padded track in proportion to the progress, e.g.
        // width 600, padding 20 on each side, max 80 and progress 40 give 20 + 560 × 40 / 80 =
        // 300; the float divisor prevents integer truncation.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The up comes 100 ms after the down at the same x, a tap that lets the bar jump to that
        // progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Screens.run(Duration.ofSeconds(2));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Types into a field as a user does: clears it, then one key at a time. */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.getText().clear();
        // Appending one character at a time runs the field's text watchers after each key, as real
        // typing does.
        for (char c : text.toCharArray()) field.getText().append(c);
    }

    private String flavour(int row) {
        return field(R.id.rvFlavourParameters, row, R.id.etText).getText().toString();
    }

    @Test
    public void flavourParametersAreLoadedAndSaved() {
        settings(true);
        open(R.string.lbl_flavor_parameters);
        assertEquals("3.0", flavour(0));
        assertEquals("1.0", flavour(2));
        assertEquals("1000.0", flavour(10));
        assertEquals("30.0", flavour(11));
        assertFalse(home.findViewById(R.id.tvDone).isEnabled());

        type(field(R.id.rvFlavourParameters, 2, R.id.etText), "1.5");
        type(field(R.id.rvFlavourParameters, 10, R.id.etText), "1500");
        type(field(R.id.rvFlavourParameters, 11, R.id.etText), "60");
        tap(R.id.tvDone);
        assertArrayEquals(new int[]{15, 20, 30, 25, 15}, ws.flavourParams);
        // The threshold goes out as two bytes, low byte first: 1500 gives 220 and 5, because 5 ×
        // 256 + 220 = 1500; the last byte is the value typed into row 11.
        assertArrayEquals(new int[]{3, 50, 50, 1500 % 256, 1500 / 256, 60}, ws.flavourDisinfectionParams);
        // Done turns off again once the values are saved, so nothing is left unsaved.
        assertFalse(home.findViewById(R.id.tvDone).isEnabled());

        tap(R.id.llBack);
        open(R.string.lbl_flavor_parameters);
        assertEquals("1.5", flavour(2));
        assertEquals("1500.0", flavour(10));
        assertEquals("60.0", flavour(11));
    }

    @Test
    public void unsavedFlavourParametersAskBeforeLeavingAndAThresholdUnder100CannotBeSaved() {
        settings(true);
        open(R.string.lbl_flavor_parameters);
        EditText threshold = field(R.id.rvFlavourParameters, 10, R.id.etText);
        type(threshold, "50");
        assertFalse(home.findViewById(R.id.tvDone).isEnabled());
        // A threshold of 50 is under 100, so the field turns red and Done stays off.
        assertEquals(home.getColor(R.color.red), threshold.getCurrentTextColor());

        type(field(R.id.rvFlavourParameters, 11, R.id.etText), "90");
        type(threshold, "200");
        assertTrue(home.findViewById(R.id.tvDone).isEnabled());
        tap(R.id.llBack);
        assertTrue(Screens.texts(home).toString(), Screens.dialog() != null);
        // The neutral button keeps the user on the parameter screen with the edits in place.
        Screens.press(DialogInterface.BUTTON_NEUTRAL);
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof FlavorParametersFragment);
        tap(R.id.llBack);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof SettingFragment);
        // Leaving with the positive button sends nothing: 0xE8 and 0x03 still give 3 × 256 + 232 =
        // 1000, and the last byte is still 30.
        assertArrayEquals(new int[]{3, 50, 50, 0xE8, 0x03, 30}, ws.flavourDisinfectionParams);
    }

    @Test
    public void sodaParametersAreLoadedForReadingOnly() {
        settings(true);
        open(R.string.title_soda_parameters);
        assertEquals("2.0", field(R.id.rvSodaParameters, 1, R.id.doubleParameterEditText).getText().toString());
        assertEquals("30", field(R.id.rvSodaParameters, 7, R.id.intParameterEditText).getText().toString());
        assertEquals("2.5", field(R.id.rvSodaParameters, 30, R.id.doubleParameterEditText).getText().toString());
        EditText autofill = field(R.id.rvSodaParameters, 33, R.id.intParameterEditText);
        assertEquals(String.valueOf(ws.autoFill), autofill.getText().toString());
        assertFalse(autofill.isEnabled());
        assertFalse(home.findViewById(R.id.tvDone).isEnabled());
        tap(R.id.llBack);
        assertTrue(Screens.top(home) instanceof SettingFragment);
    }

    @Test
    public void faucetTimersAreSetOnTheWaterSystem() {
        settings(false);
        open(R.string.txt_faucet_settings);
        assertEquals("2.5", text(R.id.tvFlushTimerCount));
        assertEquals("6", text(R.id.tvAutoFillTimerCount));
        slide(R.id.seekBarFlushTimer, 40);
        // The flush bar's progress goes to the water system unchanged; on reopening, the 40 sent
        // shows as "4.0".
        assertEquals(40, ws.flush[0]);
        slide(R.id.seekBarAutoFillTimer, 8);
        // Progress 8 reaches the water system as 12, so the autofill value is not the bar's
        // progress; the double-click bar below sends 20 for progress 16.
        assertEquals(12, ws.singleClickTime);
        tap(R.id.tvDoubleClick);
        assertEquals("10", text(R.id.tvAutoFillTimerCount));
        slide(R.id.doubleSeekBarAutoFillTimer, 16);
        assertEquals(20, ws.autoFill);

        tap(R.id.llBack);
        open(R.string.txt_faucet_settings);
        assertEquals("4.0", text(R.id.tvFlushTimerCount));
        assertEquals("12", text(R.id.tvAutoFillTimerCount));
        tap(R.id.tvDoubleClick);
        // Values reread after reopening show that the water system, not the screen, kept the
        // settings.
        assertEquals("20", text(R.id.tvAutoFillTimerCount));
    }
}
