package com.app.unito.jobs;

import android.app.Activity;
import android.content.DialogInterface;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.model.ConsumableModel;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.WaterSystem;
import com.app.unito.utils.Utils;
import com.app.unito.view.fragment.SettingFragment;
import com.app.unito.view.fragment.TankReplacementFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Consumables and their filter / CO2 history rows (the Settings rows that open the history lists are hidden), CO2 tank replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ConsumablesTest {

    /** The database outlives an application in the test JVM; each test starts with none. */
    @Before
    public void noHistory() throws InterruptedException {
        // Room refuses clearAllTables on the main thread, and the test thread is the main thread
        // under Robolectric. The join makes sure the tables are empty before the test body starts.
        Thread clear = new Thread(() -> Unito.getInstance().getDatabase().clearAllTables());
        clear.start();
        clear.join();
    }

    /** Runs the app until the condition holds (the consumable requests wait on timer threads). */
    static void until(BooleanSupplier done) {
        // Each round runs one second of app time, then sleeps 100 ms of real time so the timer
        // threads can progress. After 40 rounds it gives up without failing, so the caller's
        // assertions report the failure.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Screens.run(Duration.ofSeconds(1));
            Screens.sleep(100);
        }
        // One more second lets whatever followed the condition, such as a dialog or a database
        // write, settle before the caller asserts.
        Screens.run(Duration.ofSeconds(1));
    }

    /** Taps a consumable, confirms it and waits for the water system's answer. */
    private static void replace(Activity home, int item) {
        Screens.tap(home, item);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Waiting for either outcome lets a failed request show up in the caller's assertion
        // instead of a silent timeout.
        until(() -> Screens.message() != null && (Screens.message().equals(home.getString(R.string.lbl_done))
                || Screens.message().startsWith("Failed")));
    }

    private static List<ConsumableModel> history(boolean filters) {
        return filters ? Unito.getInstance().getDatabase().consumableDao().getAllFilterConsumables()
                : Unito.getInstance().getDatabase().consumableDao().getAllCOConsumables();
    }

    @Test
    public void replacingConsumablesSetsTheWaterSystemAndLeavesHistory() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        ws.flavourId = 0;
        Activity home = TimersTest.open(ws, "Consumables");
        // History rows are dated in this format with the day of the replacement.
        String today = Utils.getCurrentDateTime(System.currentTimeMillis(), Utils.DATE_FORMAT_DD_MM_YYYY);

        replace(home, R.id.tvUnitoB1);
        assertEquals(home.getString(R.string.lbl_done), Screens.message());
        assertEquals(2, ws.filterId);
        assertEquals(100, ws.filterPercent);
        assertEquals(365, ws.filterDays);
        // The filter taken out: UNITO A1 with 24 % of a new filter's 3000 L left.
        assertEquals(List.of(new ConsumableModel(true, today, "720", "UNITO A1", "L")), history(true));
        // Dismisses the done dialog so the next tap reaches the screen.
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // CO2 on a system without a flavour pouch: the cylinder taken out is still recorded.
        Screens.run(Duration.ofSeconds(1));
        replace(home, R.id.tvCo2);
        assertEquals(7, ws.co2Id);
        assertEquals(100, ws.co2Percent);
        assertEquals(List.of(new ConsumableModel(false, today, "153", "CO2 cylinder", "g")), history(false));
    }

    /** A flavour pouch on a system without a water filter is recorded from the pouch's own position. */
    @Test
    public void pouchReplacementReadsThePouchPosition() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        // A filter id of 0 leaves the system without a water filter.
        ws.filterId = 0;
        Activity home = TimersTest.open(ws, "Consumables");
        replace(home, R.id.tvFWater);
        assertEquals(100, ws.flavourPercent);
        ConsumableModel row = history(true).get(0);
        assertEquals("UNITO Flavor pouch", row.getFilterName());
        assertEquals("20", row.getStatus());
    }

    @Test
    public void co2TankReplacement() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        ws.co2Percent = 12;
        Activity home = TimersTest.open(ws, "CO2 tank replacement");
        assertTrue(Screens.top(home) instanceof TankReplacementFragment);
        // On opening, the screen stores the CO2 percent read from the water system under this key.
        assertEquals(12, Unito.getInstance().getSharedPreferences().getInt("CO2_TANK_REPLACEMENT", 0));
        Screens.tap(home, R.id.btnReplace);
        assertEquals(home.getString(R.string.alert_replace_co2_tank), Screens.message());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Two seconds of app time cover the write to the water system and the return to Settings.
        Screens.run(Duration.ofSeconds(2));
        assertEquals(100, ws.co2Percent);
        assertEquals(42, Unito.getInstance().getSharedPreferences().getInt("CO2_TANK_REPLACEMENT", 0));
        assertTrue(Screens.top(home) instanceof SettingFragment);
    }
}
