package com.app.unito.view.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.alarm.AlarmUtil;
import com.app.unito.alarm.broadcast.ClockTimeDiffTwoDaysBroadcast;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.view.base.BaseActivity;
import com.app.unito.view.base.BaseFragment;
import com.app.unito.view.fragment.DashboardFragment;
import io.reactivex.disposables.Disposable;

/**
 * Home screen that hosts the dashboard fragment, listens for BLE, cloud, download and clock
 * broadcasts, and schedules periodic firmware version checks. Receivers registered in
 * initializeComponents are released in onDestroy.
 */
public class HomeActivity extends BaseActivity {

    private TextView tvToolbarHeader;
    private TextView tvAction;
    private TextView tvLeftAction;
    private LinearLayout llBack;
    private TextView tvDone;
    private ImageView imgLogoLeft;
    private ImageView imgLogoRight;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private Disposable disposable;
    private final Handler handler = new Handler();
    private final Handler handlerNewFWVersion = new Handler();
    private final Handler handlerNewFWVersionForHUB = new Handler();
    private String versionFWHUB = "0";
    private String versionFWWaterSystem = "0";
    private String lastClickedSystemType;
    private final ClockTimeDiffTwoDaysBroadcast clockTimeDiffTwoDaysBroadcast;
    private final BroadcastReceiver mobileDeviceTimeChangeStateBroadcast;
    private final BroadcastReceiver bluetoothStateBroadcast;
    final BroadcastReceiver broadcastReceiver;
    final Runnable userIdleRunnable;
    Runnable newFWVersionRunnable;
    Runnable newFWVersionRunnableForHUB;

    private boolean isNewFWAvailableForWaterSystem;
    public String getVersionFWWaterSystem() {
        return versionFWWaterSystem;
    }

    public String getVersionFWHUB() {
        return versionFWHUB;
    }

    public void setVersionFWHUB(String versionFWHUB) {
        this.versionFWHUB = versionFWHUB;
    }

    public void setVersionFWWaterSystem(String versionFWWaterSystem) {
        this.versionFWWaterSystem = versionFWWaterSystem;
    }

    public boolean isNewFWAvailableForWaterSystem() {
        return isNewFWAvailableForWaterSystem;
    }

    public void setNewFWAvailableForWaterSystem(boolean newFWAvailableForWaterSystem) {
        isNewFWAvailableForWaterSystem = newFWAvailableForWaterSystem;
        Log.e(TAG, "setNewFWAvailableForWaterSystem ::: isNewFWAvailableForWaterSystem = " + isNewFWAvailableForWaterSystem);
    }

    public boolean isNewFWAvailableForHub() {
        return isNewFWAvailableForHub;
    }

    public void setNewFWAvailableForHub(boolean newFWAvailableForHub) {
        isNewFWAvailableForHub = newFWAvailableForHub;
    }

    private boolean isNewFWAvailableForHub;
    private boolean versionCheckingOnly;

    @Override
    protected void initializeComponents() {
        Log.e("HomeActivity", "onCreate");
        AlarmUtil alarmUtil = new AlarmUtil(this);
        alarmUtil.checkAndSetFourHrAlarm();
        if (getIntent().getExtras() != null) {
            getIntent().getExtras().getBoolean(getString(
                    R.string.key_isverified), false);
            getIntent().getExtras().getBoolean(getString(
                    R.string.key_is_from_provisioning), false);

            // The launch intent is passed through onNewIntent so a cold start and a re-delivered
            // intent share the same shop-opening path.
            if (getIntent().hasExtra("is_store_open"))
                onNewIntent(getIntent());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLE_CONNECTcom.app.unito");
        filter.addAction("ACTION_HUB_CONNECTED_WITH_WS_STATUS");
        IntentFilter intentFilter = new IntentFilter("BLE_DISCONNECTcom.app.unito");
        IntentFilter cloudFilter = new IntentFilter("CLOUD_COONECTIONcom.app.unito");
        IntentFilter dirFilter = new IntentFilter("DIR_NOTIFICATIONcom.app.unito");
        IntentFilter dirFlashFilter = new IntentFilter("DIR_MODE_FLASH_PROCESScom.app.unito");
        IntentFilter dirOTAFilter = new IntentFilter("DIR_MODE_OTA_PROCESScom.app.unito");
        IntentFilter versionFilter = new IntentFilter("VERSIONcom.app.unito");
        IntentFilter intentFilterForDownload = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        IntentFilter intentFilterForClockTimeDiffTwoDays = new IntentFilter("ACTION_HOME_GET_WS_CLOCK");
        intentFilterForClockTimeDiffTwoDays.addAction("ACTION_HOME_UPDATE_WS_CLOCK");
        IntentFilter intentFilterForWsTimeDiffMoreThanTwoHr = new IntentFilter("ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR");

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, cloudFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, dirFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, dirFlashFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, dirOTAFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, versionFilter);
        // Download completion is a system broadcast, so the same receiver is also registered on
        // the context, not only with LocalBroadcastManager. That is why onDestroy unregisters it
        // both ways.
        registerReceiver(broadcastReceiver, intentFilterForDownload);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilterForWsTimeDiffMoreThanTwoHr);
        LocalBroadcastManager.getInstance(this).registerReceiver(clockTimeDiffTwoDaysBroadcast, intentFilterForClockTimeDiffTwoDays);
        registerReceiver(bluetoothStateBroadcast, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter2.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Catches changes to the phone's clock or time zone made while this screen exists.
        registerReceiver(mobileDeviceTimeChangeStateBroadcast, intentFilter2);
        initView();
    }

    /**
     * Returns null until initView has bound the toolbar views.
     */
    public TextView getTvToolbarHeader() {
        if (tvToolbarHeader != null)
            return tvToolbarHeader;
        return null;
    }

    public TextView getTvLeftAction() {
        return tvLeftAction;
    }

    public ImageView getImgLogoLeft() {
        return imgLogoLeft;
    }

    public ImageView getImgLogoRight() {
        return imgLogoRight;
    }

    public TextView getTvSave() {
        return tvDone;
    }

    public LinearLayout getLlBack() {
        return llBack;
    }

    public TextView getTvAction() {
        return tvAction;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("HomeActivity", "onNewIntent");
        if (intent != null && intent.hasExtra("is_store_open") && intent.getExtras().getBoolean("is_store_open", false)) {
            // Posted to the view so the fragment is opened after the current layout pass rather
            // than during intent delivery.
            findViewById(2131361956).post(() -> openUnitoShopWebviewFragment(Const.TYPE_NONE));
        }
    }

    public void setLastClickedSystemType(String lastClickedSystemType) {
        this.lastClickedSystemType = lastClickedSystemType;
    }

    private void connectBLEDevice(String bleAddress) {
        if (Unito.getInstance().getBluetoothLEService() != null) {
            // Connects only when the address matches the last remembered device for the current
            // mode. In direct mode an empty address is skipped. When the mode is neither direct
            // nor hub, nothing is connected.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && !TextUtils.isEmpty(bleAddress) && bleAddress.equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""))) {
                bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(bleAddress);
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && bleAddress.equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""))) {
                bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(bleAddress);
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Technical mode and the test server flag are cleared each time this screen is built, and
        // again in onDestroy.
        Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_TEST_SERVER_ON", false).apply();
        // These are shared static fields, so any code reading Const after this point sees these
        // endpoints.
        Const.BASE_URL2 = "https://api-web.service.example";
        Const.MQTT_URL = "mqtt.service.example";
        tvToolbarHeader = (TextView) findViewById(R.id.tvToolbarHeader);
        tvAction = (TextView) findViewById(R.id.tvAction);
        tvLeftAction = (TextView) findViewById(R.id.tvLeftAction);
        llBack = (LinearLayout) findViewById(R.id.llBack);
        imgLogoLeft = (ImageView) findViewById(R.id.imgLogoLeft);
        imgLogoRight = (ImageView) findViewById(R.id.imgLogoRight);
        tvDone = (TextView) findViewById(R.id.tvDone);

        // Registers this activity as the app-wide activity context.
        Unito.getInstance().setActivityContext(HomeActivity.this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        SharedPreferences sharedPreferences2 = Unito.getInstance().getSharedPreferences();
        if (sharedPreferences2.getBoolean("ISTECHNICALMODE", false)) {
            handler.postDelayed(userIdleRunnable, 1000);
        }
        startDirNotification();
        if (Unito.getInstance().getSharedPreferences().getBoolean("IS_LANGUAGE_CHANGE", false)) {
            Unito.getInstance().startBLEService();
            // Waits 200 ms after starting the BLE service before connecting to the stored device
            // address.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBLEDevice(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""));
                }
            }, 200);
        }

        // Periodic firmware version check: every 8 hours for a water system, hourly for a hub
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            // 8 * 60 * 60 * 1000 = 28,800,000 ms for a water system; 60 * 60 * 1000 = 3,600,000 ms
            // for a hub.
            handlerNewFWVersion.postDelayed(newFWVersionRunnable, 8 * 60 * 60 * 1000);
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            handlerNewFWVersionForHUB.postDelayed(newFWVersionRunnableForHUB, 60 * 60 * 1000);
        }
        // These are the cached versions from the last check. The default is "0" when none has been
        // stored yet.
        versionFWHUB = sharedPreferences2.getString("VERSION_HUB_FW", "0");
        versionFWWaterSystem = sharedPreferences2.getString("VERSION_WS_FW", "0");

        llBack.setOnClickListener(this);
        tvAction.setOnClickListener(this);
        imgLogoRight.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        replaceFragment(R.id.container, fragmentManager,
                new DashboardFragment(), Boolean.FALSE, Boolean.FALSE);
        // The mode here comes from preferences and defaults to direct. The firmware scheduling
        // above reads it through BLEConstant instead.
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION",BLEConstant.APP_DIRECT)==BLEConstant.APP_DIRECT){
            sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
        }
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION",BLEConstant.APP_DIRECT)==BLEConstant.APP_HUB){
            // In hub mode, the daily clock step starts by checking which water system is connected
            // to the hub, instead of asking the water system for its clock.
            Unito.getInstance().setDailyClockSet(BLEConstant.PAGE_HOME_CHECK_HUB_CONNECTED_WS);

        }

    }

    /**
     * Delegates to the fragment on top of the stack. It does nothing when the stack is empty or
     * the top fragment is not a BaseFragment.
     */
    public void openUnitoShopWebviewFragment(int type) {
        Fragment fragment = getCurrentFragmentFromStack();
        if (fragment != null && fragment instanceof BaseFragment)
            ((BaseFragment) fragment).openUnitoShopWebviewFragment(type);
    }

    private void sendBroadcastForWsTimeSync(String actionHomeGetClock) {
        Intent intent = new Intent();
        intent.setAction(actionHomeGetClock);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts a fresh version check. It clears the availability flags and cached versions to "0"
     * first, so stale results are not reported while replies are pending.
     */
    public void getNewVersions(boolean isVersionChecking) {
        this.isNewFWAvailableForHub = false;
        this.isNewFWAvailableForWaterSystem = false;
        this.lastClickedSystemType = Const.UNITO_WATER_SYSTEM;
        Log.e(TAG, "getNewVersions ::: isNewFWAvailableForWaterSystem = " + isNewFWAvailableForWaterSystem);

        versionFWHUB = "0";
        versionFWWaterSystem = "0";
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            // The pending check is removed before reposting so only one periodic check stays
            // queued. The next one is then counted from this call.
            handlerNewFWVersion.removeCallbacks(newFWVersionRunnable);
            handlerNewFWVersion.postDelayed(newFWVersionRunnable, 8 * 60 * 60 * 1000);
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            handlerNewFWVersionForHUB.removeCallbacks(newFWVersionRunnableForHUB);
            handlerNewFWVersionForHUB.postDelayed(newFWVersionRunnableForHUB, 60 * 60 * 1000);
        }
        // Records whether this run only checks versions; the result handlers read this flag.
        versionCheckingOnly = isVersionChecking;
        // Any mode other than direct queries the hub first, then the water system one second
        // later, so the two requests are not sent together.
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) != BLEConstant.APP_DIRECT) {
            getHubVersion();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWaterSystemVersion();
                }
            }, 1000);
        } else {
            // Connection version 40 uses its own water system version request.
            if (BLEConstant.connectionVerType == 40) {
                getWaterSystemVersion_40();

            } else {
                getWaterSystemVersion();

            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Shared foreground flag, cleared on pause and set again on resume.
        Unito.getInstance().isAppInForeground = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Unito.getInstance().isAppInForeground = true;
    }

    @Override
    protected void onDestroy() {

        Log.e("HomeActivity", "onDestroy");
        Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_TEST_SERVER_ON", false).apply();
        // The receivers are released after super.onDestroy.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Unregistering a receiver that is not registered throws. Any exception here skips the
        // unregister calls that follow it in this block.
        try {
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(bluetoothStateBroadcast);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(clockTimeDiffTwoDaysBroadcast);
            unregisterReceiver(mobileDeviceTimeChangeStateBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (disposable != null)
            disposable.dispose();
        // During a language change the activity is recreated. The BLE service is kept alive, and
        // initView restarts it and reconnects.
        if (!Unito.getInstance().getSharedPreferences().getBoolean("IS_LANGUAGE_CHANGE", false))
            stopBLEConnection();
    }

    /**
     * Stops the BLE service and then the DIR notification. A failure in stopping the service is
     * logged and does not prevent stopping the notification.
     */
    public void stopBLEConnection() {
        try {
            Unito.getInstance().stopBLEService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopDirNotification();
    }
}
