/*
 * Acts as the app's launch screen. On a fresh start it resets some preferences, restarts the BLE
 * service, fetches the push token and loads provisioning data. Then, depending on the network, the
 * stored hub token and the destination mode, it either calls the verification endpoint, which also
 * sets up MQTT, or waits 2 s and posts runnable. Runnable checks permissions, checks that
 * Bluetooth is on and tests the auto-connect settings, then either connects to the saved device or
 * opens HomeActivity; permission and enable-request results re-enter the same chain. A BLE
 * connection arms a 10 s timeout, and broadcastReceiver sends the identification request and opens
 * Home on a matching reply. When Home or Splash is already open, later launches mostly forward to
 * Home or finish.
 */
package com.app.unito.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.model.BLEModel;
import com.app.unito.mqtt.Connection;
import com.app.unito.mqtt.Subscription;
import com.app.unito.service.ResetPushNotificationService;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.base.BaseActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {


    /**
     * Set only in the new-launch branch of initializeComponents, and null when the device has no
     * Bluetooth adapter; isBluetoothEnable treats null as disabled.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressBar progressBar;
    /**
     * Posts runnable with a 2 s delay; onDestroy and the store branch of onNewIntent remove it so
     * it cannot open Home after this screen is gone.
     */
    private final Handler handler = new Handler();
    /**
     * Result of the last verification call, sent to HomeActivity as an extra by openHomeActivity;
     * stays false when verification is skipped or fails.
     */
    private boolean isVerified = false;
    /**
     * GATT handle returned by the last connectBLE call; runnable_timeout disconnects and closes it
     * when the connection does not finish in time.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Carries only runnable_timeout; connectBLEDevice removes the callback before each post, so at
     * most one timeout is pending.
     */
    private final Handler handler_for_timeout = new Handler();
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * Schedules the end of each scan 3 s after scanLeDevice starts it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Scan candidates in discovery order, each with the RSSI of its first report as a string;
     * scanLeDevice picks its connection target from this list.
     */
    private final ArrayList<BLEModel> bleList = new ArrayList<>();
    /**
     * Keyed by device address so the scan callback adds each device to bleList once; cleared
     * together with bleList before every scan.
     */
    private final HashMap<String, BluetoothDevice> bleHashmap = new HashMap<>();
    /**
     * Subscription of the verification request, disposed in onDestroy so a late response cannot
     * post runnable on a destroyed screen.
     */
    private Disposable disposable;
    /**
     * Set by openHomeActivity and launchHomeActivity; when true, onDestroy leaves the BLE service
     * running for HomeActivity.
     */
    private boolean isSuccessfullyMovingToHomeScreen = false;
    /**
     * Copy of isNewLaunch() taken in initializeComponents. onDestroy cleans up only when it is
     * true, because only that branch registers the receiver and posts delayed work.
     */
    private boolean isNewLaunch = false;
    /**
     * Permissions requested with code 99: four entries on API 31 and above, two below.
     * checkLocationPermission relies on a length of 2 to tell the older set apart.
     */
    String[] permissionArray;

    /**
     * Continues the launch after the 2 s delay or after verification. The order is fixed:
     * permissions first, then the Bluetooth state, then the auto-connect choice. Each failed step
     * starts a request whose result handler repeats this same chain.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // When a permission is missing, checkLocationPermission has already shown a dialog or
            // started the request, and onRequestPermissionsResult with code 99 picks up from
            // there.
            if (checkLocationPermission()) {
                if (isBluetoothEnable()) {
                    // Auto-connect needs AUTOCONNECTENABLE true, a non-empty saved address and a
                    // mode other than APP_CLOUD; the mode defaults to APP_INTERNAL when unset.
                    // Example: flag true, address saved, mode APP_HUB leads to connectExistingBle;
                    // the same with APP_CLOUD opens Home.
                    if (Unito.getInstance().getSharedPreferences().getBoolean("AUTOCONNECTENABLE", false) && !TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) && Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_INTERNAL) != BLEConstant.APP_CLOUD) {
                        connectExistingBle();
                    } else {
                        openHomeActivity();
                    }
                } else
                    requestBluetoothEnable();
            }
        }
    };

    // Guards against opening the Home Activity more than once
    private boolean isHomeActivityOpened = false;

    /**
     * Collects advertisements for scanLeDevice. Scan filters are empty, so every nearby device
     * reaches this callback and the name test below is the only selection.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                int rssi = result.getRssi();
                BluetoothDevice device = result.getDevice();
                // A device is kept only when connect permission is held, its advertised name is
                // non-null and Utils.isStartWith accepts the name. Example: one address reported
                // three times gives a single bleList entry holding the first RSSI.
                if (Unito.getInstance().hashBLEConnectPermission() && device.getName() != null && Utils.isStartWith(device.getName())) {
                    if (!bleHashmap.containsKey(device.getAddress())) {
                        bleHashmap.put(device.getAddress(), device);
                        bleList.add(new BLEModel("" + rssi, device));
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged and never added to bleList.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Fires 10 s after connectBLEDevice unless openHomeActivity has removed it first. The GATT
     * link is torn down only when scan permission is held, and Home opens in every case, so a
     * device that never answers does not leave the user on this screen.
     */
    Runnable runnable_timeout = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            if (bluetoothGatt != null && Unito.getInstance().hashBLEScanPermission()) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
            openHomeActivity();
        }
    };

    /**
     * Receives local broadcasts from the BLE service and cloud connection; initializeComponents
     * registers it under four filters and onDestroy removes them all with one call.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once a BLE connect broadcast arrives with extras, the connected device is asked to
            // identify itself.
            if (intent != null && intent.getAction().equalsIgnoreCase("BLE_CONNECTcom.app.unito")) {
                if (intent.getExtras() != null) {

                    // Bytes 3 and 4 of the request, plus the splash page name, are saved on the
                    // application object before the request is sent.
                    final byte[] identification = BLEConstant.setRequestForWaterSystemIdentification();
                    Unito.getInstance().setHighMsg(identification[3]);
                    Unito.getInstance().setLowMsg(identification[4]);
                    Unito.getInstance().setPagename(BLEConstant.PAGE_SPLASH);
                    Unito.getInstance().getBluetoothLEService().checkWaterSystemIdentification(identification, false);
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("WATER_SYSTEM_IDENTIFICATIONcom.app.unito")) {
                // The reply bytes are stored under R.string.key_value; bytes 3 and 4 must equal
                // the identification message IDs before byte 6 or byte 8 is examined.
                byte[] identificationval = intent.getExtras().getByteArray(getString(R.string.key_value));
                if (identificationval != null) {
                    if (identificationval.length > 0) {
                        if (identificationval[3] == BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION1 && identificationval[4] == BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION2) {
                            // The destination mode decides what the reply means: direct mode
                            // passes it on for status handling, hub mode reads byte 8 here, and
                            // other modes only mark the device connected.
                            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                                handleWaterSystemIdentificationStatus(identificationval);
                            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                                // In hub mode a byte 8 of 0x88 marks the device connected and
                                // opens Home; any other value shows the hub failure dialog and the
                                // screen stays open.
                                if (identificationval[8] == (byte) 0x88) {
                                    Log.e("SMAPS connected", "BLEConstant.APP_HUB ::: setDirModeDeviceConnected = true");
                                    Unito.getInstance().setDirModeDeviceConnected(true);
                                    openHomeActivity();
                                } else {
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_connect_hub), SplashActivity.this);
                                }
                            } else {
                                // For modes other than APP_DIRECT and APP_HUB the flag is set but
                                // no navigation happens here.
                                Log.e("SMAPS connected", "BLEConstant.APP_HUB else part ::: setDirModeDeviceConnected = true");
                                Unito.getInstance().setDirModeDeviceConnected(true);
                            }
                        } else {
                            // A reply with other message IDs, an empty array or no array at all
                            // shows the same water setup failure dialog.
                            Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_water_setup), SplashActivity.this);
                        }
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_water_setup), SplashActivity.this);
                    }
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_water_setup), SplashActivity.this);
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("CLOUD_COONECTIONcom.app.unito")) {
                // The boolean under key_cloud defaults to false, so a missing value shows the
                // disconnect toast.
                if (intent.getExtras().getBoolean(getString(R.string.key_cloud), false)) {
                    Toast.makeText(SplashActivity.this, getString(R.string.lbl_connect), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SplashActivity.this, getString(R.string.lbl_disconnect), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * initializeComponents also calls this with the launch intent, so the notification extras of a
     * first launch are handled here as well.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("SplashActivity", ":::onNewIntent:::");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("NOTIFICATION_ACTION")) {
                Log.e("SplashActivity", "onNewIntent ::: Found notification data");
                String action = bundle.getString("NOTIFICATION_ACTION");
                // The store action opens the shop and cancels both pending callbacks before
                // finishing; otherwise the delayed runnable or the timeout could still open Home.
                if (action != null && action.equalsIgnoreCase("OpenUnitoStore")) {
                    Utils.openUnitoShopApp(this, Const.TYPE_NONE);
                    try {
                        handler.removeCallbacks(runnable);
                        handler_for_timeout.removeCallbacks(runnable_timeout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                } else {
                    // Any other notification action finishes this screen only when Home is already
                    // open; otherwise the normal launch continues.
                    boolean isHomeActivityLaunched = Unito.getInstance().isHomeActivityOpen();
                    if (isHomeActivityLaunched) {
                        finish();
                    }
                }
            }
        } else {
            Log.e("SplashActivity", "onNewIntent ::: Bundle is null :::");
        }
    }


    /**
     * Splits into a full start when isNewLaunch() is true and a forwarding chain when it is false.
     * The first matching else-if branch wins, so the drawer checks take priority over the
     * notification checks.
     */
    @Override
    protected void initializeComponents() {

        Log.e("SplashActivity", "onCreate");
        Bundle bundle = getIntent().getExtras();
        if (getIntent() != null) {
            Log.e("SplashActivity", "Intent Action : " + getIntent().getAction());
        }
        if (bundle == null) {
            Log.e("SplashActivity", "Bundle is null");
        }
        if (bundle != null) {
            if (bundle.containsKey("NOTIFICATION_ACTION")) {
                Log.e("SplashActivity", "Bundle contains NOTIFICATION_ACTION");
            }
        }
        if (isNewLaunch()) {
            Log.e("SplashActivity", "initializeComponents ::: isNewLaunch true");
            isNewLaunch = true;
            // API 31 and above require runtime Bluetooth scan and connect permissions; earlier
            // versions need only the location pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionArray = new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                permissionArray = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }
            // Technical mode and the test server flag are turned off on every fresh launch.
            Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply();
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_TEST_SERVER_ON", false).apply();

            IntentFilter filter = new IntentFilter("BLE_CONNECTcom.app.unito");
            IntentFilter filterDisconnect = new IntentFilter("BLE_DISCONNECTcom.app.unito");
            IntentFilter filter1 = new IntentFilter("WATER_SYSTEM_IDENTIFICATIONcom.app.unito");
            IntentFilter filter2 = new IntentFilter("CLOUD_COONECTIONcom.app.unito");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filterDisconnect);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter1);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter2);
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_LANGUAGE_CHANGE", false).apply();

            // Stopping before starting means the BLE service always begins this launch freshly
            // started.
            Unito.getInstance().stopBLEService();
            Unito.getInstance().startBLEService();

            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Stores this activity as the current activity context on the application object.
            Unito.getInstance().setActivityContext(this);

            // The token arrives asynchronously and may land after the screen has moved on. It is
            // saved in any case, and the reset service starts only when push notifications are
            // enabled, as a foreground service on API 26 and above.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    Log.e("FCM New Token: ", "received");
                    Unito.getInstance().getSharedPreferences().edit().putString("PUSHNOTIFICATIONTOKEN", token).apply();
                    if (Unito.getInstance().getSharedPreferences().getBoolean("PUSH_NOTIFICATION_ENABLE", false)) {
                        Intent serviceIntent = new Intent(SplashActivity.this, ResetPushNotificationService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    }

                }
            });

            initView();

            // Without storage permission this returns false after prompting with code 100, and the
            // code 100 branch of onRequestPermissionsResult then runs the same steps.
            if (checkSdCardPermission()) {
                // Runs before verification because the provisioning data can write HUB_SERIAL_ID,
                // which performVerification sends with the request.
                readProvisioningFile(Unito.getInstance().getSharedPreferences().getString("CONNECTED_HUB_MAC_ADDRESS", ""));
                if (Utils.isNetworkAvailable(SplashActivity.this)) {
                    Log.e("init==>", "hub token present: " + !TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "")));
                    // Verification runs only when the network is up, HUB_TOKEN is non-empty and
                    // the mode is APP_CLOUD; every other case posts runnable after 2 s. Example:
                    // network up, token present, mode APP_HUB gives runnable in 2 s.
                    if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "")) && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                            performVerification();
                        } else {
                            handler.postDelayed(runnable, 2000);
                        }
                    } else {
                        handler.postDelayed(runnable, 2000);
                    }
                } else {
                    handler.postDelayed(runnable, 2000);
                }
            }
        } else if (Intent.ACTION_MAIN.equalsIgnoreCase(getIntent().getAction()) && Unito.getInstance().isHomeActivityOpen()) {
            // Home Activity is opened so don't launch Splash launched from drawer
            Log.e("SplashActivity", "onNewIntent ::: Launched from drawer but Home is already open finish splash:::");
            launchHomeActivity(false);
        } else if (Intent.ACTION_MAIN.equalsIgnoreCase(getIntent().getAction()) && Unito.getInstance().isSplashActivityOpen()) {
            // Splash is already opened so don't launch Splash launched from drawer
            Log.e("SplashActivity", "onNewIntent ::: Launched from drawer but Splash already open finish splash:::");
            launchHomeActivity(false);
        } else if (isStoreNotificationTapped(getIntent()) && Unito.getInstance().isSplashActivityOpen()) {
            // Splash is already opened so don't launch Splash launched from store notification
            Log.e("SplashActivity", "onNewIntent ::: Store Notification tapped but Splash already open unito store webview in home activity when launch:::");
            finish();
        } else if (isStoreNotificationTapped(getIntent()) && Unito.getInstance().isHomeActivityOpen()) {
            // Home Activity is opened so open the store in it instead of launching Splash
            Log.e("SplashActivity", "onNewIntent ::: Store Notification tapped but Home already open unito store webview in home activity when launch:::");
            launchHomeActivity(true);
            finish();
        } else if (isNotificationTapped(getIntent()) && Unito.getInstance().isSplashActivityOpen()) {
            // Splash is already opened so don't launch Splash launched from push notification
            Log.e("SplashActivity", "onNewIntent ::: Notification tapped but Splash already open finish splash:::");
            finish();
        } else if (isNotificationTapped(getIntent()) && Unito.getInstance().isHomeActivityOpen()) {
            // Home Activity is opened so don't launch Splash launched from push notification
            Log.e("SplashActivity", "onNewIntent ::: Notification tapped but Home already open finish splash:::");
            finish();
        }
        // Called on both branches; in the store case it finishes the screen after cancelling the
        // callbacks posted above.
        onNewIntent(getIntent());
        Log.e("SplashActivity", ":::initializeComponents:::");
    }

    /**
     * Returns true as soon as a non-empty response parses as a JSON object. MQTT setup then
     * continues on the executor, so true does not mean MQTT connected. Parse failures return
     * false, and nothing is saved because the editor is applied only after parsing succeeds.
     */
    public boolean parseJSONResponse(final String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                final JSONObject jsonVal = new JSONObject((response));

                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                // optString gives an empty string for a missing key, so a response without
                // WebSocketToken clears the stored token.
                editor.putString("WEBSOCKET_TOKEN", jsonVal.optString("WebSocketToken"));
                // The product name updates the connection type only in APP_CLOUD and APP_HUB
                // modes; other modes ignore it.
                if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_INTERNAL) == BLEConstant.APP_CLOUD) {
                    if (jsonVal.has("WsProductName")) {
                        BLEConstant.setConnectionTypeBasedOnHub(jsonVal.optString("WsProductName"));
                        Unito.getInstance().getSharedPreferences().edit().putString("PRODUCTNAME", jsonVal.optString("WsProductName")).apply();
                    }
                } else if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_INTERNAL) == BLEConstant.APP_HUB) {
                    if (jsonVal.has("WsProductName")) {
                        BLEConstant.setConnectionTypeBasedOnHub(jsonVal.optString("WsProductName"));
                        Unito.getInstance().getSharedPreferences().edit().putString("PRODUCTNAME", jsonVal.optString("WsProductName")).apply();
                    }
                }

                // The OTA and last-connection values are copied only when present, so earlier
                // stored values survive a response that omits them.
                if (jsonVal.has("HubOtaUpdateButtonEnable")) {
                    editor.putString("HubOtaUpdateButtonEnable", jsonVal.optString("HubOtaUpdateButtonEnable"));
                }
                if (jsonVal.has("WsOtaUpdateButtonEnable")) {
                    Log.i("Update", "parseJSONResponse ::: WsOtaUpdateButtonEnable = " + jsonVal.optString("WsOtaUpdateButtonEnable"));
                    editor.putString("WsOtaUpdateButtonEnable", jsonVal.optString("WsOtaUpdateButtonEnable"));
                }
                if (jsonVal.has("LastConnectedToMyProvisionedSystem")) {
                    editor.putString("LastConnectedToMyProvisionedSystem", jsonVal.optString("LastConnectedToMyProvisionedSystem"));
                }
                // AUTO_UPDATE_FW becomes true only for the value 1; a missing key reads as 0 and
                // gives false.
                editor.putBoolean("AUTO_UPDATE_FW", jsonVal.optInt("AllowAutomaticWaterSystemVersionsUpdate") == 1).apply();
                editor.apply();
                editor.apply();

                // Runs on the application executor, off the main thread; any exception inside is
                // printed and dropped, leaving MQTT unconnected.
                Unito.getInstance().executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String firstHalf = "";
                            String secondHalf = "";

                            // The WebSocket token is split in half into MQTT user name and password
                            if (jsonVal.optString("WebSocketToken") != null && !jsonVal.optString("WebSocketToken").equals("")) {
                                String string = jsonVal.optString("WebSocketToken");
                                int numChars = string.length();
                                // Example: a 10-character token gives 5 characters for the user
                                // name and 5 for the password; with 11 characters the split is 5
                                // and 6, because the second half takes the remainder.
                                int halfString = numChars / 2;
                                firstHalf = string.substring(0, halfString);
                                secondHalf = string.substring(halfString);
                            }

                            // The topic list arrives as a JSON array inside a string; when the
                            // field is missing or empty, no connection is attempted.
                            if (jsonVal.optString("MqttTopicNames") != null && !jsonVal.optString("MqttTopicNames").equals("")) {
                                JSONArray jsonArray = new JSONArray(jsonVal.optString("MqttTopicNames"));
                                if (jsonArray.length() > 0) {
                                    // [{"prefix":[publish prefix, subscribe prefix],"hubId":[...],"userId":[...]}]

                                    JSONArray prefix_arr = jsonArray.getJSONObject(0).optJSONArray("prefix");
                                    JSONArray HubId_arr = jsonArray.getJSONObject(0).optJSONArray("hubId");
                                    JSONArray UId_arr = jsonArray.getJSONObject(0).optJSONArray("userId");

                                    // Example: prefix ["p","s"], hubId ["H"] and userId ["U"] give
                                    // publisher "p/H/U" and subscriber "s/H/U"; a missing array or
                                    // a prefix with one entry throws and is caught below.
                                    Unito.getInstance().publisher = prefix_arr.getString(0) + "/" + HubId_arr.getString(0) + "/" + UId_arr.getString(0);
                                    Unito.getInstance().subscriber = prefix_arr.getString(1) + "/" + HubId_arr.getString(0) + "/" + UId_arr.getString(0);

                                    Log.e("publisher----->", Unito.getInstance().publisher + "    " + Unito.getInstance().subscriber);
                                }

                                Log.e("pwd----->", Const.MQTT_URL);
                                // The client ID is the Android ID with "-en" appended; when the
                                // token was empty, both credential halves are empty strings.
                                Connection connection = new Connection(SplashActivity.this, Const.MQTT_URL, Const.MQTT_PORT, Unito.getInstance().getAndroidId() + "-en", firstHalf, secondHalf, true);
                                Unito.getInstance().connect(connection);
                                // Checked right after connect returns. On success the cloud flag
                                // is saved, the connection broadcast is sent and the subscriber
                                // topic is subscribed at the application's QoS.
                                if (Unito.getInstance().isMQTTConnect()) {
                                    Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_CLOUD_CONNECT", true).apply();
                                    Unito.getInstance().sendBroadcastForCloudConnection(true);
                                    Unito.getInstance().isMQTT = true;
                                    Log.e("details:", "MQTT: Connected");
                                    Unito.getInstance().subscribe(new Subscription(Unito.getInstance().subscriber, Unito.getInstance().qos));
                                } else {
                                    Log.e("details:", "MQTT: Disconnected");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int defineLayoutResource() {
        return R.layout.activity_splash;
    }

    /**
     * A null adapter counts as disabled.
     */
    public boolean isBluetoothEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Sends the system enable request with code 102, which onActivityResult handles by re-running
     * runnable's checks.
     */
    @SuppressLint("MissingPermission")
    public void requestBluetoothEnable() {
        if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled() && Unito.getInstance().hashBLEConnectPermission())) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 102);
        }
    }

    /**
     * Idempotent: the flag is set after the first call, so when the timeout and an identification
     * reply both land, Home starts once. Removing the timeout here keeps a successful connection
     * from being torn down 10 s later.
     */
    public void openHomeActivity() {
        if (!isHomeActivityOpened) {
            handler_for_timeout.removeCallbacks(runnable_timeout);
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.key_isverified), isVerified);
            isSuccessfullyMovingToHomeScreen = true;
            startActivity(intent);
            finish();
        }
        isHomeActivityOpened = true;
    }

    /**
     * Used when Home already exists: CLEAR_TOP with SINGLE_TOP brings the existing HomeActivity
     * forward instead of creating a new one, and is_store_open asks it to show the store.
     */
    public void launchHomeActivity(boolean isStoreOpen) {
        isSuccessfullyMovingToHomeScreen = true;
        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (isStoreOpen)
            intent.putExtra("is_store_open", true);
        startActivity(intent);
    }

    /**
     * Only the progress bar is kept; later connection and verification steps make it visible.
     */
    private void initView() {
        progressBar = findViewById(R.id.progress);
        ImageView imageView = findViewById(R.id.imageView1);
    }

    // We need Location Permission
    public boolean checkLocationPermission() {
        if (hasPermissions(permissionArray)) {
            return true;
        } else {
            // A length of 2 means the pre-API 31 set, where only the location rationale applies.
            if (permissionArray.length == 2) {
                locationRationalDialog(permissionArray);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                locationRationalDialog(permissionArray);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                // Shown when the user has declined Bluetooth access before; OK requests the whole
                // array again under code 99.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.lbl_ble_scan_connect_permision)
                        .setMessage(R.string.alert_ble_scan_connect_permission)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this, permissionArray, 99);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Launch the OS permission request dialog
                ActivityCompat.requestPermissions(this, permissionArray, 99);
            }
        }
        return false;
    }

    /**
     * The rationale dialog appears only after an earlier refusal; in both branches the request
     * uses code 99, so the result lands in the same handler.
     */
    private void locationRationalDialog(String[] permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_location_permision)
                    .setMessage(R.string.alert_ble_permission)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SplashActivity.this, permission, 99);
                        }
                    })
                    .create()
                    .show();
        } else {
            // Launch the OS permission request dialog
            ActivityCompat.requestPermissions(this, permission, 99);
        }
    }

    // True when every given permission is granted
    public boolean hasPermissions(String... perms) {
        // A null or empty array has nothing to check and returns true.
        if (perms != null) {
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // We need SdCard Permission
    public boolean checkSdCardPermission() {
        // Returns false after prompting, and the launch continues from the code 100 branch of
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.lbl_location_permision)
                        .setMessage(R.string.alert_ble_permission)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Launch the OS permission request dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
            return false;
        }
        return true;
    }

    // Start BLE Scanner
    public void startBLEScanner() {
        // Reached from request code 101. Low-latency mode with an empty filter list sends every
        // advertisement to mScanCallback during the 3 s window.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        discoverBluetoothDevice();
    }

    // Filter and pull the Strong signal BLE device
    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable) {
        // IllegalStateException is caught because BluetoothLeScanner throws it when Bluetooth is
        // off at the moment of starting or stopping a scan.
        try {
            if (enable) {
                // The stop is posted before the scan starts, so the list is evaluated 3 s later
                // whether or not the scan actually began.
                mHandler.postDelayed(new Runnable() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        try {
                            if (mLEScanner != null && Unito.getInstance().hashBLEScanPermission()) {
                                mLEScanner.stopScan(mScanCallback);
                            }

                            // With one entry, index 0 is taken directly; with more, the loop
                            // starts from the first entry's RSSI and moves position when the
                            // comparison below holds.
                            if (bleList != null && bleList.size() != 0) {
                                int position = -1;
                                if (bleList.size() == 1) {
                                    position = 0;
                                } else {
                                    int rssi = -1;
                                    for (int i = 0; i < bleList.size(); i++) {
                                        if (i == 0) {
                                            rssi = Integer.parseInt(bleList.get(i).getRssi());
                                            position = i;
                                        } else {
                                            if (rssi > Math.abs(Integer.parseInt(bleList.get(i).getRssi()))) {
                                                rssi = Integer.parseInt(bleList.get(i).getRssi());
                                                position = i;
                                            }
                                        }
                                    }
                                }
                                // The chosen address is saved as LASTWATERSYSTEMCONNECT just
                                // before connectBLEDevice, so that method's APP_DIRECT check
                                // matches it; in APP_HUB mode the address must equal
                                // LASTHUBCONNECT instead, or Home opens.
                                if (position != -1) {
                                    BluetoothDevice bluetoothDevice = bleList.get(position).getBluetoothDevice();
                                    String address = bluetoothDevice.getAddress();
                                    Unito.getInstance().getSharedPreferences().edit().putString("LASTWATERSYSTEMCONNECT", address).apply();
                                    connectBLEDevice(address);
                                }
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);
                progressBar.setVisibility(View.VISIBLE);
                if (mLEScanner != null && Unito.getInstance().hashBLEScanPermission())
                    mLEScanner.startScan(filters, settings, mScanCallback);
            } else {
                if (mLEScanner != null && Unito.getInstance().hashBLEScanPermission())
                    mLEScanner.stopScan(mScanCallback);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Start BLE Scanning and Create the list and hashmap for BLE Device
    public void discoverBluetoothDevice() {
        // Clearing both collections starts each scan empty; nothing happens when the adapter is
        // missing or off.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            bleList.clear();
            bleHashmap.clear();
            scanLeDevice(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 102 is the Bluetooth enable request; this repeats runnable's checks and asks again
        // if Bluetooth is still off.
        if (requestCode == 102) {
            // pass location permission
            if (checkLocationPermission()) {
                if (isBluetoothEnable()) {
                    if (Unito.getInstance().getSharedPreferences().getBoolean("AUTOCONNECTENABLE", false) && !TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) && Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_INTERNAL) != BLEConstant.APP_CLOUD) {
                        connectExistingBle();
                    } else {
                        openHomeActivity();
                    }
                } else {
                    requestBluetoothEnable();
                }
            }
        } else if (requestCode == 101) {
            // Code 101 starts a scan for nearby devices.
            startBLEScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 99 covers both the location and the Bluetooth permission requests.
        if (requestCode == 99) {
            if (hasPermissions(permissionArray)) {
                // With everything granted, this goes straight to connectExistingBle, which still
                // opens Home when no service exists or a device is already connected.
                connectExistingBle();
            } else {
                // Coarse location is reported first; in both dialogs the OK button finishes this
                // screen.
                if (!hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_location_permission), this);
                } else if (!hasPermissions(Manifest.permission.BLUETOOTH_SCAN) || !hasPermissions(Manifest.permission.BLUETOOTH_CONNECT)) {
                    displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_ble_scan_connect_permission), this);
                }
            }
        } else if (requestCode == 100) {
            // Provisioning data is read only when storage was granted, but the verification
            // decision below runs either way, matching initializeComponents.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                readProvisioningFile(Unito.getInstance().getSharedPreferences().getString("CONNECTED_HUB_MAC_ADDRESS", ""));
            }
            if (Utils.isNetworkAvailable(SplashActivity.this)) {
                Log.e("SDCARD==>", "hub token present: " + !TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "")));
                if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "")) && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                    if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                        performVerification();
                    } else {
                        handler.postDelayed(runnable, 2000);
                    }
                } else {
                    handler.postDelayed(runnable, 2000);
                }
            } else {
                handler.postDelayed(runnable, 2000);
            }
        } else if (requestCode == 102) {
            // pass location permission
            if (checkLocationPermission()) {
                if (isBluetoothEnable()) {
                    if (Unito.getInstance().getSharedPreferences().getBoolean("AUTOCONNECTENABLE", false) && !TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) && Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_INTERNAL) != BLEConstant.APP_CLOUD) {
                        connectExistingBle();
                    } else {
                        openHomeActivity();
                    }
                } else {
                    requestBluetoothEnable();
                }
            }
        } else if (requestCode == 101) {
            startBLEScanner();
        }
    }

    // Shows a non-cancelable message whose OK button closes this screen
    private void displayDialogNormalMessage(String title, String msg, final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setCancelable(false);
            builder.setMessage(msg);
            builder.setNeutralButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            Dialog dialog = builder.create();
            // The context is cast to Activity, so callers must pass one; any exception while
            // building or showing the dialog is ignored.
            if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Connects only to an address remembered for the current mode, with a 10 s timeout. An address
     * that matches neither mode opens Home, and nothing happens when the BLE service is null.
     */
    private void connectBLEDevice(String address) {
        if (Unito.getInstance().getBluetoothLEService() != null) {
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && address.equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""))) {
                bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(address);
                handler_for_timeout.removeCallbacks(runnable_timeout);
                // Removing before posting restarts the 10 s window on every connect attempt.
                handler_for_timeout.postDelayed(runnable_timeout, 10000L);
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && !TextUtils.isEmpty(address) && address.equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""))) {
                bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(address);
                handler_for_timeout.removeCallbacks(runnable_timeout);
                handler_for_timeout.postDelayed(runnable_timeout, 10000L);
            } else {
                openHomeActivity();
            }
        }
    }

    /**
     * Shows progress and connects to the saved address only when a BLE service exists and no
     * device is connected; otherwise it opens Home right away.
     */
    private void connectExistingBle() {
        if (Unito.getInstance().getBluetoothLEService() != null && !Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            connectBLEDevice(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""));
        } else {
            openHomeActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e("SplashActivity", "onDestroy");
        // Only the new-launch branch registered the receiver and posted delayed work, so cleanup
        // is skipped for forwarding launches.
        if (isNewLaunch) {
            Log.e("SplashActivity", "onDestroy ::: Unregistering receivers");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            handler.removeCallbacks(runnable);
            handler_for_timeout.removeCallbacks(runnable_timeout);

            if (disposable != null) {
                disposable.dispose();
            }

            // The BLE service is stopped only when this screen closes without handing off to Home.
            if (!isSuccessfullyMovingToHomeScreen) {
                try {
                    Log.e("SplashActivity", "onDestroy ::: isSuccessfullyMovingToHomeScreen stopBLEService");
                    Unito.getInstance().stopBLEService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Handles the water system identification response.
     * If byte 6 is 0x02, byte 8 decides: 0x81 means success and we go to the home screen,
     * anything else disconnects the water system and clears the saved connection.
     * If byte 6 is 0x03 or more, we always go to the home screen.
     */
    private void handleWaterSystemIdentificationStatus(byte[] identificationval) {
        // Reached only for APP_DIRECT replies whose bytes 3 and 4 already matched; a byte 6 of
        // 0x00 or 0x01 matches neither branch and nothing happens.
        if (identificationval[6] == (byte) 0x02) {
            if (identificationval[8] == (byte) 0x81) { //Identification sucessful
                Log.e(TAG, "Hw10 ::: Oem code is ok");
                waterSystemIdentificationSuccess();
            } else {
                Log.e(TAG, "Hw10 ::: Oem code is unknown");
                disconnectWaterSystem();
                clearConnectionStatus();
            }
        } else if (identificationval[6] >= (byte) 0x03) {
            byte responseCode = identificationval[9]; //Response code if Unsuccessful
            waterSystemIdentificationSuccess();
        }
    }

    private void waterSystemIdentificationSuccess() {
        // The isFinishing check stops a reply that arrives during shutdown from marking the device
        // connected or starting Home.
        if (!isFinishing()) {
            Log.e("SMAPS connected", "WATER_SYSTEM_IDENFICATION_RESPONSE ::: setDirModeDeviceConnected = true");
            Unito.getInstance().setDirModeDeviceConnected(true);
            openHomeActivity();
        }
    }

    private void disconnectWaterSystem() {
        Log.e("SMAPS connected", "Device Connection ::: WATER_SYSTEM_IDENFICATION_RESPONSE in APP_DIRECT else part ::: setDirModeDeviceConnected = false");
        // The flag is cleared before disconnecting; the disconnect itself is skipped when the BLE
        // service is null.
        Unito.getInstance().setDirModeDeviceConnected(false);
        if (Unito.getInstance().getBluetoothLEService() != null) {
            Unito.getInstance().disConnectToAnyDevice();
        }
    }

    /**
     * With AUTOCONNECTENABLE false and the saved address empty, later launches skip auto-connect
     * until the device is set up again.
     */
    private void clearConnectionStatus() {
        Unito.getInstance().getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putString("LASTWATERSYSTEMCONNECT", "").apply();
        Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_DEVICE_ADDRESS", "").apply();
    }

    private void performVerification() {
        // The progress bar stays visible until runnable opens Home or starts a connection.
        progressBar.setVisibility(View.VISIBLE);
        RegisterVerificationModel obj = new RegisterVerificationModel("RegisterVerification", "1234",
                Unito.getInstance().getAndroidId(), "android", "app",
                Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""), "0",
                "1", "", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""), Utils.getAppVersion(SplashActivity.this),
                String.valueOf(Utils.getCurrentTimeZone()), Utils.getTimezoneName(), (Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0), "Splash");
        // The request runs on the IO scheduler and its callbacks on the main thread; HUB_SERIAL_ID
        // falls back to "Defa" when unset.
        UtilsApi.getAPIService().homeVerification(obj, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MqttResponseModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(final MqttResponseModel mqttResponseModel) {
                // The response data is serialised back to JSON with Gson so parseJSONResponse can
                // read it as a JSONObject; its result becomes isVerified for Home.
                boolean valid = parseJSONResponse(new Gson().toJson(mqttResponseModel.data));
                isVerified = valid;
                handler.postDelayed(runnable, 2000);
            }

            @Override
            public void onError(Throwable e) {
                // A failed call still posts runnable after 2 s, so the launch continues with
                // isVerified false.
                handler.postDelayed(runnable, 2000);
            }

            @Override
            public void onComplete() {
            }
        });
    }


    /**
     * Reads the provisioning file, extracts the entry for the given hub address and copies nine
     * fields into preferences. Keys missing from that entry are written as empty strings, since
     * optString returns "" for them; an empty entry or a JSON error writes nothing.
     */
    private void readProvisioningFile(String hub_address) {
        String data = UtilsKt.readProvisioningFile(this);
        String data1 = UtilsKt.getProvisioningData(hub_address, data);
        if (!TextUtils.isEmpty(data1)) {
            JSONObject json;
            try {
                json = new JSONObject(data1);
                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("COUNTRY", json.optString("COUNTRY"));
                editor.putString("COUNTRYCODE", json.optString("COUNTRYCODE"));
                editor.putString("TIMEZONE", json.optString("TIMEZONE"));
                editor.putString("USERTOKEN", json.optString("USERTOKEN"));
                editor.putString("HUBUSERDASHBOARDTOKEN", json.optString("HUBUSERDASHBOARDTOKEN"));
                editor.putString("WEBSOCKET_TOKEN", json.optString("WEBSOCKET_TOKEN"));
                editor.putString("HUB_MAC_ADDRESS", json.optString("HUB_MAC_ADDRESS"));
                editor.putString("HUB_SERIAL_ID", json.optString("HUB_SERIAL_ID"));
                editor.putString("WIFI_PASSWORD", json.optString("WIFI_PASSWORD"));
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * True when Home is not open or the application reports a new launch, so a cold start always
     * takes the full setup path.
     */
    private synchronized boolean isNewLaunch() {
        return !Unito.getInstance().isHomeActivityOpen() || Unito.getInstance().isNewLaunch();
    }

    /**
     * This method will check whether the screen was opened by tapping a notification
     * @param intent
     * @return
     */
    private boolean isNotificationTapped(Intent intent) {
        // Checks only that the key exists; its value is read in onNewIntent.
        boolean isNotificationTapped = false;
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("NOTIFICATION_ACTION")) {
                isNotificationTapped = true;
            }
        }
        return isNotificationTapped;
    }

    /**
     * Looks for "OpenUnitoStore" as an extra key, whereas onNewIntent compares the
     * NOTIFICATION_ACTION value against that same text.
     */
    private boolean isStoreNotificationTapped(Intent intent) {
        boolean isStoreNotifTapped = false;
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("OpenUnitoStore")) {
                isStoreNotifTapped = true;
            }
        }
        return isStoreNotifTapped;
    }
}
