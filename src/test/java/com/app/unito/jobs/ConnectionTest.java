/*
 * Runs the app's connection screens end to end under Robolectric against a WaterSystem reached
 * through BleLink and, in some tests, the Cloud. Each test installs a system, launches the home
 * activity and moves through screens by tapping texts and ids. The helpers share the `ws` and
 * `home` fields, and most of them advance the main looper a fixed time after a tap because the
 * screens act on timers. Results are read from on-screen texts, the resource an ImageView's
 * drawable came from, its color filter, SharedPreferences, and the state of the system and the
 * cloud. Two tests send frames straight to the app to check how replies are routed and validated.
 */
package com.app.unito.jobs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.fragment.AllSystemStatusFragment;
import com.app.unito.view.fragment.CommunicationFragment;
import com.app.unito.view.fragment.ConnectionSetupFragment;
import com.app.unito.view.fragment.DashboardFragment;
import com.app.unito.view.fragment.DiagnosticFragment;
import com.app.unito.view.fragment.SetUpHubFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard, finding and connecting a device, connection setup, hub Wi-Fi provisioning,
 * the cloud link (Socket.IO and MQTT), communication and diagnostics, each
 * from the program's start through the stand-in water system, hub and cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * A link drawn as lost is checked by comparing an image's color filter with this one.
     */
    private static final PorterDuffColorFilter RED = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

    private WaterSystem ws;
    private Activity home;

    @Test
    public void dashboardShowsTheSystemPollsConsumablesAndOpensItsScreens() {
        ws = BleLink.install(new WaterSystem());
        ws.sodaTank = 20;
        ws.flavourPercent = 64;
        Screens.remember(ws);
        home = Screens.launch();
        // Launch connects to the remembered system. The dashboard shows its temperatures and the
        // low-soda text that follows from sodaTank 20.
        assertTrue(Screens.texts(home).containsAll(List.of("95°", "6°", home.getString(R.string.soda_state_low))));
        // No consumable is low yet, so the System status tile shows no alert icon.
        assertEquals(View.GONE, tile(R.string.dashboard_system_status).findViewById(R.id.ivAlert).getVisibility());

        // The 5% filter goes unnoticed until the next poll. Leaving and then returning to the
        // dashboard starts that poll, which raises the alert.
        ws.filterPercent = 5;
        settings();
        back();
        Screens.sleep(2500); // the consumable poll starts 2 s after the dashboard shows again
        Screens.run(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, tile(R.string.dashboard_system_status).findViewById(R.id.ivAlert).getVisibility());
        // Tile 7 is scrolled into view so the flavour percentage can be found among the laid-out
        // texts.
        scroll(7);
        assertTrue(Screens.texts(home).contains("64%"));

        // Returning to the top brings the System status tile back into view for the tap.
        scroll(0);
        tap("System status");
        assertTrue(Screens.top(home) instanceof AllSystemStatusFragment);
    }

    @Test
    public void deviceIsFoundConnectedIdentifiedAndRemembered() {
        openSetup();
        tap("Connect");
        // The scan lists both the system and its hub by name.
        assertTrue(Screens.texts(home).containsAll(List.of(ws.name, ws.hubName)));
        tap(ws.name);
        // Five seconds of looper time covers connecting and identification.
        Screens.run(Duration.ofSeconds(5));
        assertTrue(Screens.top(home) instanceof ConnectionSetupFragment);
        assertEquals("ic_correct", icon(R.id.img_water_system));
        // The address is stored and auto-connect turned on.
        assertEquals(ws.address, prefs().getString("LASTWATERSYSTEMCONNECT", ""));
        assertTrue(prefs().getBoolean("AUTOCONNECTENABLE", false));

        // Going back twice returns to the dashboard, which now shows live values.
        back();
        back();
        scroll(0);
        assertTrue(Screens.texts(home).contains("95°"));
    }

    @Test
    public void identificationTurnsAwayAWaterSystemWithoutItsCodeAndAHubWithoutItsSystem() {
        openSetup();
        // When identification fails, the app shows the upgrade alert, stores no address and drops
        // the link.
        ws.oemCodeOk = false;
        connect(ws.name);
        assertEquals(home.getString(R.string.alert_message_oem_code_upgrade_required), message());
        assertEquals("", prefs().getString("LASTWATERSYSTEMCONNECT", ""));
        assertFalse(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
        Screens.press(BUTTON_POSITIVE);

        back();
        mode("Hub");
        // With hubLinked false the hub is found but not its system, so it is refused and its
        // address is not stored.
        ws.hubLinked = false;
        connect(ws.hubName);
        assertEquals(home.getString(R.string.alert_failed_connect_hub), message());
        assertEquals("", prefs().getString("LASTHUBCONNECT", ""));
    }

    @Test
    public void knobPairingPairsAndSetsTheClockAndClearForgetsTheDevice() {
        openSetup();
        connect(ws.name);
        // The start-up clock check runs first, so the 3-hour drift set next can only be corrected
        // by pairing.
        homeClockChecked();
        ws.clockOffset = TimeUnit.HOURS.toMillis(3);
        tap("Knob pairing");
        assertEquals(home.getString(R.string.alert_please_click_the_knob), message());
        // pairingMode is 1 while the app waits for the knob and 2 once pairing is done.
        assertEquals(1, ws.pairingMode);
        ws.pressKnob();
        Screens.run(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.pairing_setup), message());
        assertEquals(2, ws.pairingMode);
        assertTrue(prefs().getBoolean("WATER_SYSTEM_PAIRED", false));
        // Pairing also sets the clock: the 3-hour offset ends up under 5 s.
        assertTrue(Math.abs(ws.clockOffset) < 5000);
        Screens.press(BUTTON_POSITIVE);

        // Clear drops the device. The default "?" proves the stored address was written as empty
        // rather than left unset.
        tap("Clear");
        assertEquals("transperent_round_image", icon(R.id.img_water_system));
        assertEquals("", prefs().getString("CONNECTED_DEVICE_ADDRESS", "?"));
        assertFalse(prefs().getBoolean("AUTOCONNECTENABLE", true));
        assertFalse(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
    }

    @Test
    public void knobNotPressedEndsPairingAndADriftOfDaysOnlyWarns() {
        openSetup();
        connect(ws.name);
        homeClockChecked();
        tap("Knob pairing");
        // With no knob press, 12 s of looper time lets pairing give up, yet the pairing mode still
        // ends at 2.
        Screens.run(Duration.ofSeconds(12));
        assertEquals(home.getString(R.string.alert_knob_press_is_not_detected_msg), message());
        assertEquals(2, ws.pairingMode);
        Screens.press(BUTTON_POSITIVE);

        long drift = TimeUnit.DAYS.toMillis(5);
        ws.clockOffset = drift;
        tap("Knob pairing");
        ws.pressKnob();
        Screens.run(Duration.ofSeconds(3));
        // A 5-day drift is not set during pairing: the offset stays within 5 s of it and the
        // late-clock alert shows instead.
        assertEquals(drift, ws.clockOffset, 5000);
        assertEquals(home.getString(R.string.alert_clock_time_late), message());
    }

    @Test
    public void modesSwitchBetweenTheWaterSystemAndTheHubWhoseStatusIsPolled() {
        ws = BleLink.install(new WaterSystem());
        Screens.remember(ws);
        home = Screens.launch();
        settings();
        tap("Connection setup");
        assertEquals("ic_correct", icon(R.id.img_water_system));

        // Hub mode connects the hub and clears the direct system's icon.
        mode("Hub");
        connect(ws.hubName);
        assertEquals(ws.hubAddress, prefs().getString("LASTHUBCONNECT", ""));
        assertEquals("ic_correct", icon(R.id.img_hub_system));
        assertEquals("transperent_round_image", icon(R.id.img_water_system));
        assertFalse(RED.equals(image(R.id.img_hub_system).getColorFilter()));
        // After the hub loses its system, the periodic hub status check tints the hub icon red
        // within 8 s of looper time.
        ws.hubLinked = false;
        Screens.run(Duration.ofSeconds(8));
        assertEquals(RED, image(R.id.img_hub_system).getColorFilter());

        // Switching back reconnects the system directly and stores its address again.
        mode("Direct");
        assertEquals("ic_correct", icon(R.id.img_water_system));
        assertEquals("transperent_round_image", icon(R.id.img_hub_system));
        assertEquals(ws.address, prefs().getString("CONNECTED_DEVICE_ADDRESS", ""));
    }

    @Test
    public void communicationShowsEachLinkOfTheHub() {
        openSetup();
        tap("Communication");
        // In direct mode, Communication only shows an alert.
        assertEquals(home.getString(R.string.alert_communication_direct), message());
        Screens.press(BUTTON_POSITIVE);

        mode("Hub");
        connect(ws.hubName);
        tap("Communication");
        assertTrue(Screens.top(home) instanceof CommunicationFragment);
        assertEquals("ic_correct", icon(R.id.imgWaterSystem));
        assertEquals("ic_correct", icon(R.id.imgHub));
        // The hub has no Wi-Fi yet, so its Wi-Fi icon shows disconnected.
        assertEquals("ic_disconnected", icon(R.id.imgWifiHub));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.llHood).getVisibility());

        ws.hubLinked = false;
        // Tapping the right-hand logo asks again, and the lost system link now shows.
        Screens.tap(home, R.id.imgLogoRight);
        Screens.run(Duration.ofSeconds(2));
        assertEquals("ic_disconnected", icon(R.id.imgWaterSystem));
    }

    @Test
    public void diagnosticsPageIsFilledFromTheWaterSystemEveryFewSeconds() {
        ws = BleLink.install(new WaterSystem());
        // Equal values make the first two data bytes of the page known: 91 and 91.
        ws.boilTemp = 91;
        ws.boilDesired = 91;
        Screens.remember(ws);
        home = Screens.launch();
        settings();
        // Holding the General tab for 8 s comes before Diagnostics can be tapped.
        Screens.hold(home, R.id.tvGeneralTab, Duration.ofSeconds(8));
        Screens.run(Duration.ofSeconds(2));
        tap("Diagnostics");
        assertTrue(Screens.top(home) instanceof DiagnosticFragment);
        WebView page = home.findViewById(R.id.wvData);
        // The page is filled by a JavaScript call. Its first argument is JSON with Length 14 and
        // the data bytes, and its later arguments end with the system's name.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:fillContent('{\"Length\":14,\"Data\":[91,91,"));
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("','en',true,false,'" + ws.name + "')"));

        ws.boilDesired = 70;
        ws.boilTemp = 70;
        // Four seconds of looper time are enough for the page to be refilled with 70, so the data
        // keeps being polled.
        Screens.run(Duration.ofSeconds(4));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:fillContent('{\"Length\":14,\"Data\":[70,70,"));
    }

    /** Replies that come through the cloud reach the same screens as over Bluetooth. */
    @Test
    public void cloudRepliesAreRoutedByPageAsOverBluetooth() {
        ws = BleLink.install(new WaterSystem());
        home = Screens.launch();
        // Collects, in arrival order, the action of each local broadcast the app sends for these
        // pages.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"COMMUNICATIONcom.app.unito", "HUBMACADDRESScom.app.unito", "HUBIPADDRESScom.app.unito",
                "DIR_NOTIFICATIONcom.app.unito", "DIAGNOSTIC", "CONNECTION_SETUPcom.app.unito"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // Each row pairs a page name with a request whose answer must reach that page. The last
        // row sends a hub-communication answer while on connection setup, and it must arrive as
        // CONNECTION_SETUP, not COMMUNICATION.
        Object[][] asked = {{BLEConstant.PAGE_COMMUNICATION, BLEConstant.getRequestForHubCommunication()},
                {BLEConstant.PAGE_HUBMACADDRESS, BLEConstant.getRequestForHubMacAddress()},
                {BLEConstant.PAGE_HUBIPADDRESS, BLEConstant.getRequestForHubIPAddress()},
                {BLEConstant.PAGE_HOME, BLEConstant.getRequestForDIRNotification()},
                {BLEConstant.PAGE_DIAGNOSTIC, BLEConstant.getRequestForDiagnostic()},
                {BLEConstant.PAGE_CONNECTION_SETUP, BLEConstant.getRequestForHubCommunication()}};
        for (Object[] request : asked) {
            // The page name set before each reply decides where the app sends it.
            Unito.getInstance().setPagename((String) request[0]);
            Unito.getInstance().sendBroadcastForResponse(ws.answer((byte[]) request[1], true));
        }
        // A copy of a valid answer with byte 7 changed must be dropped, since the expected list
        // has no seventh action.
        byte[] broken = ws.answer(BLEConstant.getRequestForHubCommunication(), true);
        broken[7]++;
        Unito.getInstance().sendBroadcastForResponse(broken);
        Screens.run(Duration.ofSeconds(1));
        assertEquals(List.of("COMMUNICATIONcom.app.unito", "HUBMACADDRESScom.app.unito", "HUBIPADDRESScom.app.unito",
                "DIR_NOTIFICATIONcom.app.unito", "DIAGNOSTIC", "CONNECTION_SETUPcom.app.unito"), heard);
    }

    @Test
    public void framesPassTheCheckOnlyWhole() {
        ws = BleLink.install(new WaterSystem());
        Screens.launch();
        byte[] reply = ws.answer(BLEConstant.getRequestForFlavor(), false);
        // The frame's second-to-last byte is at least 0x80, so the check must handle a byte that
        // is negative in Java.
        assertTrue((reply[reply.length - 2] & 0xFF) >= 0x80);
        // checkMessage is given the frame together with its own bytes 3 and 4.
        assertTrue(BLEConstant.checkMessage(reply, reply[3], reply[4]));
        // Requests the app builds pass the same check.
        for (byte[] request : new byte[][]{BLEConstant.getRequestForHubCommunication(), BLEConstant.setRequestForPairing(BLEConstant.PAIRING_SET_01),
                BLEConstant.setRequestForWaterSystemIdentification()}) {
            assertTrue(BLEConstant.checkMessage(request, request[3], request[4]));
        }
        // Four broken frames each fail against the good frame's bytes 3 and 4: byte 8 changed, the
        // last byte cut off, the last byte zeroed, and eight zero bytes.
        byte[] changed = reply.clone();
        changed[8]++;
        byte[] cut = java.util.Arrays.copyOf(reply, reply.length - 1);
        byte[] unended = reply.clone();
        unended[unended.length - 1] = 0;
        for (byte[] bad : new byte[][]{changed, cut, unended, new byte[8]}) {
            assertFalse(BLEConstant.checkMessage(bad, reply[3], reply[4]));
        }
    }

    @Test
    public void hubTakesItsWifiOverBluetoothAndIsThenReachedThroughTheCloudOverSocketIo() {
        ws = BleLink.install(Cloud.start(new WaterSystem()));
        home = Screens.launch();
        settings();
        tap("Connection setup");
        mode("Hub");
        connect(ws.hubName);
        // Provisioning over Bluetooth opens hub setup, which shows the hub's MAC.
        Screens.provisioning(home);
        Screens.await(() -> Screens.top(home) instanceof SetUpHubFragment, 80);
        assertTrue(Screens.texts(home).contains(ws.hubMac));
        // The short password reaches the hub, but verification fails and the hub stays
        // unprovisioned.
        Screens.wifi(home, "HomeNet", "short");
        assertEquals(home.getString(R.string.alert_verification_failed), Screens.message());
        assertEquals("short", ws.password);
        assertFalse(ws.provisioned);
        Screens.press(BUTTON_NEUTRAL);
        Screens.run(Duration.ofSeconds(2));

        // The second attempt, with a valid password, provisions the hub and registers the home.
        Screens.provisioning(home);
        Screens.wifi(home, "HomeNet", "secret-wifi");
        assertEquals(home.getString(R.string.alert_provisioning_success), Screens.message());
        assertTrue(ws.provisioned);
        // the push token the app got at its start goes with the home registration
        String pushToken = prefs().getString("PUSHNOTIFICATIONTOKEN", "");
        assertFalse(pushToken.isEmpty());
        assertEquals(pushToken, Cloud.homes.get(ws.hubToken).users.get(Unito.getInstance().getAndroidId()).pushToken);
        // After provisioning, HubOtaUpdateButtonEnable is stored as "1".
        assertEquals("1", prefs().getString("HubOtaUpdateButtonEnable", "0"));
        Screens.press(BUTTON_NEUTRAL);
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof DashboardFragment);

        settings();
        tap("Connection setup");
        Screens.tap(home, "Cloud");
        // Cloud mode connects the socket and stores the hub's MAC as the connected hub.
        Screens.await(() -> Unito.getInstance().isSocketConnected() && ws.hubMac.equals(prefs().getString("CONNECTED_HUB_MAC_ADDRESS", "")), 80);
        // 25 s of looper time pass without the unable-to-connect alert.
        Screens.run(Duration.ofSeconds(25));
        assertNotEquals(home.getString(R.string.alert_unable_to_connect), Screens.message());
        assertEquals("ic_correct", icon(R.id.img_cloud_system));
        assertFalse(RED.equals(image(R.id.img_cloud_system).getColorFilter()));
        tap("Communication");
        // Through the cloud, the hub's Wi-Fi icon stays connected while the lost system link shows
        // as disconnected.
        ws.hubLinked = false;
        Screens.tap(home, R.id.imgLogoRight);
        Screens.await(() -> "ic_disconnected".equals(icon(R.id.imgWaterSystem)), 80);
        assertEquals("ic_correct", icon(R.id.imgWifiHub));
    }

    @Test
    public void wifiBoardIsProvisionedAfterItsKnobAndThenReachedThroughMqtt() {
        WaterSystem board = new WaterSystem();
        board.name = "UNITOWsInf40";
        // This board has no hub name; it is provisioned on its own after a knob press.
        board.hubName = null;
        ws = BleLink.install(Cloud.start(board));
        home = Screens.launch();
        settings();
        tap("Connection setup");
        connect(ws.name);
        Screens.provisioning(home);
        // Before Wi-Fi is asked for, the app waits for the knob press and then shows the setup
        // alert.
        Screens.await(() -> home.getString(R.string.alert_please_click_the_knob).equals(Screens.message()), 80);
        ws.pressKnob();
        Screens.await(() -> home.getString(R.string.provisioning_setup).equals(Screens.message()), 80);
        Screens.press(BUTTON_POSITIVE);
        Screens.wifi(home, "HomeNet", "secret-wifi");
        assertEquals(home.getString(R.string.alert_provisioning_success), Screens.message());
        assertTrue(ws.provisioned);
        Screens.press(BUTTON_NEUTRAL);
        Screens.run(Duration.ofSeconds(2));

        settings();
        tap("Connection setup");
        Screens.tap(home, "Cloud");
        // In cloud mode this board is reached over MQTT, not over the socket.
        Screens.await(() -> Unito.getInstance().isMQTTConnect() && "ic_correct".equals(icon(R.id.img_cloud_system)), 80);
        Screens.run(Duration.ofSeconds(8));
        assertFalse(RED.equals(image(R.id.img_cloud_system).getColorFilter()));
        tap("Communication");
        Screens.await(() -> "ic_correct".equals(icon(R.id.imgWifiHub)), 80);
    }

    /** Starts with nothing remembered and opens Settings, then Connection setup. */
    private void openSetup() {
        ws = BleLink.install(new WaterSystem());
        home = Screens.launch();
        settings();
        tap("Connection setup");
    }

    /** Scrolls the dashboard down to its Settings tile and taps it. */
    private void settings() {
        scroll(7);
        tap("Settings");
    }

    /**
     * The second of looper time lets the RecyclerView lay out the tile it scrolled to.
     */
    private void scroll(int tile) {
        ((RecyclerView) home.findViewById(R.id.rvDashboard)).scrollToPosition(tile);
        Screens.run(Duration.ofSeconds(1));
    }

    /** Connect, then the device's row in the scan list. */
    private void connect(String name) {
        tap("Connect");
        tap(name);
        // Five seconds of looper time covers the scan pick, connecting and identification.
        Screens.run(Duration.ofSeconds(5));
    }

    /** A mode segment; the app switches 2 s (wall clock) after the tap. */
    private void mode(String segment) {
        Screens.tap(home, segment);
        // 2.3 s of real sleep covers the app's 2 s delay, and 4 s of looper time lets the switch
        // and reconnect finish.
        Screens.sleep(2300);
        Screens.run(Duration.ofSeconds(4));
    }

    /** Home checks the water-system clock 5 s (wall clock) after a connection; lets that pass. */
    private static void homeClockChecked() {
        // 5.5 s of real sleep covers the 5 s delay, and a second of looper time lets the check's
        // reply arrive.
        Screens.sleep(5500);
        Screens.run(Duration.ofSeconds(1));
    }

    private void tap(String text) {
        Screens.tap(home, text);
        Screens.run(Duration.ofSeconds(2));
    }

    private void back() {
        Screens.tap(home, R.id.llBack);
        Screens.run(Duration.ofSeconds(2));
    }

    /**
     * Only tiles laid out at the moment are searched, so a tile must be scrolled into view first;
     * otherwise this throws AssertionError.
     */
    private View tile(int name) {
        RecyclerView tiles = home.findViewById(R.id.rvDashboard);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView title = tiles.getChildAt(i).findViewById(R.id.tvDashboard);
            if (title.getText().toString().equals(home.getString(name))) return tiles.getChildAt(i);
        }
        throw new AssertionError("no tile " + home.getString(name));
    }

    private ImageView image(int id) {
        return home.findViewById(id);
    }

    private String icon(int id) {
        // Returns the entry name of the resource the image's drawable was created from, such as
        // ic_correct, read through Robolectric's shadow.
        return home.getResources().getResourceEntryName(shadowOf(image(id).getDrawable()).getCreatedFromResId());
    }

    /** The message of the alert on top; null when none (or only a progress dialog) shows. */
    private static String message() {
        // Fails at once when no alert shows, so callers never compare against null.
        assertNotNull(Screens.message());
        return Screens.message();
    }

    private static SharedPreferences prefs() {
        return Unito.getInstance().getSharedPreferences();
    }
}
