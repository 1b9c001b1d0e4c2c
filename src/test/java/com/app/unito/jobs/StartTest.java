package com.app.unito.jobs;

import android.app.Activity;

import com.app.unito.R;
import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.fragment.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Launcher → Splash → (auto-connect and identification) → Home with the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensTheDashboardUnconnected() {
        BleLink.install(new WaterSystem());
        Activity home = Screens.launch();
        assertTrue(home instanceof HomeActivity);
        assertTrue(((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
        // Nothing was remembered, so the BLE service holds no connection.
        assertFalse(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
    }

    @Test
    public void rememberedDeviceIsConnectedIdentifiedAndShownOnTheDashboard() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        // Desired and current temperatures are set equal, so 87° and 5° on the dashboard match
        // whichever of the two it shows.
        ws.boilDesired = ws.boilTemp = 87;
        ws.chillDesired = ws.chillTemp = 5;
        Screens.remember(ws);
        Activity home = Screens.launch();
        assertTrue(home instanceof HomeActivity);
        assertTrue(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
        // The DIR_MODE_SMAPS_CONNECTED preference must be set by this automatic connection.
        assertTrue(Unito.getInstance().getSharedPreferences().getBoolean("DIR_MODE_SMAPS_CONNECTED", false));
        assertTrue(Screens.texts(home).contains("87°"));
        assertTrue(Screens.texts(home).contains("5°"));
        // every permission was granted: no dialog is left up
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }
}
