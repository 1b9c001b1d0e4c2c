package com.app.unito.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.app.unito.Unito;

/**
 * Static helpers over the app's preferences (file "UNITOcom.app.unito").
 */
public class PREF {

    /** Key of the MAC address of the last water system the hub was set up with. */
    public static final String LAST_WATER_SYSTEM_DEVICE_MAC = "LAST_WATER_SYSTEM_DEVICE_MAC";

    private static final String BLE_NAME = "BLE_NAME";
    private static final String BLE_UUID = "BLE_UUID";

    private static SharedPreferences preferences() {
        // Unito's instance must exist before any of these helpers is called.
        return Unito.getInstance().getSharedPreferences();
    }

    /** Saves the name of the connected device; "" clears it. */
    public static void saveBLEName(String name) {
        // apply() writes to disk in the background, but a read right after it already sees the new
        // value.
        preferences().edit().putString(BLE_NAME, name).apply();
    }

    /** Saves the address of the connected device; "" clears it. */
    public static void saveBLEUUID(String uuid) {
        preferences().edit().putString(BLE_UUID, uuid).apply();
    }

    /** Name of the connected device, never null. */
    public static String getBLENames() {
        String name = preferences().getString(BLE_NAME, "");
        // Callers can use the result without a null check.
        return name == null ? "" : name;
    }

    /** Written by BluetoothLEService when a device connects. */
    public static boolean isOldHWDeviceConnected() {
        return preferences().getBoolean("IS_OLD_HW_DEVICE_CONNECTED", false);
    }

    /** A home is registered once the hub token is known. */
    public static boolean isUserLoggedIn() {
        // A missing token and an empty token both count as logged out.
        return !TextUtils.isEmpty(preferences().getString("HUB_TOKEN", ""));
    }
}
