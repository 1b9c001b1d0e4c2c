package com.app.unito.jobs;

import android.app.Activity;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;
import com.app.unito.standin.WifiLink;
import com.app.unito.utils.UtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Versions, the cloud's firmware check and download, and flashing the water system and hub. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /**
     * The Home activity under test; start and provisionedHub set it, and the first test replaces
     * it after the app restarts.
     */
    private Activity home;

    /** A water system whose answers can be held back, refused or lost, as over a bad link. */
    static class Flaky extends WaterSystem {
        /**
         * silent withholds every answer; dropWrites withholds only the answers to write frames.
         */
        boolean silent, dropWrites;
        /**
         * How many write frames still get a refused reply; each refusal counts it down to 0.
         */
        int refuseWrites;

        /**
         * Returning null means the device gives no answer to that frame.
         */
        @Override
        public synchronized byte[] answer(byte[] f, boolean overHub) {
            // A frame counts as a write only when it has at least two bytes and begins 0x55, 0x02.
            boolean write = f.length > 1 && f[0] == 0x55 && f[1] == 0x02;
            if (silent || write && dropWrites) return null;
            byte[] reply = super.answer(f, overHub);
            // The reply is refused by zeroing its byte 10; the null check covers frames the base
            // device does not answer.
            if (write && refuseWrites > 0 && reply != null) {
                refuseWrites--;
                reply[10] = 0;
            }
            return reply;
        }
    }

    @Test
    public void refreshDownloadsTheNewImageAndUpdateFlashesTheWaterSystem() {
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        start(ws);
        versions();
        assertTrue(Screens.texts(home).contains("24.03.15.1 (H020)"));
        // The update button stays disabled until the refresh icon has fetched a newer image.
        assertFalse(home.findViewById(R.id.tvWaterSystemVersionUpdate).isEnabled());

        Screens.tap(home, R.id.imgLogoRight);
        Screens.await(() -> home.findViewById(R.id.tvWaterSystemVersionUpdate).isEnabled(), 30);
        Screens.tap(home, R.id.tvWaterSystemVersionUpdate);
        Screens.await(() -> home.getString(R.string.alert_updating_finished).equals(Screens.message()), 60);
        assertEquals("2405011", ws.wsVersion);
        assertFalse(ws.bootloader);

        Screens.press(BUTTON_POSITIVE);
        // home is reassigned from what run returns, so the later lookups use that activity.
        home = Screens.run(Duration.ofSeconds(10));
        versions();
        assertTrue(Screens.texts(home).contains("24.05.01.1 (H020)"));
    }

    @Test
    public void aLostAnswerFailsTheFlashTheBootloaderIsFoundAgainAndARefusedWriteIsRetried() {
        // The cast holds because installing the device hands back the same Flaky instance.
        Flaky ws = (Flaky) BleLink.install(Cloud.start(new Flaky()));
        start(ws);
        versions();
        Screens.tap(home, R.id.imgLogoRight);
        Screens.await(() -> home.findViewById(R.id.tvWaterSystemVersionUpdate).isEnabled(), 30);
        // Dropping writes only after the image is ready makes the flash fail once the device is
        // already in its bootloader.
        ws.dropWrites = true;
        Screens.tap(home, R.id.tvWaterSystemVersionUpdate);
        String failed = home.getString(R.string.alert_ble_disconnected, home.getString(R.string.ota_update_failed));
        Screens.await(() -> failed.equals(Screens.message()), 60);
        // A failed flash leaves the device in its bootloader with its old version.
        assertTrue(ws.bootloader);
        assertEquals("2403151", ws.wsVersion);

        // the screen reads the versions again: no answer but the bootloader's, so the stored image is offered
        ws.dropWrites = false;
        // One refused write lets the second flash run only if that write is retried.
        ws.refuseWrites = 1;
        Screens.press(BUTTON_POSITIVE);
        Screens.await(() -> home.findViewById(R.id.tvWaterSystemVersionUpdate).isEnabled(), 30);
        Screens.run(Duration.ofSeconds(2));   // taps within 2 s of the device's last answer are not taken
        Screens.tap(home, R.id.tvWaterSystemVersionUpdate);
        Screens.await(() -> home.getString(R.string.alert_updating_finished).equals(Screens.message()), 60);
        assertEquals(0, ws.refuseWrites);
        assertEquals("2405011", ws.wsVersion);
    }

    @Test
    public void aDamagedImageIsNotKept() throws IOException {
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        // one written byte of the image no longer matches its line's checksum
        List<String> lines = Files.readAllLines(Cloud.wsImage().toPath());
        String line = lines.get(2);
        lines.set(2, line.substring(0, 100) + (line.charAt(100) == '0' ? '1' : '0') + line.substring(101));
        Files.write(Cloud.wsImage().toPath(), lines);
        start(ws);
        versions();
        Screens.tap(home, R.id.imgLogoRight);
        // the check's own message and the failed download's, in either order
        Screens.await(() -> ShadowDialog.getShownDialogs().stream().map(Screens::message).filter(m -> m != null && (m.equals(home.getString(R.string.alert_checksum_error))
                || m.equals(home.getString(R.string.version_update_failed)))).distinct().count() == 2, 30);
        assertFalse(home.findViewById(R.id.tvWaterSystemVersionUpdate).isEnabled());
        // An empty DIR_MODE_OTA_FILE_PATH means no image path was stored.
        assertEquals("", Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", ""));
    }

    @Test
    public void aSystemOnTheCloudsVersionIsOfferedNothing() {
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        ws.wsVersion = "2405011";
        start(ws);
        versions();
        Screens.tap(home, R.id.imgLogoRight);
        // A non-empty OTA_FILE_BASE_URL shows the cloud check has answered; the five seconds after
        // it give a late offer time to appear.
        Screens.await(() -> !Unito.getInstance().getSharedPreferences().getString("OTA_FILE_BASE_URL", "").isEmpty(), 30);
        Screens.run(Duration.ofSeconds(5));
        assertFalse(home.findViewById(R.id.tvWaterSystemVersionUpdate).isEnabled());
        assertEquals("", Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", ""));
    }

    @Test
    public void aVanishedSystemGivesWayToTheStrongestInRange() {
        Flaky ws = (Flaky) BleLink.install(Cloud.start(new Flaky()));
        // Both devices answer after 120 ms.
        ws.replyMs = 120;
        WaterSystem near = new WaterSystem();
        near.name = "UNITOWsInf22";
        near.address = "C8:2E:18:A0:00:37";
        near.hubName = null;
        near.rssi = -41;
        near.wsVersion = "2404021";
        near.replyMs = 120;
        // The nearby system at -41 dBm is stronger than this one at -45, so it should be chosen
        // once this one falls silent.
        ws.rssi = -45;
        BleLink.install(near);
        start(ws);
        // Silenced only after start, so the first connection succeeds and only the Versions reads
        // go unanswered.
        ws.silent = true;
        versions();
        Screens.run(Duration.ofSeconds(6));
        assertEquals(home.getString(R.string.alert_versions_connect_retry_cancel), Screens.message());
        assertFalse(Unito.getInstance().getBluetoothLEService().isDeviceConnected());

        Screens.press(BUTTON_POSITIVE);
        Screens.await(() -> Screens.texts(home).contains("24.04.02.1 (H020)"), 40);
        // The connected address saved in preferences must now be the stronger system's.
        assertEquals(near.address, Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""));
        assertTrue(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
    }

    @Test
    public void hubModeStartsTheHubsOwnUpdateOrSaysWhyNot() {
        WaterSystem ws = provisionedHub(new WaterSystem());
        assertEquals(home.getString(R.string.alert_provisioningallowfunction), Screens.message());
        assertTrue(Screens.texts(home).contains("24.02.01.1 (H010)"));
        // Leaving and coming back checks that the screen still takes the hub's answers afterwards.
        Screens.leaveAndReturn(home);   // the screen still takes the hub's answers when it comes back
        Screens.run(Duration.ofSeconds(2));

        hubUpdate();   // the first tap learns the hub's address, the second asks
        assertEquals(ws.hubMac, Unito.getInstance().getSharedPreferences().getString("CONNECTED_HUB_MAC_ADDRESS", ""));
        hubUpdate();
        assertEquals(home.getString(R.string.alert_please_confirm_version_update), Screens.message());
        Screens.press(BUTTON_POSITIVE);
        Screens.run(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.hub_ota_error_init_254), Screens.message());
        assertEquals(2, ws.updating);

        Screens.press(BUTTON_POSITIVE);
        ws.updating = 0;
        // With the water system in its bootloader, the hub's update is refused with a different
        // message and updating stays 0.
        ws.bootloader = true;   // the water system is busy flashing
        hubUpdate();
        Screens.press(BUTTON_POSITIVE);
        Screens.run(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.hub_ota_error_init_1), Screens.message());
        assertEquals(0, ws.updating);
    }

    @Test
    public void aHubOnTheCloudsVersionCannotBeUpdated() {
        WaterSystem hub = new WaterSystem();
        // A hub already on the cloud's firmware must never be offered or started on an update.
        hub.hubVersion = Cloud.HUB_FIRMWARE;
        provisionedHub(hub);
        hubUpdate();
        assertFalse(home.findViewById(R.id.tvHubVersionUpdate).isEnabled());
        assertEquals(0, hub.updating);
    }

    /** Hub mode: connects and provisions the hub, then opens Versions. */
    private WaterSystem provisionedHub(WaterSystem ws) {
        // Hub mode uses a provisioned hub; the network name and passphrase are test values.
        home = Screens.provisionedHub(BleLink.install(Cloud.start(ws)), "Loft-Net", "heron-blue-42");
        versions();
        return ws;
    }

    @Test
    public void aWifiBoardTakesBothImagesOverItsHotspot() throws IOException {
        WaterSystem ws = new WaterSystem();
        // hubName is cleared so the board is reached over its own Wi-Fi hotspot instead of through
        // a hub.
        ws.name = "UNITOWsInf40";
        ws.hubName = null;
        WifiLink.install(BleLink.install(Cloud.start(ws)));
        start(ws);
        versions();
        assertTrue(Screens.texts(home).contains("24.02.01.1"));
        Screens.tap(home, R.id.imgLogoRight);
        File image = new File(UtilsKt.getExtDir(home), "unito_hub_idf.bin");
        // The wait lasts until both the downloaded hub image and the water system image path
        // exist.
        Screens.await(() -> image.exists() && !Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", "").isEmpty(), 30);

        Screens.tap(home, R.id.tvWaterSystemVersionUpdate);
        // After 14 s the board's hotspot should be open and the user asked to join it.
        Screens.run(Duration.ofSeconds(14));
        assertTrue(ws.wifiOpen);
        assertEquals(home.getString(R.string.alert_message_connect_device_wifi), Screens.message());
        Screens.press(BUTTON_POSITIVE);   // the user joins the board's network and comes back
        Screens.await(() -> home.getString(R.string.alert_updating_finished).equals(Screens.message()), 90);
        assertEquals("2405011", ws.wsVersion);
        assertEquals("2405012", ws.hubVersion);
        // The hub image the board received must match the downloaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(image.toPath()), ws.hubImage);
        assertFalse(ws.wifiOpen);
    }

    private void start(WaterSystem ws) {
        Screens.remember(ws);
        // The paired flag is set before launch so Home starts as if a water system was already
        // paired.
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", true).apply();
        home = Screens.launch();
        Screens.connectionSetup(home);
    }

    private void versions() {
        // When Home shows the dashboard, the connection is set up again before Versions is opened.
        if (Screens.top(home) instanceof com.app.unito.view.fragment.DashboardFragment) Screens.connectionSetup(home);
        Screens.tap(home, R.id.rl_versions);
        // Five seconds lets the screen read the versions from the device.
        Screens.run(Duration.ofSeconds(5));
    }

    private void hubUpdate() {
        Screens.tap(home, R.id.tvHubVersionUpdate);
        // Two seconds lets the hub's reply or the confirmation dialog arrive before the test
        // checks it.
        Screens.run(Duration.ofSeconds(2));
    }
}
