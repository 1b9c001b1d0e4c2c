// Stand-in for the device: the BLE link of the stand-in water system and hub through Robolectric's Bluetooth shadows, used by the tests and the start command.
package com.app.unito.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Puts a {@link WaterSystem} on the air: Bluetooth is on, the water system and its hub show up in
 * BLE scans (with {@link StandInLeScanner} registered) and accept {@code connectGatt}. A
 * connection offers service ffe0 with characteristic ffe1 (write, notify, CCCD 2902); the hub and
 * the Wi-Fi boards also offer service ffe1 with ffe1 (JSON commands, provisioning reads) and 2a3d
 * (identity). Writes reach the water system, chunks joined by the frame length; its replies come
 * back as notifications. Callbacks arrive on the main looper, as Android posts them.
 */
public final class BleLink {

    static final UUID SERVICE = uuid("ffe0"), HUB_SERVICE = uuid("ffe1"), DATA = uuid("ffe1"), IDENTITY = uuid("2a3d"), CCCD = uuid("2902");

    /** How long the bootloader takes to answer a flash command (the flash work and the BLE round trip). */
    static final long FLASH_MS = 120;
    private static final List<ScanResult> adverts = new ArrayList<>();
    private static Application owner;

    private BleLink() {
    }

    /** Turns the phone's Bluetooth on and puts the water system and its hub in range; returns ws. */
    public static WaterSystem install(WaterSystem ws) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        advertise(ws, ws.name, ws.address, ws.rssi, false);
        if (ws.hubName != null) {
            advertise(ws, ws.hubName, ws.hubAddress, ws.hubRssi, true);
        }
        return ws;
    }

    private static void advertise(WaterSystem ws, String name, String address, int rssi, boolean hub) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(gatt -> new Link(ws, hub, gatt));
        // advertising data: flags, then the complete local name
        byte[] text = name.getBytes(StandardCharsets.UTF_8), record = new byte[5 + text.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        // The timestamp is taken once at install, so every scan reports the same time, unlike a
        // live scan.
        advertised().add(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** A scan hears every device in range that its filters let through (no filters: all). */
    static void scan(ShadowBluetoothLeScanner scanner, List<ScanFilter> filters, ScanCallback callback) {
        List<ScanResult> heard = new ArrayList<>(advertised());
        // Each device in range is reported once per scan, where a real scan keeps reporting the
        // adverts it hears.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ScanResult result : heard) {
                if (scanner.getScanCallbacks().contains(callback)
                        && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        });
    }

    /** Devices installed for another application (an earlier test) are out of range. */
    private static List<ScanResult> advertised() {
        if (owner != RuntimeEnvironment.getApplication()) {
            adverts.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        return adverts;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** One GATT connection of the app to the water system or to the hub. */
    private static final class Link extends BluetoothGattCallback {
        private final WaterSystem ws;
        private final boolean hub;
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream(), json = new ByteArrayOutputStream();
        private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
        /** Whether the hub JSON and identity travel AES-encrypted, as the app sends them to a Wi-Fi board. */
        private boolean encrypted;

        Link(WaterSystem ws, boolean hub, BluetoothGatt gatt) {
            this.ws = ws;
            this.hub = hub;
            this.gatt = gatt;
            encrypted = !hub && ws.wifiBoard();
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.addDiscoverableService(service(SERVICE, false));
            if (hub || ws.wifiBoard()) {
                shadow.addDiscoverableService(service(HUB_SERVICE, true));
            }
            shadow.notifyConnection(hub ? ws.hubAddress : ws.address);
        }

        private BluetoothGattService service(UUID uuid, boolean hubService) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            data.setValue(new byte[0]);
            service.addCharacteristic(data);
            shadow.allowCharacteristicNotification(data);
            if (hubService) {
                BluetoothGattCharacteristic identity = new BluetoothGattCharacteristic(IDENTITY,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                identity.setValue(new byte[0]);
                service.addCharacteristic(identity);
            }
            return service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            deliver(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(d.getCharacteristic());
                } else {
                    notifying.remove(d.getCharacteristic());
                }
            }
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            deliver(() -> app.onCharacteristicWrite(g, c, status));
            received(c, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (IDENTITY.equals(c.getUuid())) {
                byte[] identity = ws.identity().getBytes(StandardCharsets.UTF_8);
                value = encrypted ? ws.encrypt(identity) : identity;
            } else if (HUB_SERVICE.equals(c.getService().getUuid())) {
                value = ws.provisioningStatus().getBytes(StandardCharsets.UTF_8);
            }
            byte[] read = value;
            deliver(() -> {
                c.setValue(read);
                app.onCharacteristicRead(g, c, read, status);
            });
        }

        /** A write reaches the water system once its frame is whole; the hub service takes JSON. */
        private synchronized void received(BluetoothGattCharacteristic c, byte[] value) {
            if (HUB_SERVICE.equals(c.getService().getUuid())) {
                command(c, value);
                return;
            }
            if (value.length == 0) {
                return;
            }
            if (frame.size() == 0) {
                // a Wi-Fi board's frame may come AES-encrypted in one write; its reply goes back the same way
                byte[] plain = value.length % 16 == 0 && !WaterSystem.isFrame(value) ? ws.decrypt(value) : null;
                if (plain != null) {
                    byte[] reply = ws.answer(plain, hub);
                    if (reply != null) {
                        notify(c, ws.encrypt(reply));
                    }
                    return;
                }
                if (value[0] != 0 && value[0] != 0x55 && value[0] != 0x66) {
                    return;
                }
            }
            frame.write(value, 0, value.length);
            byte[] b = frame.toByteArray();
            int length = b[0] != 0 ? (b.length < 4 ? -1 : 10 + (b[1] == 0x02 || b[1] == 0x66 ? (b[2] & 0xFF) | (b[3] & 0xFF) << 8 : 0))
                    : b.length < 7 ? -1 : 9 + (b[6] & 0xFF);
            if (length < 0 || b.length < length) {
                return;
            }
            frame.reset();
            byte[] reply = ws.answer(Arrays.copyOf(b, length), hub);
            if (reply != null) {
                notify(c, reply, b[0] != 0 ? FLASH_MS : ws.replyMs);
            }
        }

        private void command(BluetoothGattCharacteristic c, byte[] value) {
            if (json.size() == 0) {
                encrypted = value.length > 0 && value[0] != '{';
            }
            byte[] plain = encrypted ? ws.decrypt(value) : value;
            if (plain == null) {
                return;
            }
            json.write(plain, 0, plain.length);
            String text = new String(json.toByteArray(), StandardCharsets.UTF_8).trim();
            if (!text.endsWith("}")) {
                return;
            }
            json.reset();
            byte[] reply = ws.hubCommand(text).getBytes(StandardCharsets.UTF_8);
            notify(c, encrypted ? ws.encrypt(reply) : reply);
        }

        private void notify(BluetoothGattCharacteristic c, byte[] value) {
            notify(c, value, 0);
        }

        private void notify(BluetoothGattCharacteristic c, byte[] value, long delay) {
            deliver(() -> {
                if (notifying.contains(c)) {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                }
            }, delay);
        }

        private void deliver(Runnable callback) {
            deliver(callback, 0);
        }

        /** Nothing reaches the app after it closed the connection. */
        private void deliver(Runnable callback, long delay) {
            main.postDelayed(() -> {
                if (!shadow.isClosed()) {
                    callback.run();
                }
            }, delay);
        }
    }
}
