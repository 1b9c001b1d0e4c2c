package com.app.unito.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.common.Const;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.fragment.UnitoShopWebViewFragment;
import com.github.anastr.speedviewlib.SpeedView;
import com.robinhood.ticker.TickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system-status and water screens, opened from the dashboard tiles of the program
 * started with the stand-in water system remembered (direct BLE), on a phone tall enough to show
 * the five tiles. Native graphics: the temperature screens style their degree sign from the
 * font, which only native graphics load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class WaterTest {

    private final WaterSystem ws = BleLink.install(new WaterSystem());
    private Activity home;

    private void start() {
        // start must come after the test's own field changes, since launching connects and reads
        // them.
        Screens.remember(ws);
        home = Screens.launch();
    }

    /** Opens a dashboard tile and lets the screen load from the water system. */
    private void open(int tile) {
        Screens.tap(home, home.getString(tile));
        Screens.run(Duration.ofSeconds(3));
    }

    private void back() {
        Screens.tap(home, R.id.llBack);
        Screens.run(Duration.ofSeconds(2));
    }

    private String ticker() {
        return ((TickerView) home.findViewById(R.id.fragment_boiling_water_tickerView)).getText();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, via its Robolectric
     * shadow, so images compare by resource id.
     */
    private int image(int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void systemStatusShowsTheConsumablesAndOpensTheShop() {
        ws.flavourDisinfection = 1;
        start();
        open(R.string.dashboard_system_status);
        // The consumable line is awaited rather than expected at once; the other values are
        // checked after it.
        Screens.await(() -> Screens.texts(home).contains("30 days\nor\n1.0 liters"), 88);
        assertTrue(Screens.texts(home).contains("Filter UNITO A1"));
        assertTrue(Screens.texts(home).contains(ws.filterPercent + "%"));
        assertTrue(Screens.texts(home).contains(String.valueOf(ws.disinfectionDays)));
        assertTrue(Screens.texts(home).contains(ws.flavourPercent + "%"));
        // A flavour-disinfection level of 1 shows the half image.
        assertEquals(R.drawable.flavor_disinfection_half, image(R.id.ivFalvourDisinfection));

        Screens.tap(home, R.id.fragment_system_status_all_tvCo2Shop);
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof UnitoShopWebViewFragment);
        // The CO2 shop link opens the shop with the CO2 page type in its arguments.
        assertEquals(Const.TYPE_CO2, Screens.top(home).requireArguments().getInt("SHOP_PAGE_TYPE"));
    }

    @Test
    public void boilingWaterTemperatureIsSetOnTheWaterSystem() {
        ws.boilDesired = 90;
        start();
        open(R.string.dashboard_boiling_water);
        assertEquals("90", ticker());
        Screens.tap(home, R.id.fragment_boiling_water_ivAdd);
        Screens.run(Duration.ofSeconds(2));
        assertEquals(91, ws.boilDesired);

        back();
        open(R.string.dashboard_boiling_water);
        assertEquals("91", ticker());

        // holding minus steps down every 102 ms; the value reached is sent once released
        Screens.hold(home, R.id.fragment_boiling_water_ivMinus, Duration.ofSeconds(1));
        Screens.run(Duration.ofSeconds(1));
        int held = Integer.parseInt(ticker());
        assertTrue(held + " after holding", held <= 86);
        assertEquals(held, ws.boilDesired);
    }

    @Test
    public void chilledWaterTemperatureIsSetAndARefusedOneIsTakenBack() {
        start();
        open(R.string.dashboard_chilled_water);
        assertEquals("6", ticker());
        Screens.tap(home, R.id.fragment_boiling_water_ivMinus);
        Screens.run(Duration.ofSeconds(2));
        assertEquals(5, ws.chillDesired);
        back();
        open(R.string.dashboard_chilled_water);
        assertEquals("5", ticker());

        // a chiller that goes no lower refuses 4 (NACK): the screen shows 5 again
        ws.chillMin = 5;
        Screens.tap(home, R.id.fragment_boiling_water_ivMinus);
        Screens.run(Duration.ofSeconds(2));
        // The refused 4 is never stored, and the ticker returns to 5.
        assertEquals(5, ws.chillDesired);
        assertEquals("5", ticker());
    }

    @Test
    public void sparklingLevelIsSetOnTheWaterSystem() {
        start();
        open(R.string.dashboard_sparkling_water);
        // Medium is the starting level; one plus writes soda level 6, which reads back as intense.
        assertTrue(Screens.texts(home).contains(home.getString(R.string.lbl_medium)));
        Screens.tap(home, R.id.fragment_sparkling_water_ivAdd);
        Screens.run(Duration.ofSeconds(2));
        assertEquals(6, ws.sodaLevel);

        back();
        open(R.string.dashboard_sparkling_water);
        assertTrue(Screens.texts(home).contains(home.getString(R.string.lbl_intense)));
        // intense is the top: plus leaves the needle at 6
        Screens.tap(home, R.id.fragment_sparkling_water_ivAdd);
        Screens.run(Duration.ofSeconds(2));
        assertEquals(6f, ((SpeedView) home.findViewById(R.id.fragment_sparkling_water_speedometer)).getSpeed(), 0f);
    }

    @Test
    public void sparklingButtonsHideWhenTheWaterSystemDoesNotAnswer() {
        start();
        ws.bootloader = true;
        open(R.string.dashboard_sparkling_water);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_sparkling_water_ivAdd).getVisibility());
        Screens.run(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.fragment_sparkling_water_ivAdd).getVisibility());
    }

    @Test
    public void flavouredWaterStrengthIsSetAndTheShopOpens() {
        ws.flavourDisinfection = 2;
        start();
        open(R.string.lbl_flavored_water);
        assertTrue(Screens.texts(home).contains(ws.flavourPercent + "%"));
        assertTrue(Screens.texts(home).contains("30 days\nor\n1.0 liters"));
        // Level 2 shows the empty flavoured-water image.
        assertEquals(R.drawable.flavored_water_empty, image(R.id.fragment_flavour_ivFilter));
        Screens.tap(home, home.getString(R.string.lbl_intense));
        Screens.run(Duration.ofSeconds(2));
        // Choosing intense writes flavour type 3; on reopening, the intense label's white text
        // marks it as the chosen one.
        assertEquals(3, ws.flavourType);

        back();
        open(R.string.lbl_flavored_water);
        int white = ContextCompat.getColor(home, R.color.colorWhite);
        assertEquals(white, ((TextView) home.findViewById(R.id.tvIntense)).getCurrentTextColor());
        Screens.tap(home, R.id.fragment_flavour_tvFilterShop);
        Screens.run(Duration.ofSeconds(2));
        // The filter shop link carries the flavoured-disinfection page type.
        assertEquals(Const.TYPE_FLAVORED_DIS_INFECTION, Screens.top(home).requireArguments().getInt("SHOP_PAGE_TYPE"));
    }

    /**
     * The hub takes its Wi-Fi over BLE and the app switches to the cloud (Socket.IO): the
     * dashboard raises no Bluetooth alarm, and the boiling-water screen asks the hub for its
     * water system and sets it through the cloud.
     */
    @Test
    public void theDashboardAndBoilingWaterWorkThroughTheCloud() {
        home = Screens.provisionedHub(Cloud.start(ws), "HomeNet", "secret-wifi");
        Screens.connectionSetup(home);
        Screens.tap(home, home.getString(R.string.txt_cloud));
        // Choosing cloud must bring up the socket and leave no direct BLE connection.
        Screens.await(() -> Unito.getInstance().isSocketConnected(), 88);
        assertFalse(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
        back();
        back();
        // Only dialogs shown after this count are checked, so alerts from the setup screens are
        // ignored.
        int shown = ShadowDialog.getShownDialogs().size();
        Screens.sleep(2500);   // the dashboard's consumable poll starts 2 s (wall clock) after it shows
        Screens.run(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getShownDialogs().stream().skip(shown).map(Screens::message).noneMatch(home.getString(R.string.alert_connect_device)::equals));

        open(R.string.dashboard_boiling_water);
        // Through the cloud, the ticker must read 95 and the plus button must be shown; both are
        // awaited before tapping.
        Screens.await(() -> "95".equals(ticker()) && home.findViewById(R.id.fragment_boiling_water_ivAdd).isShown(), 88);
        Screens.tap(home, R.id.fragment_boiling_water_ivAdd);
        Screens.await(() -> ws.boilDesired == 96, 88);
    }
}
