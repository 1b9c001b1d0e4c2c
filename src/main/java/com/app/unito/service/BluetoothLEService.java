/*
 * Runs a foreground Android service that owns the Bluetooth LE link to one water system or hub,
 * sends byte commands to it and turns its replies into local broadcasts for the app's screens.
 * connectBLE starts a GATT connection, and the inner callback then discovers the ffe0 service,
 * enables notifications on its ffe1 characteristic and announces the connection. Commands pass
 * through writeRequesttoBLE or checkWaterSystemIdentification into one write queue guarded by
 * isWriting, and payloads over 20 bytes are split into chunks that advance on each write callback.
 * Each notification clears isWriting, is routed by the page name recorded with its request, and
 * releases the next queued write. Hub provisioning and hub info use separate direct writes and
 * reads, and the shared link state lives in the Unito singleton and its shared preferences.
 */
package com.app.unito.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.alarm.broadcast.DailyClockSetBroadcast;
import com.app.unito.common.BLEConstant;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.activity.SplashActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import kotlin.Triple;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients reach this instance through the binder returned by onBind; the live BluetoothGatt is
 * held by Unito, not by a field here.
 */
public class BluetoothLEService extends Service {

    /**
     * Last device handed to connectGatt, either by connectBLE or by the auto-reconnect path.
     */
    private BluetoothDevice mDevice;
    /**
     * Offset of the next chunk in objectForChunk; it moves forward by 20 per chunk and is set to
     * -1 when a chunked send ends.
     */
    private int lastChunkPos;
    /**
     * When true, the next notification is parsed as a hub provisioning reply instead of a water
     * system message; writeRequestForHub sets it, and writeRequesttoBLE or the first reply clears
     * it.
     */
    private boolean isHubRequest = false;
    /**
     * Characteristic and payload of the chunked send in progress; a non-null, non-empty
     * objectForChunk is what makes onCharacteristicWrite send the next chunk.
     */
    private BluetoothGattCharacteristic characForChunk;
    private byte[] objectForChunk;
    /**
     * Set in onServicesDiscovered; every write and read helper does nothing while it is null or
     * has no characteristics.
     */
    private BluetoothGattService bluetoothGattService;
    /**
     * Standard Client Characteristic Configuration descriptor UUID, written to switch
     * notifications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Created while the service is constructed, so delayed runnables run on that thread's looper,
     * normally the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Pending writes, each holding the characteristic, the payload and the page name that should
     * be current when the reply comes back; writeNextValueFromQueue drains them one at a time.
     */
    private final Queue<Triple<BluetoothGattCharacteristic, byte[], String>> writeQueue = new LinkedList<>();
    /**
     * True from the moment a write or chunked send starts until a notification arrives, a chunked
     * send finishes, or the queue is reset; while true, writeNextValueFromQueue sends nothing.
     */
    private boolean isWriting = false;

    /**
     * A new instance is passed to each connectGatt call, and the callbacks read the device from
     * the gatt they receive.
     */
    private class CustomBluetoothGattCallback extends BluetoothGattCallback {
        CustomBluetoothGattCallback(String address) {
        }

        /**
         * On connect only service discovery starts; the link is announced later, once
         * notifications are set up. On disconnect the shared GATT is closed and dropped, the
         * device leaves Unito's map, IS_DEVICE_CONNECT is cleared, an auto-reconnect may start,
         * and DISCONNECT_BROADCAST goes out.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("BluetoothLEService", "onConnectionStateChange:::status" + status + ":::::newState::::" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                Log.e("BluetoothLEService", "CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("BluetoothLEService", "DISCONNECTED");
                // disconnect and close are tried separately, so a failure in the first still lets
                // close release the GATT before the reference is cleared.
                if (Unito.getInstance().getBluetoothGatt() != null) {
                    try {
                        Unito.getInstance().getBluetoothGatt().disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Unito.getInstance().getBluetoothGatt().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Unito.getInstance().setBluetoothGatt(null);
                }

                // Map entries are keyed by device address; removing this one lets
                // onServicesDiscovered store the new gatt on the next connection.
                Unito.getInstance().getMapDeviceObject().remove(gatt.getDevice().getAddress());

                Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DEVICE_CONNECT", false).apply();

                // While a version-40 OTA is flagged the handler returns here, so neither the
                // auto-reconnect nor DISCONNECT_BROADCAST happens.
                if (BLEConstant.isOTA_40) {
                    return;
                }

                // Auto-reconnect to the last hub or water system, unless the app is in cloud mode
                if (Unito.getInstance().getSharedPreferences().getBoolean("AUTOCONNECTENABLE", false) && !TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""))) {
                    // The address comes from LASTHUBCONNECT for hub destinations and from
                    // LASTWATERSYSTEMCONNECT for direct ones; any other destination, cloud
                    // included, gets no reconnect. autoConnect is true here, so Android waits for
                    // the device to come back in range instead of failing fast.
                    if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD)
                        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""));
                            // The returned gatt is not kept; it becomes the shared one only when
                            // its services are discovered.
                            mDevice.connectGatt(BluetoothLEService.this, true, new CustomBluetoothGattCallback(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", "")));
                        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""));
                            mDevice.connectGatt(BluetoothLEService.this, true, new CustomBluetoothGattCallback(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", "")));
                        }
                }

                Intent intent = new Intent();
                intent.setAction("DISCONNECT_BROADCASTcom.app.unito");
                LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.e("BluetoothLEService", "onReadRemoteRssi:::status" + status);
            Intent intent = new Intent("RSSI_RECEIVED");
            intent.putExtra("RSSI_RECEIVED", rssi);
        }

        /**
         * Proceeds only when service ffe0 exposes characteristic ffe1; otherwise the link stays up
         * but nothing is stored or announced.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("BluetoothLEService", "onServicesDiscovered:::status" + status);
            if (gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")) != null)
                if (gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")) != null) {

                    // Drops writes queued for the previous link and clears isWriting, so the new
                    // link starts with an idle queue.
                    resetBLEQueue();
                    Log.i("BluetoothLEService","onServicesDiscovered ::: isWriting = " + isWriting);

                    // An existing entry for the same address is kept; only Unito's current gatt is
                    // always replaced.
                    if (!Unito.getInstance().getMapDeviceObject().containsKey(gatt.getDevice().getAddress())) {
                        Unito.getInstance().getMapDeviceObject().put(gatt.getDevice().getAddress(), gatt);

                    }
                    Unito.getInstance().setBluetoothGatt(gatt);
                    bluetoothGattService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    // setCharacteristicNotification returns true after it writes the descriptor,
                    // and onDescriptorWrite then announces the connection. It returns false only
                    // when ffe1 has no configuration descriptor, so in that case the announcement
                    // is made right here.
                    if (!setCharacteristicNotification(gatt, bluetoothGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")), true)) {
                        // The identification request is sent only when a device address is already
                        // saved as connected, as on a reconnect.
                        if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")))
                            checkWaterSystemIdentificationOnDeviceRecconect();
                        Intent intent = new Intent();
                        intent.setAction("BLE_CONNECTcom.app.unito");
                        intent.putExtra(getString(R.string.key_address), gatt.getDevice().getAddress());
                        LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DEVICE_CONNECT", true).apply();
                        // IS_OLD_HW_DEVICE_CONNECTED records whether the device name passes
                        // Utils.isValidOldWaterSystemName.
                        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_OLD_HW_DEVICE_CONNECTED", Utils.isValidOldWaterSystemName(gatt.getDevice().getName())).apply();

                    }
                }
        }

        /**
         * Fires after every characteristic write, whether queued, chunked or for the hub; it only
         * acts during a chunked send, where each confirmation triggers the next 20-byte piece.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("BluetoothLEService", "onCharacteristicWrite:::status" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (objectForChunk != null && objectForChunk.length > 0) {
                sendBytesIn20byteChunk();
            }
        }

        /**
         * Reached after notifications are enabled, from onServicesDiscovered and again from
         * writeCharacteristicForHUB; each time it re-sends BLE_CONNECT and refreshes the
         * connection flags.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("BluetoothLEService", "onDescriptorWrite:::status" + status);
            // The identification request is skipped while IS_DIR_MODE_OTA_STARTED is set, so it
            // does not cut into an OTA session.
            if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) && !Unito.getInstance().getSharedPreferences().getBoolean("IS_DIR_MODE_OTA_STARTED", false)) {
                checkWaterSystemIdentificationOnDeviceRecconect();
            }
            Intent intent = new Intent();
            intent.setAction("BLE_CONNECTcom.app.unito");
            intent.putExtra(getString(R.string.key_address), gatt.getDevice().getAddress());
            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DEVICE_CONNECT", true).apply();
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_OLD_HW_DEVICE_CONNECTED", Utils.isValidOldWaterSystemName(gatt.getDevice().getName())).apply();

        }

        /**
         * Handles two kinds of read: characteristic 2a3d carries hub info requested by
         * getHubMacAddress, and any other characteristic is treated as a provisioning status
         * polled by getHubProvisioningResponse.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("BluetoothLEService", "onCharacteristicRead:::status" + status);
            if (characteristic.getValue() != null) {
                if (characteristic.getUuid().toString()
                        .equalsIgnoreCase("00002a3d-0000-1000-8000-00805f9b34fb")) {
                    byte[] macValue = characteristic.getValue();
                    String macAddress = null;
                    // Version-40 links to a non-hub destination carry AES-encrypted payloads. If
                    // decryption throws, macAddress is left empty.
                    if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                        try {
                            macAddress = new String(UtilsKt.decryptWithAES(Utils.secretKey,macValue), StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            e.printStackTrace();
                            macAddress = "";
                        }
                    }else {
                        // A version-40 link to a hub destination, and every other version, is read
                        // as plain UTF-8.
                        macAddress = new String(macValue, StandardCharsets.UTF_8);
                    }
                    try {
                        // The expected form is a JSON object with MAC, HubToken and HubSn. After a
                        // failed decryption macAddress is empty, so parsing fails and the length
                        // check below skips the fallback, leaving only the GETMACADDRESS
                        // broadcast.
                        JSONObject jsonObject = new JSONObject(macAddress);
                        Unito.getInstance().setHubMacAddress(jsonObject.getString("MAC"));
                        Unito.getInstance().getSharedPreferences()
                                .edit().putString("HUB_MAC_ADDRESS", jsonObject.getString("MAC")).apply();
                        Unito.getInstance().getSharedPreferences().edit().putString("HUB_TOKEN", jsonObject.getString("HubToken")).apply();
                        Unito.getInstance().getSharedPreferences().edit().putString("HUB_SERIAL_ID", jsonObject.getString("HubSn")).apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Fallback: comma-separated "MAC,token,serial"
                        if (macAddress.length() > 0) {
                            // Example: the text "m1, t1,s1" stores "m1" as the MAC, " t1" as the
                            // token and "s1" as the serial, since only the MAC is trimmed;
                            // trailing fields that are missing leave their old preference values
                            // in place.
                            String[] hubDataArray = macAddress.split(",");
                            if (hubDataArray != null && hubDataArray.length > 0) {
                                Unito.getInstance().setHubMacAddress(hubDataArray[0].trim());
                                Unito.getInstance().getSharedPreferences()
                                        .edit().putString("HUB_MAC_ADDRESS", hubDataArray[0].trim()).apply();
                                if (hubDataArray.length > 1)
                                    Unito.getInstance().getSharedPreferences().edit().putString("HUB_TOKEN", hubDataArray[1]).apply();
                                if (hubDataArray.length > 2)
                                    Unito.getInstance().getSharedPreferences().edit().putString("HUB_SERIAL_ID", hubDataArray[2]).apply();
                            }
                        }
                    }
                    // GETMACADDRESS is broadcast whether or not parsing succeeded, and the write
                    // queue is then reset.
                    Intent intent = new Intent();
                    intent.setAction("GETMACADDRESS");
                    LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                    resetBLEQueue();
                } else {
                    // Provisioning status is read as plain UTF-8 here, with no decryption.
                    byte[] hubDataValue = characteristic.getValue();
                    String hubProvisioningResponse = new String(hubDataValue, StandardCharsets.UTF_8);
                    try {
                        Log.i("BluetoothLEService","Hub Provisioning Response ::: " + hubProvisioningResponse);
                        JSONObject jsonObject = new JSONObject(hubProvisioningResponse);
                        // getString throws when ProvisioningEndingReason is absent; the catch
                        // below then ends polling without any broadcast.
                        if (jsonObject.getString("ProvisioningEndingReason").equalsIgnoreCase("Connected")) {
                            Intent intent = new Intent();
                            intent.setAction("HUB_PROVISIONcom.app.unito");
                            intent.putExtra("RESPONSE", 1);
                            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                        } else if (jsonObject.optInt("TimeRemainingToProvisioningSec") == 0) {
                            Intent intent = new Intent();
                            intent.setAction("HUB_PROVISIONcom.app.unito");
                            intent.putExtra("RESPONSE", 0);
                            String errorCode = jsonObject.getString("ErrorCode");
                            String errorMsg = "";
                            String errorTitle = "";
                            // An empty code, or one with no matching string resource, falls back
                            // to the hub's own HubProvError text under the app name title. A known
                            // code uses its resource text, with the cloud title for CLD codes, the
                            // hub title for HUB codes and an empty title otherwise.
                            if (TextUtils.isEmpty(errorCode) || !Utils.isStringFromResourcesByName(BluetoothLEService.this, errorCode)) {
                                errorMsg = jsonObject.getString("HubProvError");
                                errorTitle = getString(R.string.app_name);
                            } else {
                                errorMsg = Utils.getStringFromResourcesByName(BluetoothLEService.this, errorCode, false, "");
                                if (errorCode.startsWith("CLD"))
                                    errorTitle = getString(R.string.cloud_error_tohub_title);
                                else if (errorCode.startsWith("HUB"))
                                    errorTitle = getString(R.string.hub_error_toapp_title);
                            }
                            intent.putExtra("ERROR_MSG", errorMsg);
                            intent.putExtra("ERROR_TITLE", errorTitle);
                            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                        } else {
                            // Still provisioning: the remaining seconds go out as progress and
                            // another read is scheduled in one second. This branch and
                            // getHubProvisioningResponse form a polling loop that ends on success,
                            // on zero time or on a parse error.
                            Intent intent = new Intent();
                            intent.setAction("HUB_PROVISION_PROGRESScom.app.unito");
                            intent.putExtra("PROGRESS", jsonObject.optInt("TimeRemainingToProvisioningSec"));
                            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                            getHubProvisioningResponse(1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Every notification ends by clearing isWriting and, after a 110 ms pause, sending the
         * next queued write; this paces the write queue at one request per reply.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("BluetoothLEService", "onCharacteristicChanged:::");
            String requestLog = Utils.bytesToHex(characteristic.getValue());
            if (requestLog != null)
                Log.e("BluetoothLEService", "BLE Response = " + requestLog);
            if (characteristic.getValue() != null) {
                // A hub reply is consumed once: the flag is cleared before parsing, so later
                // notifications take the water system path.
                if (isHubRequest) {
                    isHubRequest = false;
                    byte[] hubDataValue = characteristic.getValue();
                    String hubProvisioningResponse = null;
                    // Decryption follows the same rule as reads: only a version-40 link to a
                    // non-hub destination is AES-decrypted, and a failure leaves an empty string.
                    if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                        try {
                            hubProvisioningResponse = new String(UtilsKt.decryptWithAES(Utils.secretKey,hubDataValue),StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            e.printStackTrace();
                            hubProvisioningResponse = "";
                        }
                    }else {
                        hubProvisioningResponse = new String(hubDataValue, StandardCharsets.UTF_8);
                    }
                    try {
                        JSONObject response = new JSONObject(hubProvisioningResponse);
                        // Field C holds the hub's status. "Ok" in any case means provisioning
                        // started and status polling begins; anything else is reported as a
                        // failure, with text from the string resource named by C or, if none
                        // exists, a not-in-provisioning-mode message.
                        String errorMessage = response.getString("C");
                        if (!errorMessage.equalsIgnoreCase("Ok")) {
                            Intent intent = new Intent();
                            intent.setAction("HUB_PROVISIONcom.app.unito");
                            intent.putExtra("RESPONSE", 0);
                            String error;
                            if (Utils.isStringFromResourcesByName(BluetoothLEService.this, errorMessage)) {
                                error = Utils.getStringFromResourcesByName(BluetoothLEService.this, errorMessage, false, "");
                            } else {
                                error = getString(R.string.alert_not_in_provisioning_mode);
                            }
                            intent.putExtra("ERROR_TITLE", getString(R.string.hub_error_toapp_title));
                            intent.putExtra("ERROR_MSG", error);
                            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                        } else {
                            // Hub Started Provisioing Process
                            getHubProvisioningResponse(1000);
                        }
                    } catch (JSONException e) {
                        // An unreadable reply, including the empty string left by a failed
                        // decryption, is reported as a hub that is not in provisioning mode.
                        e.printStackTrace();
                        Intent intent = new Intent();
                        intent.setAction("HUB_PROVISIONcom.app.unito");
                        intent.putExtra("ERROR_TITLE", getString(R.string.hub_error_toapp_title));
                        intent.putExtra("RESPONSE", 0);
                        intent.putExtra("ERROR_MSG", getString(R.string.alert_not_in_provisioning_mode));
                        LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                    }
                } else {
                    byte[] value = characteristic.getValue();
                    // Only messages of at least two bytes are checked and routed; a non-null
                    // notification of zero or one byte is handled by the else branch below.
                    if (value != null && value.length > 1) {
                        // The checksum is checked by BLEConstant.checkMessage against Unito's high
                        // and low message values.
                        boolean checkCheckSum = BLEConstant.checkMessage(characteristic.getValue(), Unito.getInstance().getHighMsg(), Unito.getInstance().getLowMsg());
                        // A message is accepted when its checksum passes, when its first byte is
                        // one of the two direct-mode OTA message ids, or whenever the water system
                        // status page is current, whatever the checksum.
                        if (value[0] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_1 || value[0] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_WRITE_2 || Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_WATERSYTEM_STATUS) || checkCheckSum) {
                            Intent intent;
                            // Up to three clock-related broadcasts can go out, one for each
                            // matching getDailyClockSet value, independent of the page broadcast
                            // below.
                            if (Unito.getInstance().getDailyClockSet().equalsIgnoreCase(BLEConstant.DAILY_CLOCK_SET)) {
                                intent = new Intent();
                                intent.setAction("DAILYCLOCKSET");
                                intent.putExtra(getString(R.string.key_value), value);
                                LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                            }
                            if (Unito.getInstance().getDailyClockSet().equalsIgnoreCase(BLEConstant.PAGE_HOME_GET_WS_CLOCK)) {

                                intent = new Intent();
                                intent.setAction("ACTION_HOME_GET_WS_CLOCK");
                                intent.putExtra(getString(R.string.key_value), value);
                                LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                            }
                            if (Unito.getInstance().getDailyClockSet().equalsIgnoreCase(BLEConstant.PAGE_HOME_CHECK_HUB_CONNECTED_WS)) {

                                intent = new Intent();
                                intent.setAction("ACTION_HUB_CONNECTED_WITH_WS_STATUS");
                                intent.putExtra(getString(R.string.key_value), value);
                                LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                            }
                            // Exactly one page broadcast follows, and the first matching branch
                            // picks its action. OTA pages are tested before the notification and
                            // identification ids, so the byte 3 and 4 tests win only when no
                            // earlier page matches.
                            intent = new Intent();
                            if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS_FOR_VERSION)) {
                                intent.setAction("DIR_MODE_OTA_PROCESS_FOR_VERSIONcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS)) {
                                intent.setAction("DIR_MODE_OTA_PROCESScom.app.unito");
                            } else if ((value.length > 4 && value[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && value[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2) || Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOME)) {
                                intent.setAction("DIR_NOTIFICATIONcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_FLASH_PROCESS)) {
                                intent.setAction("DIR_MODE_FLASH_PROCESScom.app.unito");
                            } else if ((value.length > 4 && value[3] == BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION1 && value[4] == BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION2) || Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DEVICE_CONNECTION) || Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SPLASH)) {
                                intent.setAction("WATER_SYSTEM_IDENTIFICATIONcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_WATERSYTEM_STATUS)) {
                                intent.setAction("WATER_SYSTEM_STATUScom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOTWATER)) {
                                intent.setAction("HOT_WATER");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_COLDWATER)) {
                                intent.setAction("COLD_WATER");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SODAWATER)) {
                                intent.setAction("SODA_WATER");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SETTING)) {
                                intent.setAction("SETTING");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CO2_TANK_REPLACEMENT)) {
                                intent.setAction("CO2_TANK_REPLACEMENT");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_TIMER)) {
                                intent.setAction("TIMER");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_TIMER_INTERVAL)) {
                                intent.setAction("TIMER");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_TIMER_DAYS)) {
                                intent.setAction("TIMER");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_STERIALIZATION)) {
                                intent.setAction("STERIALIZATION");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CONSUMABLE)) {
                                intent.setAction("CONSUMABLE");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_COMMUNICATION)) {
                                intent.setAction("COMMUNICATIONcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIAGNOSTIC)) {
                                intent.setAction("DIAGNOSTIC");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CONNECTION_SETUP_WS_INDICATION)) {
                                intent.setAction("CONNECTION_SETUP_WS_INDICATIONcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CONNECTION_SETUP)) {
                                intent.setAction("CONNECTION_SETUPcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUB_MODE_OTA)) {
                                intent.setAction("HUB_MODE_OTAcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUB_STATUS)) {
                                intent.setAction("HUB_STATUScom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_VERSION)) {
                                intent.setAction("VERSIONcom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUBMACADDRESS)) {
                                intent.setAction("HUBMACADDRESScom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUBIPADDRESS)) {
                                intent.setAction("HUBIPADDRESScom.app.unito");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_FAUCET)) {
                                intent.setAction("FAUCET_SETTINGS");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_FLAVOR_PARAMETERS)) {
                                intent.setAction("FLAVOR_PARAMETERS");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SODA_PARAMETERS)) {
                                intent.setAction("SODA_PARAMETERS");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_FLAVORED_WATER)) {
                                intent.setAction("FLAVOR_WATER_PARAMETERS");
                            } else if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUB_ERROR)) {
                                intent.setAction("HUBERRORcom.app.unito");
                            }
                            intent.putExtra(getString(R.string.key_value), value);
                            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);
                        } else if ((value.length > 4 && value[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && value[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2) || Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOME)) {
                            Intent intent = new Intent();
                            intent.setAction("DIR_NOTIFICATIONcom.app.unito");
                            intent.putExtra(getString(R.string.key_value), value);
                            LocalBroadcastManager.getInstance(BluetoothLEService.this).sendBroadcast(intent);

                        }
                    } else {
                        // For a short notification while an activity is set,
                        // IS_DIR_MODE_OTA_STARTED is set and the current screen reacts:
                        // HomeActivity stops direct notifications and SplashActivity moves on to
                        // home.
                        if (Unito.getInstance().getActivityContext() != null) {
                            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DIR_MODE_OTA_STARTED", true).apply();
                            Context context = Unito.getInstance().getActivityContext();
                            if (context != null && context instanceof HomeActivity) {
                                HomeActivity homeActivity = (HomeActivity) context;
                                homeActivity.stopDirNotification();
                            } else if (context != null && context instanceof SplashActivity) {
                                ((SplashActivity) context).openHomeActivity();
                            }
                        }
                    }
                }
            }else {
                Log.i("BluetoothLEService","characteristic.getValue() is null");
            }
            // Reached after every notification whatever branch ran, hub replies and null values
            // included.
            isWriting = false;
            Log.i("BluetoothLEService","onCharacteristicChanged ::: isWriting = " + isWriting);

            try {
                // The sleep blocks the callback thread for 110 ms before the next write goes out.
                Thread.sleep(110);
                writeNextValueFromQueue();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends the standard identification request through the same queued write path as other
     * commands.
     */
    private void checkWaterSystemIdentificationOnDeviceRecconect() {
        checkWaterSystemIdentification(BLEConstant.setRequestForWaterSystemIdentification(), true);
    }

    /**
     * Returns the new BluetoothGatt, or null when enable() reports failure or an exception is
     * thrown. autoConnect is false, so this is a direct connection attempt, and the gatt becomes
     * Unito's shared one only after its services are discovered.
     */
    public synchronized BluetoothGatt connectBLE(final String address) {
        try {
            if (BluetoothAdapter.getDefaultAdapter().enable()) {
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                BluetoothGatt bluetoothGatt = mDevice.connectGatt(this, false, new CustomBluetoothGattCallback(address));
                return bluetoothGatt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears down Unito's shared gatt on request and does nothing when none is set. BLE_DISCONNECT
     * is sent first, while the gatt can still supply the device address, and only then is the link
     * disconnected, closed and cleared.
     */
    public synchronized void disconnect() {
        try {
            if (Unito.getInstance().getBluetoothGatt() != null) {
                Intent intent = new Intent();
                intent.setAction("BLE_DISCONNECTcom.app.unito");
                intent.putExtra(getString(R.string.key_address), Unito.getInstance().getBluetoothGatt().getDevice().getAddress());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DEVICE_CONNECT", false).apply();
                try {
                    Unito.getInstance().getBluetoothGatt().disconnect();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                try {
                    Unito.getInstance().getBluetoothGatt().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Unito.getInstance().setBluetoothGatt(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BluetoothLEService", "BluetoothLEService-> onStartCommand() called...");
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless it
        // is started again.
        return START_NOT_STICKY;
    }

    /**
     * Receives the DAILYCLOCKSET broadcasts that onCharacteristicChanged sends; it is registered
     * in onCreate and unregistered in onDestroy.
     */
    private final DailyClockSetBroadcast dailyClockSetBroadcast = new DailyClockSetBroadcast();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BluetoothLEService", "BluetoothLEService-> onCreate() called...");
        LocalBroadcastManager.getInstance(BluetoothLEService.this).registerReceiver(dailyClockSetBroadcast, new IntentFilter("DAILYCLOCKSET"));
        // From Android O on, a foreground service needs a notification channel, which
        // startMyOwnForeground creates; earlier versions start with a bare notification under id
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "Unito Anywhere Service";
        String channelName = "Unito Anywhere Service";
        // The channel is created with IMPORTANCE_NONE, the lowest importance level.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.RED);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_logo_push_notification : R.mipmap.ic_logo;
        Uri notoficationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(id)
                .setContentTitle(getString(R.string.alert_app_is_running_in_background))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSound(notoficationsound)
                .build();
        // On Android Q and later the service declares the connected-device foreground type for its
        // Bluetooth link.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(2, notification);
        }
    }

    /**
     * Both teardown paths, service destruction and task removal, clear IS_DEVICE_CONNECT and ask
     * Unito to drop any device link.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BluetoothLEService", "onDestroy()");
        LocalBroadcastManager.getInstance(BluetoothLEService.this).unregisterReceiver(dailyClockSetBroadcast);
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DEVICE_CONNECT", false).apply();
        Unito.getInstance().disConnectToAnyDevice();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DEVICE_CONNECT", false).apply();
        Unito.getInstance().disConnectToAnyDevice();
        Log.d("BluetoothLEService", "TASK REMOVE()");
    }

    /**
     * Starts a read of characteristic 2a3d. The reply arrives later in onCharacteristicRead, which
     * stores the hub MAC, token and serial and broadcasts GETMACADDRESS.
     */
    public void getHubMacAddress() {
        if (Unito.getInstance().getBluetoothGatt() != null && bluetoothGattService != null && bluetoothGattService.getCharacteristics() != null && bluetoothGattService.getCharacteristics().size() != 0) {
            try {
                // The lookup uses service ffe1 on Unito's gatt; if that service is absent the
                // resulting exception is caught and no read is made.
                BluetoothGattService mBluetoothGattService = Unito.getInstance().getBluetoothGatt()
                        .getService(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic requestForHub = mBluetoothGattService.getCharacteristic(UUID.fromString("00002a3d-0000-1000-8000-00805f9b34fb"));
                Unito.getInstance().getBluetoothGatt().readCharacteristic(requestForHub);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Schedules a single read of characteristic ffe1 after the given delay. The reply lands in
     * onCharacteristicRead, which schedules the next poll while provisioning is still running.
     */
    public void getHubProvisioningResponse(long miliseconds) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connection state is checked when the runnable runs, not when it is posted, so a
                // poll queued before a disconnect does nothing.
                if (Unito.getInstance().getBluetoothGatt() != null && bluetoothGattService != null && bluetoothGattService.getCharacteristics() != null && bluetoothGattService.getCharacteristics().size() != 0) {
                    try {
                        BluetoothGattService mBluetoothGattService = Unito.getInstance().getBluetoothGatt()
                                .getService(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        BluetoothGattCharacteristic requestForHub = mBluetoothGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        if (requestForHub != null) {
                            Unito.getInstance().getBluetoothGatt().readCharacteristic(requestForHub);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }, miliseconds);
    }

    /**
     * Writes the request through the queue under the page name current at call time. Returns true
     * when ffe1 supports writing and the request was queued or started, not when the device has
     * received it.
     */
    public synchronized boolean checkWaterSystemIdentification(byte[] writeRequest, boolean isFromReconnect) {
        String pagename = Unito.getInstance().getPagename();
        if (Unito.getInstance().getBluetoothGatt() != null && bluetoothGattService != null && bluetoothGattService.getCharacteristics() != null && bluetoothGattService.getCharacteristics().size() != 0) {
            BluetoothGattService mBluetoothGattService = bluetoothGattService;
            if (mBluetoothGattService != null) {
                BluetoothGattCharacteristic chars = mBluetoothGattService
                        .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                if (chars != null) {
                    Log.e("Write: ","checkWaterSystemIdentification ::: " + Utils.bytesToHexLog(writeRequest));
                    boolean isWritten = writeCharacteristic(chars, writeRequest, pagename);
                    return isWritten;
                }
            }
        }
        return false;
    }

    /**
     * Returns true once the request is queued or its first chunk is sent. Returns false when there
     * is no gatt, no service or no ffe1 characteristic, or when ffe1 cannot be written. True does
     * not mean the device has answered.
     */
    public synchronized boolean writeRequesttoBLE(byte[] writeRequest) {

        String pagename = Unito.getInstance().getPagename();
        if(pagename != null) {
            Log.e("writeRequesttoBLE:::",  pagename);
        }
        // Clearing the hub flag sends the reply to this command through the water system path in
        // onCharacteristicChanged.
        isHubRequest = false;
        if (Unito.getInstance().getBluetoothGatt() != null && bluetoothGattService != null && bluetoothGattService.getCharacteristics() != null && bluetoothGattService.getCharacteristics().size() != 0) {
            BluetoothGattService mBluetoothGattService = bluetoothGattService;
            if (mBluetoothGattService == null) {
                Log.e("BluetoothLEService", "writeRequesttoBLE ::: Service is null");
                return false;
            }
            BluetoothGattCharacteristic chars = mBluetoothGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            if (chars == null) {
                Log.e("BluetoothLEService", "writeRequesttoBLE ::: charac is null");
                return false;
            }
            boolean isWritten = writeCharacteristic(chars, writeRequest, pagename);
            if (isWritten) {
                Log.e("Write success: ", "" + Utils.bytesToHexLog(writeRequest));
            } else {
                Log.e("Write failed: ", "" + Utils.bytesToHexLog(writeRequest));
            }
            return isWritten;
        }
        Log.e("BluetoothLEService", "writeRequesttoBLE ::: getBluetoothGatt is null");
        return false;
    }

    /**
     * Sends a hub command string straight to the GATT, outside the write queue, and marks the next
     * notification as a hub reply. Returns the result of writeCharacteristicForHUB, or false when
     * the link or characteristic is missing.
     */
    public boolean writeRequestForHub(String writeRequest) {
        isHubRequest = true;
        if (Unito.getInstance().getBluetoothGatt() != null && bluetoothGattService != null && bluetoothGattService.getCharacteristics() != null && bluetoothGattService.getCharacteristics().size() != 0) {
            BluetoothGattService mBluetoothGattService = bluetoothGattService;
            if (mBluetoothGattService != null) {
                BluetoothGattService mBluetoothGattService1 = Unito.getInstance()
                        .getBluetoothGatt().getService(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic chars = mBluetoothGattService1.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                if (chars != null) {
                    boolean isWritten = writeCharacteristicForHUB(chars, writeRequest);
                    return isWritten;
                }
            }
        }
        return false;
    }

    /**
     * Empties the pending writes and clears isWriting. A chunked send already in progress keeps
     * its own state and goes on through its write callbacks.
     */
    public void resetBLEQueue(){
        isWriting = false;
        Log.i("BluetoothLEService","resetBLEQueue ::: isWriting = " + isWriting);
        writeQueue.clear();
    }

    /**
     * Lets callers mark the link busy or idle directly. Setting it false does not send a queued
     * write by itself; that waits for the next writeValue call or notification.
     */
    public void setWriting(boolean writing) {
        isWriting = writing;
        Log.i("BluetoothLEService","setWriting ::: isWriting = " + writing);
    }

    /**
     * Returned by onBind, so bound clients can call this service's public methods directly.
     */
    public class BackgroundBluetoothLEBinder extends Binder {
        public BluetoothLEService service() {
            return BluetoothLEService.this;
        }
    }

    private final BackgroundBluetoothLEBinder myBinder = new BackgroundBluetoothLEBinder();

    /**
     * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the configuration
     * descriptor so the device starts sending them. Returns true when the descriptor exists and
     * its write was issued, whatever writeDescriptor reports, and false when it is missing. The
     * enabled argument affects only the local call; the descriptor always gets the enable value.
     */
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            byte[] value;
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            descriptor.setValue(value);
            gatt.writeDescriptor(descriptor);
            return true;
        }
        return false;
    }

    /**
     * Chooses between chunking at once and queueing. Example: a 45-byte payload with an idle link
     * and an empty queue is chunked immediately, while the same payload sent when isWriting is
     * true is queued and chunked when it reaches the head. Payloads of 20 bytes or less always go
     * through the queue.
     */
    public synchronized void writeValue(BluetoothGattCharacteristic characteristic, byte[] data, String pageName) {
        // Payloads over 20 bytes are sent in chunks when no write is outstanding; others go through the write queue
        if (data.length > 20 && !isWriting && writeQueue.isEmpty()) {
            sendInChunks(characteristic, data);
        } else {
            // Queueing first and then trying to drain keeps writes in order: this entry is sent
            // now only if nothing is in flight and it is at the head of the queue.
            writeQueue.add(new Triple<>(characteristic, data, pageName));
            writeNextValueFromQueue();
        }
    }

    /** Starts a long payload: its chunks follow one another on the write callbacks. */
    private void sendInChunks(BluetoothGattCharacteristic characteristic, byte[] data) {
        characForChunk = characteristic;
        objectForChunk = data;
        lastChunkPos = 0;
        sendBytesIn20byteChunk();
    }

    /**
     * Sends the chunk at lastChunkPos and moves the offset on by 20, and onCharacteristicWrite
     * calls back in for each following chunk. Example with 45 bytes: bytes 0–19, then 20–39, then
     * 40–44; on the next callback lastChunkPos is 60, past the end, so the chunk state is cleared
     * and isWriting drops to false.
     */
    private void sendBytesIn20byteChunk() {
        if (objectForChunk != null && objectForChunk.length > 0) {
            if (lastChunkPos >= 0 && lastChunkPos <= objectForChunk.length) {
                isWriting = true;
                Log.i("BluetoothLEService","sendBytesIn20byteChunk ::: isWriting = " + isWriting);
                byte[] chunk = Arrays.copyOfRange(objectForChunk, lastChunkPos, Math.min(lastChunkPos + 20, objectForChunk.length));
                characForChunk.setValue(chunk);
                Unito.getInstance().setPagename(Unito.getInstance().getPagename());
                lastChunkPos += 20;
                // The write goes through Unito's gatt, so it must still be set. The page name set
                // when the payload was dequeued stays current for the reply.
                Unito.getInstance().getBluetoothGatt().writeCharacteristic(characForChunk);

                Log.i("BluetoothLEService","sendBytesIn20byteChunk"+ Utils.bytesToHex(chunk));
            }else {
                // Clearing isWriting here does not drain the queue; the next write starts from a
                // later notification or writeValue call.
                isWriting = false;
                characForChunk = null;
                objectForChunk = null;
                lastChunkPos = -1;
            }
        }

    }

    /**
     * Sends at most one queued entry, setting isWriting before it sends, so further calls return
     * early until a notification, the end of a chunked send or a reset clears the flag.
     */
    private synchronized void writeNextValueFromQueue() {
        Log.i("BluetoothLEService","writeNextValueFromQueue before set ::: isWriting = " + isWriting);

        if (isWriting) {
            Log.e("TAG","writing command => return");
            return;
        }else if (writeQueue.size() == 0) {
            Log.e("TAG","queue size 0 => return");
            return;
        }
        isWriting = true;

        Log.i("BluetoothLEService","writeNextValueFromQueue ::: isWriting = " + isWriting);

        // poll() removes the head, so an entry is never resent, even if its write fails.
        Triple<BluetoothGattCharacteristic, byte[], String> triple = writeQueue.poll();
        if (triple != null) {
            // Long entries become a chunked send, and isWriting stays true through all of their
            // chunks.
            if (triple.getSecond().length > 20) {
                // The page name is set before writing so that onCharacteristicChanged routes the
                // reply for this entry to the right screen.
                Unito.getInstance().setPagename(triple.getThird());
                sendInChunks(triple.getFirst(), triple.getSecond());
                return;
            }
            triple.getFirst().setValue(triple.getSecond());
            Unito.getInstance().setPagename(triple.getThird());
            Unito.getInstance().getBluetoothGatt().writeCharacteristic(triple.getFirst());
        }
    }

    /**
     * Accepts the write when the characteristic has the write-without-response (4), write (8) or
     * signed-write (64) property bit, as defined in BluetoothGattCharacteristic. Otherwise, or on
     * any exception, returns false. True means queued or started, not delivered.
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, String pageName) {
        try {
            final int charaProp = characteristic.getProperties();

            // Write only if the characteristic supports some kind of write
            if ((charaProp & 8) == 8 || (charaProp & 64) == 64 || (charaProp & 4) == 4) {
                writeValue(characteristic, data, pageName);
                return true;
            } else {
                return false;
            }
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Sends a hub string in a single write, outside the queue and with no chunking. A version-40
     * link to a non-hub destination gets the UTF-8 bytes AES-encrypted first; any other link sends
     * the string as is. Returns what writeCharacteristic reports, or false when no write property
     * is set or an exception occurs.
     */
    public boolean writeCharacteristicForHUB(BluetoothGattCharacteristic characteristic, String data) {
        try {
            // Enabling notifications again writes the descriptor, which ends in onDescriptorWrite
            // and another BLE_CONNECT broadcast.
            setCharacteristicNotification(Unito.getInstance().getBluetoothGatt(), characteristic, true);
            // Check characteristic property
            final int charaProp = characteristic.getProperties();

            if ((charaProp & 8) == 8 || (charaProp & 64) == 64 || (charaProp & 4) == 4) {
                if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                    characteristic.setValue(UtilsKt.encrypt(data.getBytes(StandardCharsets.UTF_8),Utils.secretKey));
                }else {
                    characteristic.setValue(data);
                }
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return Unito.getInstance().getBluetoothGatt().writeCharacteristic(characteristic);
            } else {
                return false;
            }
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * True only when Unito holds a gatt whose device address equals the saved
     * CONNECTED_DEVICE_ADDRESS, ignoring case; any exception counts as not connected.
     */
    public boolean isDeviceConnected() {
        boolean connected = false;
        try {
            if (Unito.getInstance().getBluetoothGatt() != null && Unito.getInstance().getBluetoothGatt().getDevice() != null && Unito.getInstance().getBluetoothGatt().getDevice().getAddress() != null && Unito.getInstance().getBluetoothGatt().getDevice().getAddress().equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""))) {
                return true;
            }
        } catch (Exception e) {

        }
        return connected;
    }
}
