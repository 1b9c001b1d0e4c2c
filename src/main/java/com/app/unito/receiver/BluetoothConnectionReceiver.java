/*
 * Reacts to Bluetooth adapter state broadcasts and keeps the application singleton's GATT
 * connection in step with the adapter. When the adapter is off or turning off, the shared
 * BluetoothGatt is closed and cleared. When the adapter comes back on, the receiver may reconnect
 * through the singleton's BLE service to an address saved in shared preferences.
 */
package com.app.unito.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;

public class BluetoothConnectionReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A broadcast without the state extra yields ERROR, which matches no case below, so
            // nothing happens.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.e("BluetoothConnectionReceiver--->", "STATE_OFF");
                    // Closing and then nulling keeps other code from reusing a closed GATT.
                    // Because TURNING_OFF and OFF run the same steps, whichever arrives first
                    // clears it, and the second finds null and skips.
                    if(null != Unito.getInstance().getBluetoothGatt()) {
                        Unito.getInstance().getBluetoothGatt().close();
                        Unito.getInstance().setBluetoothGatt(null);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.e("BluetoothConnectionReceiver--->", "STATE_TURNING_OFF");
                    if(null != Unito.getInstance().getBluetoothGatt()) {
                        Unito.getInstance().getBluetoothGatt().close();
                        Unito.getInstance().setBluetoothGatt(null);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.e("BluetoothConnectionReceiver--->", "STATE_ON");
                    // Reconnect only if all of these hold: a device address has been saved,
                    // auto-connect is enabled, the destination mode (APP_DIRECT when unset) is not
                    // APP_CLOUD, and the BLE service exists.
                    if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) && Unito.getInstance().getSharedPreferences().getBoolean("AUTOCONNECTENABLE", false) &&
                            (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) != BLEConstant.APP_CLOUD &&
                                    null != Unito.getInstance().getBluetoothLEService())) {
                        // The mode picks the target. For example, when the mode is APP_HUB, the
                        // address under LASTHUBCONNECT is used; any other non-cloud mode,
                        // including the APP_DIRECT default, uses LASTWATERSYSTEMCONNECT.
                        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_HUB) {
                            Unito.getInstance().getBluetoothLEService().connectBLE(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""));
                        } else {
                            Unito.getInstance().getBluetoothLEService().connectBLE(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""));
                        }
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.e("BluetoothConnectionReceiver--->", "STATE_TURNING_ON");
                    break;
            }
        }
    }
}
