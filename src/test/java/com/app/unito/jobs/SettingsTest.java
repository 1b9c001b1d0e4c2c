package com.app.unito.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.common.Const;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.fragment.ServiceFragment;
import com.app.unito.view.fragment.SettingFragment;
import com.app.unito.view.fragment.UnitoShopWebViewFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, language, shop and service call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsTest {

    private static boolean on(Activity home, int id) {
        return home.findViewById(id).isSelected();
    }

    /**
     * Taps by view id, then runs the app for two seconds so the write to the water system and the
     * screen refresh finish before the next assertion.
     */
    private static void tap(Activity home, int id) {
        Screens.tap(home, id);
        Screens.run(Duration.ofSeconds(2));
    }

    @Test
    public void switchesReachTheWaterSystemAndTechnicalModeReadsAndSetsItsClock() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        ws.uvLamp = 1;
        ws.childProtect = 2;
        Activity home = TimersTest.open(ws, "Child protection");
        assertTrue(Screens.top(home) instanceof SettingFragment);
        // Read on opening.
        assertTrue(on(home, R.id.btnChildProtection));
        assertFalse(on(home, R.id.btnAutoSodaRefill));
        assertFalse(on(home, R.id.btnUVLamp));

        // Each tap flips a switch and writes the opposite code: child protection goes from 2 to 1
        // (off), the UV lamp from 1 to 2 (on), auto soda refill to 2.
        tap(home, R.id.btnChildProtection);
        assertEquals(1, ws.childProtect);
        tap(home, R.id.btnUVLamp);
        assertEquals(2, ws.uvLamp);
        assertTrue(on(home, R.id.btnUVLamp));
        tap(home, R.id.btnAutoSodaRefill);
        assertEquals(2, ws.autoSodaRefill);

        // Technical mode: hold "General" for 8 s.
        Screens.hold(home, R.id.tvGeneralTab, Duration.ofSeconds(8));
        Screens.run(Duration.ofSeconds(2));
        // The leakage-sensor row shows only in technical mode, so finding its label proves the
        // eight-second hold was taken.
        assertTrue(Screens.texts(home).contains(home.getString(R.string.txt_leakage_sensor)));
        assertTrue(on(home, R.id.btnEnableLeakageSensor));
        // The sensor switch writes 2 to pullOutSensor; the leakage switch starts on and is written
        // as 1.
        tap(home, R.id.btnSensor);
        assertEquals(2, ws.pullOutSensor);
        tap(home, R.id.btnEnableLeakageSensor);
        assertEquals(1, ws.leakageSensor);
        // The leakage switch is only expected to read off after six more seconds of running.
        Screens.run(Duration.ofSeconds(6));
        assertFalse(on(home, R.id.btnEnableLeakageSensor));

        ws.clockOffset = -TimeUnit.DAYS.toMillis(3);
        String wsDay = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + ws.clockOffset));
        Screens.tap(home, home.getString(R.string.txt_get_clock));
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.message().startsWith(home.getString(R.string.alert_system_clock_is) + wsDay));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.tap(home, home.getString(R.string.txt_set_clock));
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.message().startsWith(home.getString(R.string.alert_system_clock_wa_set_to)));
        assertEquals(0, ws.clockOffset, 5000);
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // A second eight-second hold leaves technical mode, so the leakage row disappears.
        Screens.hold(home, R.id.tvGeneralTab, Duration.ofSeconds(8));
        Screens.run(Duration.ofSeconds(2));
        assertFalse(Screens.texts(home).contains(home.getString(R.string.txt_leakage_sensor)));

        // Values come back when Settings opens again.
        home.onBackPressed();
        Screens.run(Duration.ofSeconds(2));
        Screens.tap(home, home.getString(R.string.dashboard_settings));
        Screens.run(Duration.ofSeconds(3));
        assertFalse(on(home, R.id.btnChildProtection));
        assertTrue(on(home, R.id.btnUVLamp));
        assertTrue(on(home, R.id.btnAutoSodaRefill));
        assertTrue(on(home, R.id.btnSensor));
    }

    /** Runs the app until the condition holds, letting its timer threads and the cloud run in real time. */
    private static void until(java.util.function.BooleanSupplier done) {
        // Runs at most 100 rounds of 500 ms of app time plus a 50 ms real sleep, so a condition
        // that never holds gives up after those rounds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screens.run(Duration.ofMillis(500));
            Screens.sleep(50);
        }
        // Checked again after the loop so that running out of rounds fails the test instead of
        // passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Through the hub, push messages and automatic updates are switched in the cloud; technical mode picks the test server. */
    @Test
    public void pushAutomaticUpdateAndTestServerSwitchInTheCloud() {
        // The water system returned by Cloud.start is the one installed on the BLE link and the
        // one the assertions read, so both paths reach the same object.
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        ws.provisioned = true;
        Screens.remember(ws);
        // As hub provisioning leaves it: the home registered with this phone.
        Unito.getInstance().getSharedPreferences().edit().putString("HUB_TOKEN", ws.hubToken).putString("HUB_SERIAL_ID", ws.hubSerial).apply();
        // Registers the home with the cloud; this phone's user record, keyed by its Android id, is
        // then kept so its push fields can be read directly.
        Screens.registerHome(ws, null);
        Cloud.User user = Cloud.homes.get(ws.hubToken).users.get(Unito.getInstance().getAndroidId());

        // Settings is entered through the Connection setup row, the hub is connected there, and
        // back returns to the Settings list.
        Activity home = TimersTest.open(ws, "Connection setup");
        Screens.connectHub(home, ws.hubName);
        home.onBackPressed();
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof SettingFragment);

        Screens.tap(home, R.id.btnPushNotification);
        // The push switch turns on only after the cloud round trip, so until waits on the switch
        // itself; the cloud user must then hold the non-empty token the app saved in preferences.
        until(() -> on(home, R.id.btnPushNotification));
        assertTrue(user.push);
        assertEquals(Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""), user.pushToken);
        assertFalse(user.pushToken.isEmpty());
        // A second of running separates the two push toggles.
        Screens.run(Duration.ofSeconds(1));
        Screens.tap(home, R.id.btnPushNotification);
        until(() -> !on(home, R.id.btnPushNotification));
        assertFalse(user.push);

        Screens.run(Duration.ofSeconds(1));
        Screens.tap(home, R.id.btnAutomaticUpdateFW);
        // Automatic update is checked on the cloud's home record, found by the hub token, where 1
        // means on.
        until(() -> Cloud.homes.get(ws.hubToken).autoUpdate == 1);
        assertTrue(on(home, R.id.btnAutomaticUpdateFW));

        Screens.hold(home, R.id.tvGeneralTab, Duration.ofSeconds(8));
        Screens.run(Duration.ofSeconds(1));
        Screens.tap(home, R.id.btnTestServer);
        // The test-server switch rewrites the static Const.BASE_URL2, so the wait reads that
        // field; switching it off again restores the other address.
        until(() -> Const.BASE_URL2.equals("https://test.service.example"));
        assertTrue(on(home, R.id.btnTestServer));
        Screens.run(Duration.ofSeconds(1));
        Screens.tap(home, R.id.btnTestServer);
        until(() -> Const.BASE_URL2.equals("https://api-web.service.example"));
        assertFalse(on(home, R.id.btnTestServer));
    }

    @Test
    public void languageIsSavedAndTheAppRestartsInIt() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        Activity home = TimersTest.open(ws, "Language");
        TimersTest.step(home, "Dutch");
        // Choosing Dutch saves the language and restarts: Screens.run returns a new HomeActivity,
        // which must differ from the old one and use an nl locale.
        Activity restarted = Screens.run(Duration.ofSeconds(3));
        assertTrue(restarted instanceof HomeActivity && restarted != home);
        assertEquals("nl", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Screens.tap(restarted, restarted.getString(R.string.dashboard_settings));
        Screens.run(Duration.ofSeconds(2));
        // The Settings row then names the saved language.
        assertEquals("Dutch", ((TextView) restarted.findViewById(R.id.tvLanguage)).getText().toString());
    }

    @Test
    public void shopOpensItsPageFromTheDashboard() {
        BleLink.install(new WaterSystem());
        Activity home = Screens.launch();
        Screens.tap(home, home.getString(R.string.dashboard_unito_shop));
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof UnitoShopWebViewFragment);
        // The shop tile loads the store page in the WebView, whose Robolectric shadow records the
        // last URL requested, and the toolbar takes the tile's own title.
        assertEquals("https://www.store-a.example", shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(home.getString(R.string.dashboard_unito_shop), ((TextView) home.findViewById(R.id.tvToolbarHeader)).getText().toString());
    }

    /**
     * Writes into the EditText inside a TextInputLayout, since each field of the service form is
     * wrapped that way.
     */
    private static void type(Activity home, int field, String text) {
        ((TextInputLayout) home.findViewById(field)).getEditText().setText(text);
    }

    @Test
    public void serviceCallIsSentToTheServiceDesk() {
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        Screens.remember(ws);
        Activity home = Screens.launch();
        Screens.tap(home, home.getString(R.string.dashboard_service));
        Screens.run(Duration.ofSeconds(2));
        assertTrue(Screens.top(home) instanceof ServiceFragment);

        type(home, R.id.fragment_service_tilFirstName, "Ann");
        type(home, R.id.fragment_service_tilLastName, "Smit");
        type(home, R.id.fragment_service_tilEmail, "ann@home.example");
        Screens.tap(home, R.id.fragment_service_btnSubmit);
        Screens.run(Duration.ofSeconds(2));
        // With mobile still empty, submit only raises the mandatory-fields alert.
        assertEquals(home.getString(R.string.alert_service_all_fields_mandatory), Screens.message());
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        type(home, R.id.fragment_service_tilMobile, "0612345678");
        Screens.tap(home, R.id.fragment_service_btnSubmit);
        // Waits until the cloud has recorded the call and a message is up, as the reply comes back
        // in real time.
        until(() -> !Cloud.serviceCalls.isEmpty() && Screens.message() != null);
        // The accepted alert carries the reference SC000001 for this first call.
        assertEquals(home.getString(R.string.alert_service_accepted, "SC000001"), Screens.message());
        assertEquals("Ann", Cloud.serviceCalls.get(0).get("firstName").getAsString());
        assertEquals("0612345678", Cloud.serviceCalls.get(0).get("mobile").getAsString());
        // The sent call carries the form fields and the water system's name, and afterwards the
        // form is cleared.
        assertEquals(ws.name, Cloud.serviceCalls.get(0).get("wsProductName").getAsString());
        assertEquals("", ((TextInputLayout) home.findViewById(R.id.fragment_service_tilFirstName)).getEditText().getText().toString());
    }
}
