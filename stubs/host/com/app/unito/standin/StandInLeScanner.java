// Stand-in for the device: lets the BLE scan hear the stand-in water system and hub, used by the tests and the start command.
package com.app.unito.standin;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Robolectric's scanner reports only results put into it, and none at all for an empty filter
 * list; this one reports the devices {@link BleLink} put in range, as Android does. Register it
 * with {@code @Config(shadows = StandInLeScanner.class)} or {@code shadows=} in
 * robolectric.properties.
 */
@Implements(BluetoothLeScanner.class)
public class StandInLeScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        BleLink.scan(this, filters, callback);
    }
}
