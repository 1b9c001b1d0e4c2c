/*
 * Scans for nearby BLE devices whose names pass Utils.isStartWith, lists each address once, and
 * rescans every ten seconds while the list is shown. Tapping a row stops scanning, drops any
 * current link, saves the device's name and address, and connects. One timeout Runnable guards
 * first the connect broadcast and then the identification reply. The reply leads either to
 * identificationSuccess, which stores the device and pops back, or to connectionFailed, which
 * clears the stored addresses, disconnects and resumes scanning. connectingAddress is the shared
 * state: while it is non-null, rescans are skipped and only broadcasts for that attempt are
 * handled.
 */
package com.app.unito.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.PREF;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.model.BLEModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.BLEAdapter;
import com.app.unito.view.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BLE scan list of water systems (or hubs, argument key_hubconnection). A tap connects through
 * BluetoothLEService, identifies the device and, once it is accepted, remembers it for
 * auto-connect and goes back to the connection setup.
 */
@SuppressLint("MissingPermission")
public class DeviceConnectionFragment extends BaseFragment implements BLEAdapter.onBleAdapterListener {

    /** Answered by HomeActivity.onRequestPermissionsResult. */
    private static final int REQUEST_LOCATION_PERMISSION = 99;
    /** Answered through HomeActivity.onActivityResult. */
    private static final int REQUEST_ENABLE_BT = 102;
    /**
     * Delay between automatic rescans.
     */
    private static final long SCAN_REFRESH_PERIOD = 10000;
    /**
     * Allowed wait for each of the two steps, connect and identification; the wait restarts for
     * the second step.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    /**
     * Rows shown by BLEAdapter, in the order the devices were found.
     */
    private final List<BLEModel> bleList = new ArrayList<>();
    /**
     * Addresses already listed; used to drop repeated scan reports and to look up the device's
     * name when a row is tapped.
     */
    private final HashMap<String, BluetoothDevice> bleHashmap = new HashMap<>();
    /**
     * Main-looper handler, so rescans and timeouts run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BLEAdapter bleAdapter;
    /**
     * Chooses the hub rules in handleIdentification and decides which last-device key is written
     * or cleared.
     */
    private boolean isConnectionForHub;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private KProgressHUD progressDialog;
    /** Device being connected and identified; null while only scanning. */
    private String connectingAddress;
    /**
     * Name saved with the device; empty when the scan report had none.
     */
    private String connectingName = "";

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_device_connection;
    }

    @Override
    protected void initializeComponent(View view) {
        if (getArguments() != null) {
            isConnectionForHub = getArguments().getBoolean(getString(R.string.key_hubconnection), false);
        }
        setupActionBar();
        bleAdapter = new BLEAdapter(homeActivity, bleList, isConnectionForHub);
        bleAdapter.setOnBleAdpterListner(this);
        RecyclerView rvDevices = view.findViewById(R.id.rvDevices);
        rvDevices.setLayoutManager(new LinearLayoutManager(homeActivity));
        rvDevices.setAdapter(bleAdapter);

        BluetoothManager bluetoothManager = (BluetoothManager) homeActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service; isBluetoothEnable then reports false and
        // no scan starts.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        IntentFilter filter = new IntentFilter("BLE_CONNECTcom.app.unito");
        filter.addAction("WATER_SYSTEM_IDENTIFICATIONcom.app.unito");
        // Registered for the view's lifetime; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, filter);

        // When Bluetooth is off, scanning waits for onActivityResult after the enable request.
        if (checkPermissions()) {
            if (isBluetoothEnable()) {
                init();
                refrshBleEveryInteral();
            } else {
                requestBluetoothEnable();
            }
        }
    }

    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.VISIBLE);
            homeActivity.getImgLogoRight().setImageResource(R.drawable.ic_refresh);
            homeActivity.getTvToolbarHeader().setText(R.string.header_device_connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the scan permissions when missing; HomeActivity then starts the scan.
     */
    private boolean checkPermissions() {
        String[] permissions;
        // Android 12 and later need the Bluetooth scan and connect permissions as well as
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(homeActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                // All of the permissions are requested together as soon as one is found missing.
                ActivityCompat.requestPermissions(homeActivity, permissions, REQUEST_LOCATION_PERMISSION);
                return false;
            }
        }
        return true;
    }

    public boolean isBluetoothEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void requestBluetoothEnable() {
        try {
            homeActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void init() {
        if (mBluetoothAdapter == null) return;
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        refreshScanning();
    }

    /**
     * Clears the list and scans again; the toolbar's refresh does the same.
     */
    public void refreshScanning() {
        // Skipped while a connection attempt runs, so the list is not cleared underneath it.
        if (connectingAddress != null) return;
        // The previous scan is stopped first, so only one scan uses mScanCallback at a time.
        stopScan();
        bleHashmap.clear();
        bleAdapter.clearItems();
        // The scanner is null if Bluetooth was off at init; it is fetched again once Bluetooth is
        // enabled.
        if (mLEScanner == null && isBluetoothEnable()) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        if (mLEScanner != null && Unito.getInstance().hashBLEScanPermission()) {
            try {
                // Low latency and no filters, so every advertiser is reported and the name check
                // happens in the callback.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                mLEScanner.startScan(new ArrayList<ScanFilter>(), settings, mScanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rescans every SCAN_REFRESH_PERIOD while the list is shown.
     */
    public void refrshBleEveryInteral() {
        // Removing first keeps a single pending refresh, even when this is called repeatedly.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, SCAN_REFRESH_PERIOD);
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not reposting once the fragment is no longer visible.
            if (!isVisible()) return;
            refreshScanning();
            handler.postDelayed(this, SCAN_REFRESH_PERIOD);
        }
    };

    private void stopScan() {
        if (mLEScanner != null && Unito.getInstance().hashBLEScanPermission()) {
            try {
                mLEScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Each address is listed once, with the RSSI of its first report.
            if (device.getName() != null && Utils.isStartWith(device.getName()) && !bleHashmap.containsKey(device.getAddress())) {
                bleHashmap.put(device.getAddress(), device);
                bleList.add(new BLEModel(String.valueOf(result.getRssi()), device));
                // Only the new row is announced, so the existing rows keep their positions.
                bleAdapter.notifyItemInserted(bleList.size() - 1);
            }
        }
    };

    @Override
    public void onConnect(String bleAddress, int position) {
        Unito unito = Unito.getInstance();
        // Without the service no connection is attempted, and the scan keeps running.
        if (unito.getBluetoothLEService() == null) {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_unable_to_connect), homeActivity);
            return;
        }
        // Automatic rescans stop so that the list and bleHashmap stay stable during the attempt.
        handler.removeCallbacks(refreshRunnable);
        stopScan();
        BluetoothDevice device = bleHashmap.get(bleAddress);
        connectingName = device != null && device.getName() != null ? device.getName() : "";
        connectingAddress = bleAddress;
        // A device still connected is dropped first, without auto-reconnecting to it.
        if (unito.getBluetoothGatt() != null) {
            // Auto-connect is switched off before disconnecting, and it is switched on again only
            // when the new device connects.
            unito.getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
            unito.disConnectToAnyDevice();
        }
        PREF.saveBLEName(connectingName);
        PREF.saveBLEUUID(bleAddress);
        BLEConstant.setConnectionTypeBasedOnBLEName();
        unito.setPagename(BLEConstant.PAGE_DEVICE_CONNECTION);
        progressDialog = Utils.displayFancyProgressDialog(homeActivity, getString(R.string.msf_connecting_device));
        // The result arrives as the connect broadcast handled below.
        unito.getBluetoothLEService().connectBLE(bleAddress);
        // If no matching connect broadcast arrives within 10 s, connectionFailed runs.
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT);
    }

    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectionFailed(getString(R.string.alert_unable_to_connect));
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive outside a connection attempt are ignored.
            if (intent == null || intent.getAction() == null || connectingAddress == null) return;
            if (intent.getAction().equalsIgnoreCase("BLE_CONNECTcom.app.unito")) {
                String address = intent.getStringExtra(getString(R.string.key_address));
                // Connect events for other devices are ignored, and the timeout keeps running.
                if (address == null || !address.equalsIgnoreCase(connectingAddress)) return;
                handler.removeCallbacks(connectTimeoutRunnable);
                Unito.getInstance().getSharedPreferences().edit()
                        .putString("CONNECTED_DEVICE_ADDRESS", address)
                        .putBoolean("AUTOCONNECTENABLE", true)
                        .apply();
                // Pending BLE writes are cleared before the identification request is sent.
                Unito.getInstance().getBluetoothLEService().resetBLEQueue();
                byte[] identification = BLEConstant.setRequestForWaterSystemIdentification();
                // The request's message id and page are recorded in the shared app state, as for
                // other requests.
                Unito.getInstance().setHighMsg(identification[3]);
                Unito.getInstance().setLowMsg(identification[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_DEVICE_CONNECTION);
                Unito.getInstance().getBluetoothLEService().checkWaterSystemIdentification(identification, false);
                // The identification reply has the same time to arrive.
                handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT);
            } else if (intent.getAction().equalsIgnoreCase("WATER_SYSTEM_IDENTIFICATIONcom.app.unito")) {
                byte[] reply = intent.getByteArrayExtra(getString(R.string.key_value));
                // At least 9 bytes are needed because byte 8 is read, and bytes 3 and 4 must carry
                // the identification message id.
                if (reply == null || reply.length < 9 || reply[3] != BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION1
                        || reply[4] != BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION2) return;
                handler.removeCallbacks(connectTimeoutRunnable);
                handleIdentification(reply);
            }
        }
    };

    /**
     * Hub: byte 8 0x88 accepts. Water system: a 2-byte payload accepts with code 0x81 in byte 8
     * (0x7F: code missing), a longer one always accepts.
     */
    private void handleIdentification(byte[] reply) {
        if (isConnectionForHub) {
            // Byte 8 is a signed byte, so 0x88 must be cast to byte for the comparison.
            if (reply[8] == (byte) 0x88) {
                identificationSuccess();
            } else {
                connectionFailed(getString(R.string.alert_failed_connect_hub));
            }
        } else if (reply[6] == 2) {
            if (reply[8] == (byte) 0x81) {
                identificationSuccess();
            } else if (reply[8] == 0x7F) {
                connectionFailed(getString(R.string.alert_message_oem_code_upgrade_required));
            } else {
                connectionFailed(getString(R.string.alert_failed_water_setup));
            }
        } else if (reply[6] >= 3) {
            identificationSuccess();
        }
    }

    /**
     * Remembers the device for auto-connect and returns to the connection setup.
     */
    private void identificationSuccess() {
        SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
        // Hub and water system are remembered under separate keys, and only the water system also
        // keeps a product name.
        if (isConnectionForHub) {
            editor.putString("LASTHUBCONNECT", connectingAddress);
        } else {
            editor.putString("LASTWATERSYSTEMCONNECT", connectingAddress);
            editor.putString("LASTWATERSYSTEMCONNECTProductName", connectingName);
        }
        editor.apply();
        // Cleared so that broadcasts and rescans treat the fragment as idle again.
        connectingAddress = null;
        Utils.dismissFancyProgressDialog(progressDialog);
        Unito.getInstance().setDirModeDeviceConnected(true);
        // The notification is stopped and then started again for the newly connected device.
        homeActivity.stopDirNotification();
        homeActivity.startDirNotification();
        if (getFragmentManager() != null) {
            // Returns to the screen that opened this list.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Drops the link, forgets the device and scans again.
     */
    private void connectionFailed(String message) {
        // The timeout is cancelled so that a failure reported by identification is not followed by
        // a second one.
        handler.removeCallbacks(connectTimeoutRunnable);
        connectingAddress = null;
        Utils.dismissFancyProgressDialog(progressDialog);
        Unito.getInstance().setDirModeDeviceConnected(false);
        // Clears the stored address for this kind of connection, together with the auto-connect
        // flag.
        Unito.getInstance().getSharedPreferences().edit()
                .putBoolean("AUTOCONNECTENABLE", false)
                .putString("CONNECTED_DEVICE_ADDRESS", "")
                .putString(isConnectionForHub ? "LASTHUBCONNECT" : "LASTWATERSYSTEMCONNECT", "")
                .apply();
        // Disconnects only after the auto-connect flag has been turned off.
        Unito.getInstance().disConnectToAnyDevice();
        Utils.displayDialogWithoutTitle(message, homeActivity);
        // The timeout can fire after the fragment is hidden; scanning restarts only while it is
        // visible.
        if (isVisible()) {
            refreshScanning();
            refrshBleEveryInteral();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers the enable request sent by requestBluetoothEnable; a refusal leaves the list
        // empty.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            init();
            refrshBleEveryInteral();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Scanning and rescans stop while another screen covers this one.
            handler.removeCallbacks(refreshRunnable);
            stopScan();
        } else {
            setupActionBar();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(refreshRunnable);
        // A pending timeout must not run after the view is gone.
        handler.removeCallbacks(connectTimeoutRunnable);
        stopScan();
        Utils.dismissFancyProgressDialog(progressDialog);
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }
}
