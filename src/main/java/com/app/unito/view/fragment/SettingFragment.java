package com.app.unito.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.RetrofitClient;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.GetBaseURLModel;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.NewGetBaseURLModel;
import com.app.unito.apiservice.model.NewResetPushNotification;
import com.app.unito.apiservice.model.NewResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.apiservice.model.ResetPushNotification;
import com.app.unito.apiservice.model.ResponseModel;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.DeviceConnectionStatusListener;
import com.app.unito.common.PREF;
import com.app.unito.common.TouchTimer;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.base.BaseFragment;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited homeActivity for toolbar views, connection and pairing checks and the
 * technical-mode timer, and on addFragment to push child screens into R.id.container. The fragment
 * itself is the click listener for the rows and switches registered in initializeComponent.
 */
public class SettingFragment extends BaseFragment {
    /**
     * Time of the last accepted tap, taken from SystemClock.elapsedRealtime; starting at 0 lets
     * the first tap through once the device has been up more than a second.
     */
    private long lastClickedTime = 0;
    /**
     * One HUD reference shared by performVerification, getBaseURLFromServer_new and
     * enablePushNotification; each assigns it when its request starts and dismisses whatever it
     * holds when the request ends.
     */
    private KProgressHUD progressDialog;
    /**
     * Holds only the most recent subscription, because every onSubscribe in this class overwrites
     * it; onDestroyView disposes that one.
     */
    private Disposable disposable;
    /**
     * Error text and code filled by a failed parseResetPushResponse; the legacy push observer
     * shows message when it is not empty and a generic failure text otherwise.
     */
    private String message, errorCode;
    private RelativeLayout rlAutoSodaRefill, rlEnableLeakageSensor, rlConnectionSetup, rlTimer, rlGetWaterSystemClock, rlSetWaterSystemClock, rlCo2Tankeplacement, rlConsumable, rlFilterHistory, rlCO2History, rlDaignostic, rlLanguage, rlWaterSystemSensor, rlFlavorParameters, rlSodaParameters, rlChildProtection, rlComunication, rlSterialization, rlFaucetSettings, rlTestServer;
    /**
     * Both use 1 for off and 2 for on, the same values passed to the BLEConstant request builders
     * and stored under CHILD_PROTECTTION and UVLAMP_EXITS.
     */
    private int isChildProtectionLock, isUVLampExits;
    private TextView tvAppVersion, tvLanguage, tvGeneralTab;
    private ImageButton btnChildProtection, btnPushNotification, btnUVLamp, btnAutomaticUpdateFW, btnEnableLeakageSensor,btnAutoSodaRefill, btnSensor,btnTestServer;
    /**
     * Starts true and is set by the communication reply: Connected makes it true, while
     * NotConnected, Trying and DoesNotExist make it false. Any other value leaves it as is, and
     * onHiddenChanged forces it true when the destination is APP_DIRECT.
     */
    private boolean isHubConnectedToWatreSystem = true;
    /**
     * True while a user action waits on a hub communication reply; that reply then sends the
     * action named in currentRequestFor instead of reading child protection. It is set back to
     * false only by checkHubIsConnectedToWaterSystemForGetData and by the water-system clock SET
     * reply.
     */
    private boolean isRequestForSetData = false;
    /**
     * Names the parked action as UV_LAMP, CHILD_PROTECT, SETWATERSYSTEMCLOCK or
     * GETWATERSYSTEMCLOCK, or is empty; the clock GET reply empties it when it held
     * GETWATERSYSTEMCLOCK.
     */
    private String currentRequestFor = "";
    /**
     * Last clock sent by setWaterSystemClock, kept so the SET acknowledgement dialog can show it.
     * month holds the zero-based Calendar value and year the full Calendar year.
     */
    private int year, month, date, day, hours, min, sec;

    private View viewDaignostic, vDividerTestServer,viewAutoSoda, viewGetWaterSystemClock, viewSetWaterSystemClock, viewFaucetSettings, viewFlavorParameters, viewSodaParameters, viewChildProtection, viewSterilization,viewDividerCo2History, viewDividerFilterHistory,viewEnableLeakageSensor;

    /**
     * Each handler posts only its matching runnable below, as a 5-second fallback armed when a GET
     * goes out and removed when the matching reply arrives.
     */
    private final Handler handlerCheckEnablePullOut = new Handler();
    private final Handler handlerEnableLeakageSensor= new Handler();
    private final Handler handlerAutoSodaRefill= new Handler();
    /**
     * Read by the receiver to decide whether a water-system clock GET reply is decoded as a
     * reading.
     */
    public synchronized boolean getIsGetTimeReading() {
        return isGetTimeSmapFired;
    }

    /**
     * Clears the reading flag. getWaterSystemClock sets it back to true by writing the field
     * directly rather than through a synchronized method.
     */
    public synchronized void setFalseIsGetTimeReading() {
        this.isGetTimeSmapFired = false;
    }
    /**
     * areNotificationsEnabled starts true and is recomputed in onStart and onStop from the system
     * settings; it gates both the push switch display and its click.
     */
    private boolean isGetTimeSmapFired = false;private boolean areNotificationsEnabled = true;
    /**
     * Fallback run when no pull-out sensor reply arrives within 5 seconds; it resets the switch
     * from ENABLE_PULL_OUT_SENDOR.
     */
    final Runnable runnableCheckSEnablePullOut = new Runnable() {
        public void run() {
            loadEnablePullOutSensor();
        }
    };
    /**
     * Fallback run when no leakage sensor reply arrives within 5 seconds; it resets the switch
     * from ENABLE_LEAKAGE_SENSOR.
     */
    final Runnable runnableCheckSEnableLeakageSensor = new Runnable() {
        public void run() {
            loadEnableEnableLeakageSensor();
        }
    };
    /**
     * Fallback run when no auto soda refill reply arrives within 5 seconds; it resets the switch
     * from ENABLE_AUTO_SODA_WATER.
     */
    final Runnable runnableCheckAutoSodaRefill= new Runnable() {
        public void run() {
            loadEnableAutoSodaRefill();
        }
    };

    /**
     * Builds the screen once the view exists. It registers the receiver, binds views and
     * listeners, decides row visibility and applies stored states so the switches show something
     * before any reply comes in, then starts the device reads.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    protected void initializeComponent(View rootView) {
        setupActionBar();
        // Three actions are listened for: SETTING carries protocol replies, and the other two only
        // lead to checkConnectivity. The receiver is unregistered in onDestroyView.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SETTING");
        filter.addAction("BLE_CONNECTcom.app.unito");
        filter.addAction("DISCONNECT_BROADCASTcom.app.unito");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, filter);
        btnTestServer = rootView.findViewById(R.id.btnTestServer);

        btnSensor = rootView.findViewById(R.id.btnSensor);
        btnEnableLeakageSensor = rootView.findViewById(R.id.btnEnableLeakageSensor);
        btnAutoSodaRefill = rootView.findViewById(R.id.btnAutoSodaRefill);
        vDividerTestServer = rootView.findViewById(R.id.vDividerTestServer);
        rlTestServer = rootView.findViewById(R.id.rlTestServer);
        rlAutoSodaRefill = rootView.findViewById(R.id.rlAutoSodaRefill);
        rlConnectionSetup = rootView.findViewById(R.id.rlConnectionSetup);
        rlTimer = rootView.findViewById(R.id.rlTimer);
        rlGetWaterSystemClock = rootView.findViewById(R.id.rlGetWaterSystemClock);
        rlSetWaterSystemClock = rootView.findViewById(R.id.rlSetWaterSystemClock);
        rlCo2Tankeplacement = rootView.findViewById(R.id.rlCo2Tankeplacement);
        rlSterialization = rootView.findViewById(R.id.rlSterialization);
        rlFaucetSettings = rootView.findViewById(R.id.rlFaucetSettings);
        rlConsumable = rootView.findViewById(R.id.rlConsumable);
        rlFilterHistory = rootView.findViewById(R.id.rlFilterHistory);
        rlCO2History = rootView.findViewById(R.id.rlCO2History);
        rlComunication = rootView.findViewById(R.id.rlComunication);
        rlDaignostic = rootView.findViewById(R.id.rlDaignostic);
        rlLanguage = rootView.findViewById(R.id.rlLanguage);
        RelativeLayout rlHidden = rootView.findViewById(R.id.rlHidden);
        rlWaterSystemSensor = rootView.findViewById(R.id.rlWaterSystemSensor);
        rlFlavorParameters = rootView.findViewById(R.id.rlFlavorParameters);
        rlSodaParameters = rootView.findViewById(R.id.rlSodaParameters);
        rlEnableLeakageSensor = rootView.findViewById(R.id.rlEnableLeakageSensor);
        rlChildProtection = rootView.findViewById(R.id.rlChildProtection);

        tvAppVersion = rootView.findViewById(R.id.tvAppVersion);
        TextView tvApsBrandName = rootView.findViewById(R.id.tvApsBrandName);
        tvLanguage = rootView.findViewById(R.id.tvLanguage);

        btnChildProtection = rootView.findViewById(R.id.btnChildProtection);
        btnPushNotification = rootView.findViewById(R.id.btnPushNotification);
        btnUVLamp = rootView.findViewById(R.id.btnUVLamp);
        btnAutomaticUpdateFW = rootView.findViewById(R.id.btnAutomaticUpdateFW);

        tvGeneralTab = rootView.findViewById(R.id.tvGeneralTab);

        viewDaignostic = rootView.findViewById(R.id.viewDaignostic);
        viewGetWaterSystemClock = rootView.findViewById(R.id.viewGetWaterSystemClock);
        viewSetWaterSystemClock = rootView.findViewById(R.id.viewSetWaterSystemClock);
        viewDividerFilterHistory = rootView.findViewById(R.id.viewDividerFilterHistory);
        viewDividerCo2History = rootView.findViewById(R.id.viewDividerCo2History);
        viewAutoSoda = rootView.findViewById(R.id.viewAutoSoda);
        viewFaucetSettings = rootView.findViewById(R.id.viewFaucetSettings);
        viewFlavorParameters = rootView.findViewById(R.id.viewFlavorParameters);
        viewSodaParameters = rootView.findViewById(R.id.viewSodaParameters);
        viewEnableLeakageSensor = rootView.findViewById(R.id.viewEnableLeakageSensor);
        viewChildProtection = rootView.findViewById(R.id.viewChildProtection);
        viewSterilization = rootView.findViewById(R.id.viewSterilization);
        checkConnectivity();

        // Both hardware branches hide the filter and CO2 history rows and their dividers, so these
        // rows stay hidden whichever branch runs.
        if (PREF.isOldHWDeviceConnected()) {
            rlFilterHistory.setVisibility(View.GONE);
            rlCO2History.setVisibility(View.GONE);
            viewDividerFilterHistory.setVisibility(View.GONE);
            viewDividerCo2History.setVisibility(View.GONE);
        } else {
            rlFilterHistory.setVisibility(View.GONE);
            rlCO2History.setVisibility(View.GONE);
            viewDividerFilterHistory.setVisibility(View.GONE);
            viewDividerCo2History.setVisibility(View.GONE);
        }
        // First pass for auto soda refill; the flavoured-support and per-version blocks further
        // down set the same rows again, and the last block that matches decides.
        if (BLEConstant.isSparkleDevice()||BLEConstant.isInfinityDevice() ) {
            rlAutoSodaRefill.setVisibility(View.VISIBLE);
            viewAutoSoda.setVisibility(View.VISIBLE);
        }
                // Child protection and sterilization rows are hidden when isSparkleDevice is true
                // and shown for any other device type.
                if (BLEConstant.isSparkleDevice()){
                    rlChildProtection.setVisibility(View.GONE);
                    viewChildProtection.setVisibility(View.GONE);
                    rlSterialization.setVisibility(View.GONE);
                    viewSterilization.setVisibility(View.GONE);
                }else{
                    rlChildProtection.setVisibility(View.VISIBLE);
                    viewChildProtection.setVisibility(View.VISIBLE);
                    rlSterialization.setVisibility(View.VISIBLE);
                    viewSterilization.setVisibility(View.VISIBLE);
                }
                setupCo2History();
        SharedPreferences sharedPreferences = Unito.getInstance().getSharedPreferences();
        // Seeds AUTO_UPDATE_FW as false when it has never been written, so the switch and
        // performVerification always read a stored value.
        if (!sharedPreferences.contains("AUTO_UPDATE_FW")) {
            sharedPreferences.edit().putBoolean("AUTO_UPDATE_FW", false).apply();
        }
        btnAutomaticUpdateFW.setSelected(sharedPreferences.getBoolean("AUTO_UPDATE_FW", false));

        // Each of these views routes to onClick, which tells them apart by comparing references.
        this.btnTestServer.setOnClickListener(this);
        this.btnSensor.setOnClickListener(this);
        this.btnEnableLeakageSensor.setOnClickListener(this);
        this.btnAutoSodaRefill.setOnClickListener(this);
        rlConnectionSetup.setOnClickListener(this);
        rlTimer.setOnClickListener(this);
        rlGetWaterSystemClock.setOnClickListener(this);
        rlSetWaterSystemClock.setOnClickListener(this);
        rlCo2Tankeplacement.setOnClickListener(this);
        rlSterialization.setOnClickListener(this);
        rlFaucetSettings.setOnClickListener(this);
        btnChildProtection.setOnClickListener(this);
        btnPushNotification.setOnClickListener(this);
        btnUVLamp.setOnClickListener(this);
        btnAutomaticUpdateFW.setOnClickListener(this);
        rlDaignostic.setOnClickListener(this);
        rlConsumable.setOnClickListener(this);
        rlFilterHistory.setOnClickListener(this);
        rlCO2History.setOnClickListener(this);
        rlComunication.setOnClickListener(this);
        rlLanguage.setOnClickListener(this);
        rlWaterSystemSensor.setOnClickListener(this);
        rlFlavorParameters.setOnClickListener(this);
        rlSodaParameters.setOnClickListener(this);

        // Holding the general tab for more than 7 seconds toggles technical mode
        tvGeneralTab.setOnTouchListener(new TouchTimer() {
            @Override
            protected void onTouchStarted() {
            }

            @Override
            protected void onTouchEnded(long timeMilliSecond) {
                // The comparison is strict, so a hold of exactly 7000 ms does nothing. A shorter
                // hold leaves the mode unchanged and gives no vibration.
                if (timeMilliSecond > 7 * 1000) {
                    Vibrator v = (Vibrator) homeActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(1000);
                    }
                    {
                        // The flag flips in preferences before the rows are updated. The activity
                        // timer starts when entering technical mode and stops when leaving it.
                        if (Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
                            Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply();
                            hideTechnicalModeModule(false);
                            homeActivity.stopTimer();
                        } else {
                            Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", true).apply();
                            hideTechnicalModeModule(true);
                            homeActivity.startTimer();
                        }
                    }
                }

            }
        });
        rlAutoSodaRefill.setOnClickListener(this);
        this.displayVersionNameAndNumberOnTextView();
        // Falls back to en when no language was chosen; Utils.getLanguage turns the code into the
        // label shown.
        String languageCode = Unito.getInstance().getSharedPreferences().getString("LANGUAGE_CODE", "en");
        tvLanguage.setText(Utils.getLanguage(languageCode, homeActivity));
        // Stored child protection is applied before any reply arrives, so the switch is not left
        // blank while the device answers.
        loadChildProtectData();
        // UVLAMP_EXITS defaults to 1, so the UV lamp switch starts off unless an earlier reply or
        // acknowledgement stored 2.
        isUVLampExits = Unito.getInstance().getSharedPreferences().getInt("UVLAMP_EXITS", 1);
        btnUVLamp.setSelected(isUVLampExits == 2);
        this.loadPushNotification();
        // For hub or cloud destinations this asks for communication status first; for APP_DIRECT
        // it reads child protection straight away.
        this.checkHubIsConnectedToWaterSystemForGetData();
        // Starts the read chain. Its reply triggers either the auto soda refill read or the
        // leakage sensor read, and the auto soda reply then triggers the leakage read.
        getEnablePullOutSensor();
        // Technical-mode rows follow the stored flag; when the flag is on, the activity timer is
        // restarted and the test-server row shown.
        this.hideTechnicalModeModule(Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false));
        if (Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
            homeActivity.startTimer();
            handleTestServerVisibility(true);
        } else {
            handleTestServerVisibility(false);
        }

        // Start of the visibility cascade for auto soda refill and faucet settings. Example: a
        // device for which isSparkleDevice is true, with connectionVerType 10 and
        // IS_FLAVOURED_SUPPORT false, is hidden by the flavoured block below and shown again by
        // the version block. With a connectionVerType not listed there, it stays hidden.
        if (BLEConstant.isLavaDevice()){
            rlAutoSodaRefill.setVisibility(View.GONE);
            viewAutoSoda.setVisibility(View.GONE);
            rlFaucetSettings.setVisibility(View.GONE);
            viewFaucetSettings.setVisibility(View.GONE);
        }
        else{
            if (Unito.getInstance().getSharedPreferences().getBoolean("IS_FLAVOURED_SUPPORT", false)) {
                rlAutoSodaRefill.setVisibility(View.VISIBLE);
                viewAutoSoda.setVisibility(View.VISIBLE);
                rlFaucetSettings.setVisibility(View.VISIBLE);
                viewFaucetSettings.setVisibility(View.VISIBLE);
            }
            else{
                rlAutoSodaRefill.setVisibility(View.GONE);
                rlFaucetSettings.setVisibility(View.GONE);
                viewAutoSoda.setVisibility(View.GONE);
                viewFaucetSettings.setVisibility(View.GONE);
            }
        }
        // Per-version override, checked last. For the listed connectionVerType values it shows
        // both rows whatever the flavoured flag said; for other values the earlier result stands.
        if (BLEConstant.isInfinityDevice()) {
            if (BLEConstant.connectionVerType == 10 || BLEConstant.connectionVerType == 11
                    || BLEConstant.connectionVerType == 20 || BLEConstant.connectionVerType == 40) {
                rlAutoSodaRefill.setVisibility(View.VISIBLE);
                viewAutoSoda.setVisibility(View.VISIBLE);
                rlFaucetSettings.setVisibility(View.VISIBLE);
                viewFaucetSettings.setVisibility(View.VISIBLE);
            }
        } else if (BLEConstant.isSparkleDevice()) {
            if (BLEConstant.connectionVerType == 10 || BLEConstant.connectionVerType == 11
                    || BLEConstant.connectionVerType == 20) {
                rlAutoSodaRefill.setVisibility(View.VISIBLE);
                rlFaucetSettings.setVisibility(View.VISIBLE);
                viewAutoSoda.setVisibility(View.VISIBLE);
                viewFaucetSettings.setVisibility(View.VISIBLE);
            }
        } else if (BLEConstant.isLavaDevice()) {
            // For isLavaDevice with connectionVerType 20 or 21, faucet settings come back after
            // the first Lava block hid them, while auto soda refill stays hidden.
            if (BLEConstant.connectionVerType == 20||BLEConstant.connectionVerType == 21) {
                rlAutoSodaRefill.setVisibility(View.GONE);
                rlFaucetSettings.setVisibility(View.VISIBLE);
                viewAutoSoda.setVisibility(View.GONE);
                viewFaucetSettings.setVisibility(View.VISIBLE);
            }

        }
        else if (BLEConstant.isElementsDevice()) {
            // A device reaching this branch ends with auto soda refill hidden and faucet settings
            // shown, whatever its version or flavoured support.
            rlAutoSodaRefill.setVisibility(View.GONE);
            viewAutoSoda.setVisibility(View.GONE);
            rlFaucetSettings.setVisibility(View.VISIBLE);
            viewFaucetSettings.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Sets the CO2 history row to GONE on either branch.
     */
    private void setupCo2History(){
        if (BLEConstant.isElementsDevice() || BLEConstant.isLavaDevice()) {
            rlCO2History.setVisibility(View.GONE);
        } else {
            rlCO2History.setVisibility(View.GONE);
        }
    }
    /**
     * Shows only the back control and the settings title in the activity toolbar. Any exception is
     * printed, and the remaining toolbar steps are then skipped.
     */
    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);
            homeActivity.getTvSave().setVisibility(View.GONE);
            homeActivity.getTvToolbarHeader().setText(R.string.dashboard_settings);
            homeActivity.getTvToolbarHeader().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the version label from a literal version name and the code 313 through
     * R.string.label_appversion. It appends the test-server suffix only when provisioning used the
     * test server and technical mode is on. setText runs first on each call, so repeated calls
     * from onHiddenChanged do not stack the suffix.
     */
    @SuppressLint("SetTextI18n")
    private void displayVersionNameAndNumberOnTextView() {
        String versionCode = String.valueOf(313);
        if (!TextUtils.isEmpty("3.7.07012024")) {
            tvAppVersion.setText(this.getString(R.string.label_appversion, "3.7.07012024", versionCode));
        }
        if (Unito.getInstance().getSharedPreferences().getBoolean("IS_PROVISIONING_WITH_TEST_SERVER", false) && Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
            String testServerSuffix = getString(R.string.txt_test_server_suffix);
            String appVersionString = tvAppVersion.getText().toString() + testServerSuffix;
            tvAppVersion.setText(appVersionString);
        }
    }

/**
 * Shows or hides the test-server row together with its divider; the switch state is always read
 * from IS_TEST_SERVER_ON, even when the row is hidden.
 */
private void handleTestServerVisibility(boolean isRelativeLayoutEnabled){
    rlTestServer.setVisibility(isRelativeLayoutEnabled ? View.VISIBLE : View.GONE);
    vDividerTestServer.setVisibility(isRelativeLayoutEnabled ? View.VISIBLE : View.GONE);
    btnTestServer.setSelected(Unito.getInstance().getSharedPreferences().getBoolean("IS_TEST_SERVER_ON", false));

}
    /**
     * Clears isRequestForSetData so the communication reply this provokes ends in a
     * child-protection read rather than a parked action. Messages are suppressed (false) because
     * this runs without a tap.
     */
    private void checkHubIsConnectedToWaterSystemForGetData() {
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            isRequestForSetData = false;
            getCommunicationData(false);
        } else {
            getChildProtectRes();
        }
    }

    /**
     * Only the stored value 2 counts as locked; a missing key or any other value gives 1 and an
     * unchecked switch. It is also used to roll back after a NACK or when the hub reports the
     * device not connected.
     */
    private void loadChildProtectData() {
        if (Unito.getInstance().getSharedPreferences().getInt("CHILD_PROTECTTION", 1) == 2) {
            btnChildProtection.setSelected(true);
            isChildProtectionLock = 2;
        } else {
            btnChildProtection.setSelected(false);
            isChildProtectionLock = 1;
        }
    }

    /**
     * The switch is on only when PUSH_NOTIFICATION_ENABLE is true and the system still allows
     * notifications. Blocking notifications in system settings therefore shows it off without
     * changing the stored flag.
     */
    private void loadPushNotification() {
        btnPushNotification.setSelected(Unito.getInstance().getSharedPreferences().getBoolean("PUSH_NOTIFICATION_ENABLE", false) && areNotificationsEnabled);
    }

    /**
     * With isShow true the soda parameter rows become VISIBLE, and with false they become GONE.
     * The clock, diagnostic, sensor and leakage rows take whatever Utils.getVisibility returns for
     * isShow. Flavour parameters depend on device and version, and the test-server row follows
     * isShow.
     */
    public void hideTechnicalModeModule(boolean isShow) {
        int visibility = Utils.getVisibility(isShow);

        rlSetWaterSystemClock.setVisibility(visibility);
        rlGetWaterSystemClock.setVisibility(visibility);
        rlDaignostic.setVisibility(visibility);
        rlWaterSystemSensor.setVisibility(visibility);
        viewDaignostic.setVisibility(visibility);
        viewSetWaterSystemClock.setVisibility(visibility);
        viewGetWaterSystemClock.setVisibility(visibility);
        rlEnableLeakageSensor.setVisibility(visibility);
        viewEnableLeakageSensor.setVisibility(visibility);
        if (isShow) {
            rlSodaParameters.setVisibility(View.VISIBLE);
            viewSodaParameters.setVisibility(View.VISIBLE);
        } else {
            rlSodaParameters.setVisibility(View.GONE);
            viewSodaParameters.setVisibility(View.GONE);
        }

       // For isElementsDevice, flavour parameters follow isShow only with connectionVerType 20 and
       // are hidden for any other version.
       if (BLEConstant.isElementsDevice()) {
            if (BLEConstant.connectionVerType == 20) {
                if (isShow) {
                    rlFlavorParameters.setVisibility(View.VISIBLE);
                    viewFlavorParameters.setVisibility(View.VISIBLE);
                } else {
                    rlFlavorParameters.setVisibility(View.GONE);
                    viewFlavorParameters.setVisibility(View.GONE);
                }
            }
           else {
               rlFlavorParameters.setVisibility(View.GONE);
               viewFlavorParameters.setVisibility(View.GONE);
           }
        } else {
            // Other device types touch the flavour row only when IS_FLAVOURED_SUPPORT is set;
            // otherwise the row keeps its current visibility.
            if (Unito.getInstance().getSharedPreferences().getBoolean("IS_FLAVOURED_SUPPORT", false)) {
                rlFlavorParameters.setVisibility(visibility);
                viewFlavorParameters.setVisibility(View.VISIBLE);
            }
        }
        // The test-server row is tied to technical mode, so leaving technical mode hides it again.
        handleTestServerVisibility(isShow);
    }

    /**
     * Dispatcher for the registered views. Most device actions share one gate: the device must be
     * connected, then checkProvisioningAllowFunction must pass. If it fails, an unpaired system
     * gets a dialog, and a hub that does not match (compareHub false) triggers a hub MAC query
     * whose reply shows the explanation. Otherwise the provisioning-not-allowed dialog appears.
     */
    @Override
    public void onClick(View v) {

        // Taps less than 1000 ms after the last accepted one are dropped without updating
        // lastClickedTime. Example: after a tap accepted at 10,000 ms, one at 10,600 ms is ignored
        // and one at 11,100 ms is accepted.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000) {
            return;
        }
        lastClickedTime = SystemClock.elapsedRealtime();

        if (v == rlConnectionSetup) {
            openConnectionSetupFragment();
        } else if (v == rlTimer) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    openTimerProgram();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    // Asks the hub for its MAC address. The receiver stores it, then shows a retry
                    // dialog if the hub now matches, or the provisioning dialog if it still does
                    // not.
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }

            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlGetWaterSystemClock) {
            if (homeActivity.isDeviceConnected(false)) {
                // Reading the clock needs only a connection, not provisioning rights. For a hub or
                // cloud destination, the read is parked and sent after the communication reply
                // reports the device connected.
                currentRequestFor = "GETWATERSYSTEMCLOCK";
                isRequestForSetData = true;
                if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                    getCommunicationData(true);
                } else {
                    getWaterSystemClock();
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlSetWaterSystemClock) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    currentRequestFor = "SETWATERSYSTEMCLOCK";
                    isRequestForSetData = true;
                    // Uses the same parking as the clock read. setWaterSystemClock samples the
                    // phone clock only when it actually runs, so the time sent is taken after the
                    // communication round trip.
                    if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                        getCommunicationData(true);
                    } else {
                        setWaterSystemClock();
                    }
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlCo2Tankeplacement) {
            // CO2 tank replacement and the language screen open without any connection check.
            openCO2TankReplacementFragment();
        } else if (v == rlFilterHistory) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    openHistoryFragment(true);
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlCO2History) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    openHistoryFragment(false);
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlConsumable) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    openConsumableFragment();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlDaignostic) {

            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    openDiagnosticFragment();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlComunication) {

            // Reads DESTINATION_ADDRESS_FOR_IDENTIFICATION from preferences here rather than
            // through BLEConstant. APP_HUB needs a non-null GATT connection, other non-direct
            // destinations need the socket, and APP_DIRECT gets the alert_communication_direct
            // dialog.
            if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) != BLEConstant.APP_DIRECT) {
                if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_HUB) {
                    if (Unito.getInstance().getBluetoothGatt() != null) {
                        openCommunicationFragment();
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                    }
                } else {
                    if (Unito.getInstance().isSocketConnected()) {
                        openCommunicationFragment();
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                    }
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_communication_direct), getActivity());
            }
        } else if (v == btnChildProtection) {

            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    // The switch and isChildProtectionLock flip before the device answers. The SET
                    // acknowledgement stores the new value, and a NACK reloads the stored one,
                    // which undoes the flip.
                    if (isChildProtectionLock == 1) {
                        isChildProtectionLock = 2;
                        btnChildProtection.setSelected(true);
                    } else {
                        isChildProtectionLock = 1;
                        btnChildProtection.setSelected(false);
                    }
                    currentRequestFor = "CHILD_PROTECT";
                    isRequestForSetData = true;
                    // Both branches send immediately, so unlike the UV lamp switch this action is
                    // not parked behind a communication reply.
                    if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                        setChildProtectRequest();
                    } else {
                        setChildProtectRequest();
                    }

                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == btnPushNotification) {
            // With notifications blocked at system level, the tap only shows a dialog whose OK
            // opens the app's notification settings; nothing is sent.
            if (!areNotificationsEnabled) {
                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_app_notifications_disabled), getActivity(), getString(R.string.label_ok), (dialog, which) -> UtilsKt.openNotificationSettingScreen(getActivity()), "", null);
            } else if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    if (Utils.isNetworkAvailable(getActivity())) {
                        // A direct connection keeps the setting on the phone only: the switch
                        // flips and PUSH_NOTIFICATION_ENABLE stores it, with no server call. Other
                        // destinations call the server, and the switch changes only if that call
                        // succeeds.
                        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                            this.btnPushNotification.setSelected(!this.btnPushNotification.isSelected());
                            Unito.getInstance().getSharedPreferences().edit().putBoolean("PUSH_NOTIFICATION_ENABLE", this.btnPushNotification.isSelected()).apply();
                        } else {
                            enablePushNotification(!this.btnPushNotification.isSelected());
                        }
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_no_internet), getActivity());
                    }
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }

        } else if (v == btnUVLamp) {
            // The UV lamp toggle does not check whether a device is connected. It starts from the
            // last value the water system took (UVLAMP_EXITS, off when none).
            if (isUVLampExits == 1) {
                // Flipped before sending. The SET acknowledgement stores isUVLampExits under
                // UVLAMP_EXITS, while a NACK stores nothing.
                isUVLampExits = 2;
                btnUVLamp.setSelected(true);
            } else {
                isUVLampExits = 1;
                btnUVLamp.setSelected(false);
            }
            currentRequestFor = "UV_LAMP";
            isRequestForSetData = true;
            // For a hub or cloud destination, the SET waits for the communication reply, which
            // sends it only when the device is reported connected.
            if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                getCommunicationData(true);
            } else {
                setUVLampRequest();
            }
        } else if (v == btnAutomaticUpdateFW) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    SharedPreferences sharedPreferences = Unito.getInstance().getSharedPreferences();
                    boolean updateFWEnable = sharedPreferences.getBoolean("AUTO_UPDATE_FW", false);
                    // The preference flips before performVerification builds its model, so the
                    // request carries the new value as 1 or 0; the switch is then read back from
                    // the stored value.
                    sharedPreferences.edit().putBoolean("AUTO_UPDATE_FW", !updateFWEnable).apply();
                    btnAutomaticUpdateFW.setSelected(sharedPreferences.getBoolean("AUTO_UPDATE_FW",false));
                    performVerification();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();

                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlSterialization) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    openSterializationFragment();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlFaucetSettings) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    // Firmware gates: for these type and version pairs, VERSION_WS_FW is parsed as
                    // an integer and compared with a fixed minimum. Example: a stored 202303310
                    // against 202303311 shows the update-required dialog, and a missing key parses
                    // as 0 with the same result.
                    if (BLEConstant.isInfinityDevice() && BLEConstant.connectionVerType == 10) {
                        try {
                            int wsWaterSystem = Integer.parseInt(Unito.getInstance().getSharedPreferences().getString("VERSION_WS_FW", "0"));
                            if (wsWaterSystem >= 202303311) {
                                openFaucetSettingsFragment();
                            } else {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_software_update_required), homeActivity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (BLEConstant.isSparkleDevice() && BLEConstant.connectionVerType == 11) {
                        try {
                            int wsWaterSystem = Integer.parseInt(Unito.getInstance().getSharedPreferences().getString("VERSION_WS_FW", "0"));
                            if (wsWaterSystem >= 202303311) {
                                openFaucetSettingsFragment();
                            } else {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_software_update_required), homeActivity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (BLEConstant.isSparkleDevice() && BLEConstant.connectionVerType == 10) {
                        try {
                            int wsWaterSystem = Integer.parseInt(Unito.getInstance().getSharedPreferences().getString("VERSION_WS_FW", "0"));
                            if (wsWaterSystem >= 202312181) {
                                openFaucetSettingsFragment();
                            } else {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_software_update_required), homeActivity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (BLEConstant.isElementsDevice() && BLEConstant.connectionVerType == 10) {
                        try {
                            int wsWaterSystem = Integer.parseInt(Unito.getInstance().getSharedPreferences().getString("VERSION_WS_FW", "0"));
                            if (wsWaterSystem >= 202305121) {
                                openFaucetSettingsFragment();
                            } else {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_software_update_required), homeActivity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other type and version pair opens faucet settings without a firmware
                        // check.
                        openFaucetSettingsFragment();
                    }
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == rlLanguage) {
            openLanguageFragment();
        }
        else if (v == btnTestServer) {
        // Requires a connection. The stored flag flips and the switch is read back from it before
        // the base URL request goes out.
        if (this.homeActivity.isDeviceConnected(false)) {
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_TEST_SERVER_ON", !this.btnTestServer.isSelected()).apply();
            this.btnTestServer.setSelected(Unito.getInstance().getSharedPreferences().getBoolean("IS_TEST_SERVER_ON", false));
            getBaseURLFromServer_new(this.btnTestServer.isSelected());
            // Runs right after the asynchronous base URL request is started. Because results are
            // observed on the main thread, the disconnect always happens before onNext can replace
            // the endpoints.
            Unito.getInstance().disconnect();
        }
        else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
        }
        } else if (v == btnSensor) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    // Pull-out sensor, leakage sensor and auto soda refill switches flip first and
                    // then send a SET built from the new state; a NACK reloads the stored value.
                    btnSensor.setSelected(!btnSensor.isSelected());
                    setEnablePullOutSensor();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (v == btnEnableLeakageSensor) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    btnEnableLeakageSensor.setSelected(!btnEnableLeakageSensor.isSelected());
                    setEnableLeakageSensor();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        }
        else if (v == btnAutoSodaRefill) {
            if (homeActivity.isDeviceConnected(false)) {
                if (homeActivity.checkProvisioningAllowFunction(false)) {
                    btnAutoSodaRefill.setSelected(!btnAutoSodaRefill.isSelected());
                    setAutoSodaReFill();
                } else if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        }
        else if (v == rlFlavorParameters) {
            // Flavour and soda parameter screens go through checkIfConnected, which applies the
            // same gate and runs the method reference only when provisioning is allowed.
            checkIfConnected(this::openFlavorParametersFragment);
        } else if (v == rlSodaParameters) {
            checkIfConnected(this::openSodaParametersFragment);
        }
    }

    /**
     * Shared form of the connection and provisioning gate; a null listener passes the checks and
     * then does nothing.
     */
    private void checkIfConnected(DeviceConnectionStatusListener connectedListener) {
        if (homeActivity.isDeviceConnected(false)) {
            if (homeActivity.checkProvisioningAllowFunction(false)) {
                if (connectedListener != null) {
                    connectedListener.connected();
                }
            } else if (!homeActivity.checkWaterSystemPaired()) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
            } else if (!homeActivity.compareHub()) {
                getHubMacAddress();
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
            }
        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
        }
    }

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_settings;
    }

    /**
     * Sends a RegisterVerification request built from the device id, push token, hub token, app
     * version, time zone and the AUTO_UPDATE_FW flag as 1 or 0. HUB_SERIAL_ID, or the fallback
     * literal when absent, is passed with it.
     */
    private void performVerification() {
        this.progressDialog = Utils.displayFancyProgressDialog(getActivity(), "");
        RegisterVerificationModel verificationModel = new RegisterVerificationModel("RegisterVerification", "1234", Unito.getInstance().getAndroidId(), "android", "app", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""), "0", "1", "", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""), Utils.getAppVersion(homeActivity), String.valueOf(Utils.getCurrentTimeZone()), Utils.getCurrentTimeZoneId(), Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0, "Setting");
        UtilsApi.getAPIService().homeVerification(verificationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MqttResponseModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(MqttResponseModel verificationResponseModel) {
                Utils.dismissFancyProgressDialog(progressDialog);
                // The response data object is turned back into JSON text with Gson so
                // parseJSONResponse can read it with org.json.
                SettingFragment.this.parseJSONResponse(new Gson().toJson(verificationResponseModel.data));
            }

            @Override
            public void onError(Throwable e) {
                // A failure only dismisses the HUD; the preference and the switch keep the new
                // value.
                Utils.dismissFancyProgressDialog(progressDialog);
            }

            @Override
            public void onComplete() {
            }
        });
    }
    /**
     * Stores WEBSOCKET_TOKEN from the verification data, as an empty string when the key is absent
     * since optString is used. It passes WsProductName to BLEConstant.setConnectionTypeBasedOnHub
     * when present and copies the three flags only when their keys exist. Empty input does
     * nothing, and malformed JSON is printed and ignored.
     */
    public void parseJSONResponse(final String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject responseObject = new JSONObject(response);
                Unito.getInstance().getSharedPreferences().edit().putString("WEBSOCKET_TOKEN", responseObject.optString("WebSocketToken")).apply();
                if (responseObject.has("WsProductName")) {
                    BLEConstant.setConnectionTypeBasedOnHub(responseObject.optString("WsProductName"));
                }
                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();

                if (responseObject.has("HubOtaUpdateButtonEnable")) {
                    editor.putString("HubOtaUpdateButtonEnable", responseObject.optString("HubOtaUpdateButtonEnable"));
                }
                if (responseObject.has("WsOtaUpdateButtonEnable")) {
                    editor.putString("WsOtaUpdateButtonEnable", responseObject.optString("WsOtaUpdateButtonEnable"));
                }
                if (responseObject.has("LastConnectedToMyProvisionedSystem")) {
                    editor.putString("LastConnectedToMyProvisionedSystem", responseObject.optString("LastConnectedToMyProvisionedSystem"));
                }
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each open method pushes a new child screen into R.id.container through addFragment, with the
     * same two false flags.
     */
    private void openLanguageFragment() {
        addFragment(R.id.container, this, new LanguageFragment(), false, false);
    }

    /**
     * The BLE request queue is reset first; any exception there is printed and the screen still
     * opens.
     */
    private void openConnectionSetupFragment() {
        try {
            Unito.getInstance().getBluetoothLEService().resetBLEQueue();
        }catch (Exception e){
            e.printStackTrace();
        }
        addFragment(R.id.container, this, new ConnectionSetupFragment(), false, false);

    }

    private void openCO2TankReplacementFragment() {
        addFragment(R.id.container, this, new TankReplacementFragment(), false, false);
    }

    private void openConsumableFragment() {
        addFragment(R.id.container, this, new ConsumablesFragment(), false, false);
    }

    /**
     * The flag is true when opened from the filter history row and false when opened from the CO2
     * history row.
     */
    private void openHistoryFragment(final boolean isFilterVisible) {
        addFragment(R.id.container, this, FilterCOHistoryFragment.Companion.newInstance(isFilterVisible), false, false);
    }

    private void openDiagnosticFragment() {
        addFragment(R.id.container, this, new DiagnosticFragment(), false, false);
    }

    private void openCommunicationFragment() {
        addFragment(R.id.container, this, new CommunicationFragment(), false, false);
    }

    private void openSterializationFragment() {
        addFragment(R.id.container, this, new SterilizationFragment(), false, false);
    }

    private void openTimerProgram() {
        addFragment(R.id.container, this, new TimerFragment(), false, false);
    }
    private void openFaucetSettingsFragment() {
        addFragment(R.id.container, this, new FaucetSettingsFragment(), false, false);
    }
    private void openFlavorParametersFragment() {
        addFragment(R.id.container, this, new FlavorParametersFragment(), false, false);
    }

    private void openSodaParametersFragment() {
        addFragment(R.id.container, this, new SetSodaSettingsFragment(), false, false);
    }

    /**
     * Reads child protection. Over BLE, nothing is sent when the service is null; the cloud path
     * sends without checking the socket or MQTT state.
     */
    private void getChildProtectRes() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForChildProtect();
                // Bytes 3 and 4 of the request are its message-id pair and are stored on Unito
                // with PAGE_SETTING and the category. The receiver uses getMsgCategory from there
                // to choose between its GET and SET branches.
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            }
        } else {
            byte[] bytesData = BLEConstant.getRequestForChildProtect();
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * Sends the current isChildProtectionLock (1 or 2) as a SET. Over BLE a failed write shows the
     * connect-device dialog; the cloud path reports nothing here.
     */
    private void setChildProtectRequest() {
        currentRequestFor = "CHILD_PROTECT";
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] bytesData = BLEConstant.setRequestForChildProtect(isChildProtectionLock);
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            boolean isWriteSuccussfully = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            if (!isWriteSuccussfully) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytesData = BLEConstant.setRequestForChildProtect(isChildProtectionLock);
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * Sends isUVLampExits as a SET, with the same write-result handling as setChildProtectRequest.
     */
    private void setUVLampRequest() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] bytesData = BLEConstant.setRequestForForUVLamp(isUVLampExits);
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            boolean isWriteSuccussfully = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            if (!isWriteSuccussfully) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytesData = BLEConstant.setRequestForForUVLamp(isUVLampExits);
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * Marks a reading as expected before sending; without this flag the receiver ignores clock GET
     * replies.
     */
    private void getWaterSystemClock() {
        isGetTimeSmapFired = true;
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForWaterSystemClock();
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            }
        } else {
            byte[] bytesData = BLEConstant.getRequestForWaterSystemClock();
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * Samples the phone's local time and sends it as a SET; the sampled fields are also kept for
     * the acknowledgement dialog.
     */
    private void setWaterSystemClock() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // Calendar.MONTH is zero-based, so MONTH 2 is sent as 3. DAY_OF_WEEK counts Sunday as
            // 1, so a Tuesday is sent as 3, and HOUR_OF_DAY 14 stays 14.
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            date = calendar.get(Calendar.DATE);
            day = calendar.get(Calendar.DAY_OF_WEEK);
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE);
            sec = calendar.get(Calendar.SECOND);
            // Every part, including the two-digit year from Utils.getYearin2digit, goes through
            // Utils.SystemClockDisplayToProtocol; the receiver reverses this with
            // SystemClockProtocolToDidplay.
            byte[] bytesData = BLEConstant.setRequestForWaterSystemClock(Utils.SystemClockDisplayToProtocol(Utils.getYearin2digit(calendar.getTimeInMillis())), Utils.SystemClockDisplayToProtocol(month + 1), Utils.SystemClockDisplayToProtocol(date), Utils.SystemClockDisplayToProtocol(day),
                    Utils.SystemClockDisplayToProtocol(hours), Utils.SystemClockDisplayToProtocol(min), Utils.SystemClockDisplayToProtocol(sec));
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            boolean isWriteSuccussfully = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            if (!isWriteSuccussfully) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            date = calendar.get(Calendar.DATE);
            day = calendar.get(Calendar.DAY_OF_WEEK);
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE);
            sec = calendar.get(Calendar.SECOND);

            // The cloud branch builds the same request from the same fields; only the transport
            // differs.
            byte[] bytesData = BLEConstant.setRequestForWaterSystemClock(Utils.SystemClockDisplayToProtocol(Utils.getYearin2digit(calendar.getTimeInMillis())), Utils.SystemClockDisplayToProtocol(month + 1), Utils.SystemClockDisplayToProtocol(date), Utils.SystemClockDisplayToProtocol(day),
                    Utils.SystemClockDisplayToProtocol(hours), Utils.SystemClockDisplayToProtocol(min), Utils.SystemClockDisplayToProtocol(sec));
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * Asks the hub for its communication status. isShowMessase decides whether a failed BLE write
     * or an unavailable cloud link shows a dialog; a null BLE service sends nothing and shows
     * nothing in either case.
     */
    private void getCommunicationData(boolean isShowMessase) {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(bytesData);
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData)) {
                    if (isShowMessase) {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                    }
                }
            }
        } else {
            // The cloud path needs either a connected socket or a live MQTT connection; otherwise
            // nothing is sent.
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] bytesData = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(bytesData);
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(bytesData);
            } else {
                if (isShowMessase) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), getActivity());
                }
            }
        }
    }

    /**
     * Hub MAC query used by the provisioning gate; like the other GETs, it sends nothing over BLE
     * when the service is null.
     */
    private void getHubMacAddress() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForHubMacAddress();
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            }
        } else {
            byte[] bytesData = BLEConstant.getRequestForHubMacAddress();
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * First read in the chain. Its 5-second fallback is armed right after sending, over either
     * transport.
     */
    private void getEnablePullOutSensor() {
        Log.e("SettingFragment", "getEnablePullOutSensor");
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForEnablePullOutSensor();
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
                // Over BLE, the fallback is armed only when a write was attempted; without a
                // service, nothing is sent and nothing is armed.
                setSMAPTimeOutForEnablePullOut(false);
            }
        } else {
            byte[] bytesData = BLEConstant.getRequestForEnablePullOutSensor();
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytesData);
            setSMAPTimeOutForEnablePullOut(false);
        }
    }

    private void setEnablePullOutSensor() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] bytesData;
            // A selected switch sends 2 and an unselected one sends 1, matching the values the GET
            // reply and the preferences use.
            if (btnSensor.isSelected()) {
                bytesData = BLEConstant.setRequestForEnablePullOutSensor(2);
            } else {
                bytesData = BLEConstant.setRequestForEnablePullOutSensor(1);
            }
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);

            boolean isWriteSuccussfully = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            if (!isWriteSuccussfully) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytesData;
            if (btnSensor.isSelected()) {
                bytesData = BLEConstant.setRequestForEnablePullOutSensor(2);
            } else {
                bytesData = BLEConstant.setRequestForEnablePullOutSensor(1);
            }
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }
    /**
     * Leakage sensor SET, built from the switch state the same way as the pull-out sensor SET.
     */
    private void setEnableLeakageSensor() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] bytesData;
            if (btnEnableLeakageSensor.isSelected()) {
                bytesData = BLEConstant.setRequestForEnableLeakageSensor(2);
            } else {
                bytesData = BLEConstant.setRequestForEnableLeakageSensor(1);
            }
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);

            boolean isWriteSuccussfully = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            if (!isWriteSuccussfully) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytesData;
            if (btnEnableLeakageSensor.isSelected()) {
                bytesData = BLEConstant.setRequestForEnableLeakageSensor(2);
            } else {
                bytesData = BLEConstant.setRequestForEnableLeakageSensor(1);
            }
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    /**
     * Last read of the chain, reached from the pull-out reply or from the auto soda reply; it arms
     * its own 5-second fallback.
     */
    private void getEnableLeakageSensor() {
        Log.e("SettingFragment", "getEnableLeakageSensor");
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForEnableLeakageSensor();
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
                setSMAPTimeOutForEnableLeakageSensor(false);
            }
        } else {
            byte[] bytesData = BLEConstant.getRequestForEnableLeakageSensor();
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytesData);
            setSMAPTimeOutForEnableLeakageSensor(false);
        }
    }
    /**
     * Auto soda refill read, also called from onResume and onHiddenChanged; its reply continues
     * with the leakage sensor read.
     */
    private void getAutoSodaReFill() {
        Log.e("SettingFragment", "getAutoSodaReFill");
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytesData = BLEConstant.getRequestForAutoSodaReFill();
                Unito.getInstance().setHighMsg(bytesData[3]);
                Unito.getInstance().setLowMsg(bytesData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
                setSMAPTimeOutForAutoSodaRefill(false);
            }
        } else {
            byte[] bytesData = BLEConstant.getRequestForAutoSodaReFill();
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytesData);
            setSMAPTimeOutForAutoSodaRefill(false);
        }
    }

    /**
     * Auto soda refill SET from the switch: 2 when selected, 1 otherwise.
     */
    private void setAutoSodaReFill() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] bytesData;
            if (btnAutoSodaRefill.isSelected()) {
                bytesData = BLEConstant.setRequestForAutoSodaReFill(2);
            } else {
                bytesData = BLEConstant.setRequestForAutoSodaReFill(1);
            }
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);

            boolean isWriteSuccussfully = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytesData);
            if (!isWriteSuccussfully) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytesData;
            if (btnAutoSodaRefill.isSelected()) {
                bytesData = BLEConstant.setRequestForAutoSodaReFill(2);
            } else {
                bytesData = BLEConstant.setRequestForAutoSodaReFill(1);
            }
            Unito.getInstance().setHighMsg(bytesData[3]);
            Unito.getInstance().setLowMsg(bytesData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_SETTING);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytesData);
        }
    }

    private void checkConnectivity() {
        Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL);
    }

    /**
     * LocalBroadcastManager delivers these broadcasts on the main thread, so views are touched
     * directly. Protocol replies are handled only for action SETTING with a non-empty byte array.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The checks run left to right, so a null intent, missing extras or a null action
            // never reach equalsIgnoreCase.
            if (intent != null && intent.getExtras() != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("SETTING")) {
                // The payload key is the text of the R.string.key_value resource.
                byte[] byteValueArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteValueArray != null && byteValueArray.length > 0) {
                    // The branch follows the category of the last request sent, as stored on
                    // Unito, not anything carried in the reply itself.
                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                        try {
                            // Child protection reply: byte 8 holds the state, and values other
                            // than 1 or 2 change nothing.
                            if (byteValueArray[3] == BLEConstant.MSGID_CHILD_PROTECT1 && byteValueArray[4] == BLEConstant.MSGID_CHILD_PROTECT2) {
                                // Find Child protect status
                                if (Utils.convertValue(byteValueArray[8]) == 2) {
                                    btnChildProtection.setSelected(true);
                                    isChildProtectionLock = 2;
                                    Unito.getInstance().getSharedPreferences().edit().putInt("CHILD_PROTECTTION", 2).apply();
                                } else if (Utils.convertValue(byteValueArray[8]) == 1) {
                                    btnChildProtection.setSelected(false);
                                    isChildProtectionLock = 1;
                                    Unito.getInstance().getSharedPreferences().edit().putInt("CHILD_PROTECTTION", 1).apply();
                                }
                            } else if (getIsGetTimeReading() && byteValueArray[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && byteValueArray[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2 && byteValueArray.length > 13) {
                                // Decoding happens only while a reading is expected and the reply
                                // has at least 14 bytes, covering indexes 7 to 13 for year, month,
                                // date, day of week, hour, minute and second.
                                try {
                                    int year = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[7]));
                                    int month = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[8]));
                                    int date = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[9]));
                                    int day = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[10]));
                                    int hourse = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[11]));
                                    int min = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[12]));
                                    int sec = Utils.SystemClockProtocolToDidplay((int) Utils.convertValue(byteValueArray[13]));
                                    // Each decoded part is stored separately under YEAR, MONTH,
                                    // DATE, DAY, HOUR, MIN and SEC.
                                    Unito.getInstance().getSharedPreferences().edit().putInt("YEAR", year).apply();
                                    Unito.getInstance().getSharedPreferences().edit().putInt("MONTH", month).apply();
                                    Unito.getInstance().getSharedPreferences().edit().putInt("DATE", date).apply();
                                    Unito.getInstance().getSharedPreferences().edit().putInt("DAY", day).apply();
                                    Unito.getInstance().getSharedPreferences().edit().putInt("HOUR", hourse).apply();
                                    Unito.getInstance().getSharedPreferences().edit().putInt("MIN", min).apply();
                                    Unito.getInstance().getSharedPreferences().edit().putInt("SEC", sec).apply();
                                    // The text is built as date/month/year hour:min:sec from the
                                    // decoded parts, then parsed back to milliseconds by
                                    // Utils.convertDatetoMiliseconds.
                                    String time = Utils.getStringValue(date) + "/" + Utils.getStringValue(month) + "/" + Utils.getStringValue(year) + " " + Utils.getStringValue(hourse) +
                                            ":" + Utils.getStringValue(min) + ":" + Utils.getStringValue(sec);

                                    long timeInMillis = Utils.convertDatetoMiliseconds(time);
                                    long currentTimeInMilis = System.currentTimeMillis();
                                    // The window is TimeUnit.DAYS.toMillis(2), which is
                                    // 172,800,000 ms. Example: a device clock three days off gives
                                    // 259,200,000 ms, which is larger, so the flag stays set; one
                                    // hour off gives 3,600,000 ms and clears it.
                                    long currentTimestampInMillis = TimeUnit.DAYS.toMillis(2);
                                    long time1 = java.lang.Math.abs(currentTimeInMilis - timeInMillis);
                                    // Stop treating clock replies as readings once the water system clock is within two days of the phone
                                    if (currentTimestampInMillis >= time1) {
                                        setFalseIsGetTimeReading();
                                    }


                                    // The dialog appears for every decoded reading, whether or not
                                    // the clock fell inside the window.
                                    Utils.displayDialogNormalMessage(getString(R.string.lbl_system_realtime_clock), getString(R.string.alert_system_clock_is) + time, homeActivity);
                                    if (currentRequestFor.equalsIgnoreCase("GETWATERSYSTEMCLOCK")) {
                                        currentRequestFor = "";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (byteValueArray[3] == BLEConstant.MSGID_UVLAMP_1 && byteValueArray[4] == BLEConstant.MSGID_UVLAMP_2) {
                                // Find UV lamp status
                                if (Utils.convertValue(byteValueArray[8]) == 2) {
                                    // The UV lamp GET reply only updates UVLAMP_EXITS; the switch
                                    // and isUVLampExits stay as they are until they are next
                                    // loaded.
                                    Unito.getInstance().getSharedPreferences().edit().putInt("UVLAMP_EXITS", 2).apply();
                                } else if (Utils.convertValue(byteValueArray[8]) == 1) {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("UVLAMP_EXITS", 1).apply();
                                }
                            } else if (byteValueArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteValueArray[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                try {
                                    // Byte 6 is the payload length and must exceed 1. Example: a
                                    // length of 5 copies bytes 7 to 11 for ApsHubStatusService to
                                    // turn into JSON. A Java byte above 127 reads as negative and
                                    // fails this test.
                                    if (byteValueArray[6] > 1) {
                                        String response = ApsHubStatusService.HubStatusProtocolToJsonString(Utils.copyOfRange(byteValueArray, 7, 7 + byteValueArray[6]));
                                        if (!TextUtils.isEmpty(response)) {
                                            // The decoded status is cached as
                                            // COMMUNICATION_RESPONSE before its HubWaterSystem
                                            // field is checked.
                                            Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", response).apply();

                                            try {
                                                // Only the HubWaterSystem field is used. When it is
                                                // absent, optString gives an empty string and the
                                                // flag is unchanged; a parse error is printed and
                                                // also leaves the flag as it was.
                                                JSONObject jsonObject = new JSONObject(response);
                                                if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                                    isHubConnectedToWatreSystem = true;
                                                } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                                                    isHubConnectedToWatreSystem = false;
                                                } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                                                    isHubConnectedToWatreSystem = false;
                                                } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                                                    isHubConnectedToWatreSystem = false;

                                                }


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // With the device connected, a parked action is sent now. Without
                                // one, the reply continues with the child-protection read.
                                if (isHubConnectedToWatreSystem) {
                                    if (isRequestForSetData) {
                                        if (currentRequestFor.equalsIgnoreCase("UV_LAMP")) {
                                            setUVLampRequest();
                                        } else if (currentRequestFor.equalsIgnoreCase("CHILD_PROTECT")) {
                                            setChildProtectRequest();
                                        } else if (currentRequestFor.equalsIgnoreCase("SETWATERSYSTEMCLOCK")) {
                                            setWaterSystemClock();
                                        } else if (currentRequestFor.equalsIgnoreCase("GETWATERSYSTEMCLOCK")) {
                                            getWaterSystemClock();
                                        }
                                    } else {
                                        getChildProtectRes();
                                    }

                                } else {
                                    // When the device is not connected, the child-protection
                                    // switch is reloaded from preferences and a dialog is shown;
                                    // the parked action is not sent.
                                    loadChildProtectData();
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), getActivity());
                                }

                                checkConnectivity();
                            } else if (byteValueArray[3] == BLEConstant.MSGID_HUB_MAC_ADDRESS_1 && byteValueArray[4] == BLEConstant.MSGID_HUB_MAC_ADDRESS_2) {
                                // Bytes 7 to 12 hold the six MAC bytes; an empty conversion result
                                // leaves CONNECTED_HUB_MAC_ADDRESS unchanged.
                                byte[] hubMacAddress = new byte[6];
                                System.arraycopy(byteValueArray, 7, hubMacAddress, 0, 6);
                                String mac = Utils.convertByteToMacAddress(hubMacAddress);
                                if (!TextUtils.isEmpty(mac)) {
                                    Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_HUB_MAC_ADDRESS", mac).apply();
                                }
                                // compareHub is checked again after storing: a match now shows the
                                // alert_actionfail_retry dialog and a mismatch the provisioning
                                // dialog. The tapped action is not repeated.
                                if (homeActivity.compareHub()) {
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_actionfail_retry), getActivity());
                                } else {
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), getActivity());
                                }
                            } else if (byteValueArray[3] == BLEConstant.MSGID_GET_ENABLE_PULL_OUT_SENSOR_1 && byteValueArray[4] == BLEConstant.MSGID_GET_ENABLE_PULL_OUT_SENSOR_2) {
                                // Cancels the pending fallback first, so it cannot overwrite the
                                // state taken from this reply.
                                setSMAPTimeOutForEnablePullOut(true);
                                if (Utils.decimalToInt(byteValueArray[8]) == 2) {
                                    btnSensor.setSelected(true);
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_PULL_OUT_SENDOR", 2).apply();
                                } else {
                                    btnSensor.setSelected(false);
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_PULL_OUT_SENDOR", 1).apply();
                                }
                                // The next read depends on device type. isSparkleDevice, or
                                // isInfinityDevice with IS_FLAVOURED_SUPPORT, reads auto soda
                                // refill next; any other type goes straight to the leakage sensor.
                                if (BLEConstant.isSparkleDevice() || (BLEConstant.isInfinityDevice()&&Unito.getInstance().getSharedPreferences().getBoolean("IS_FLAVOURED_SUPPORT", false))) {
                                    getAutoSodaReFill();
                                } else {
                                    getEnableLeakageSensor();
                                }
                            } else if (byteValueArray[3] == BLEConstant.MSGID_GET_ENABLE_LEAKAGE_SENSOR_1 && byteValueArray[4] == BLEConstant.MSGID_GET_ENABLE_LEAKAGE_SENSOR_2) {
                                Log.d("DevLog", "TYPE GET = " + Utils.bytesToHex(byteValueArray));
                                // Cancels the leakage fallback, then takes byte 8 as the state: 2
                                // is on, and anything else is off and stored as 1.
                                setSMAPTimeOutForEnableLeakageSensor(true);
                                if (Utils.decimalToInt(byteValueArray[8]) == 2) {
                                    btnEnableLeakageSensor.setSelected(true);
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_LEAKAGE_SENSOR", 2).apply();
                                } else {
                                    btnEnableLeakageSensor.setSelected(false);
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_LEAKAGE_SENSOR", 1).apply();
                                }
                            } else if (byteValueArray[3] == BLEConstant.MSGID_GET_AUTO_SODA_REFILL_1 && byteValueArray[4] == BLEConstant.MSGID_GET_AUTO_SODA_REFILL_2) {
                                setSMAPTimeOutForAutoSodaRefill(true);
                                int drinkSelection = 0;
                                // Byte 8 is read only when length byte 6 is at least 2. A shorter
                                // reply leaves drinkSelection at 0, which counts as off and stores
                                // 1.
                                if(byteValueArray[6] >= 2 ){
                                    drinkSelection  = (int)byteValueArray[8]; //2-On
                                }
                                if (Utils.decimalToInt(drinkSelection) == 2) {
                                    btnAutoSodaRefill.setSelected(true);
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_AUTO_SODA_WATER", 2).apply();
                                } else {
                                    btnAutoSodaRefill.setSelected(false);
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_AUTO_SODA_WATER", 1).apply();
                                }
                                // The leakage read follows here for every device that reached the
                                // auto soda read.
                                getEnableLeakageSensor();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {

                        // SET replies carry ACK or NACk in byte 7, and the id pair in bytes 3 and
                        // 4 picks the setting.
                        Log.d("DevLog", "TYPE SET = " + Utils.bytesToHex(byteValueArray));
                        if (byteValueArray[3] == BLEConstant.MSGID_CHILD_PROTECT1 && byteValueArray[4] == BLEConstant.MSGID_CHILD_PROTECT2) {
                            // Child protect set result
                            if (byteValueArray[7] == BLEConstant.ACK) {
                                // ACK stores the flipped value and calls
                                // homeActivity.getDirNotification; NACK reloads the stored value,
                                // which undoes the flip made in onClick.
                                Unito.getInstance().getSharedPreferences().edit().putInt("CHILD_PROTECTTION", isChildProtectionLock).apply();
                                homeActivity.getDirNotification();
                            } else if (byteValueArray[7] == BLEConstant.NACk) {
                                loadChildProtectData();
                            }
                        } else if (byteValueArray[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && byteValueArray[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2) {
                            // Handled only while isRequestForSetData is set. The dialog shows the
                            // fields saved by setWaterSystemClock, with the month shifted from
                            // zero-based, and the flag is cleared whatever byte 7 holds.
                            if (isRequestForSetData) {
                                if (byteValueArray[7] == BLEConstant.ACK) {
                                    Utils.displayDialogNormalMessage(getString(R.string.lbl_system_realtime_clock), getString(R.string.alert_system_clock_wa_set_to) + Utils.getStringValue(date) + "/" + Utils.getStringValue(month + 1) + "/" + Utils.getStringValue(year) + " " + Utils.getStringValue(hours) +
                                            ":" + Utils.getStringValue(min) + ":" + Utils.getStringValue(sec), getActivity());
                                } else if (byteValueArray[7] == BLEConstant.NACk) {
                                    Utils.displayDialogNormalMessage(getString(R.string.lbl_system_realtime_clock), getString(R.string.alert_failed_to_system_clock), homeActivity);
                                }
                                isRequestForSetData = false;
                            }
                        } else if (byteValueArray[3] == BLEConstant.MSGID_UVLAMP_1 && byteValueArray[4] == BLEConstant.MSGID_UVLAMP_2) {
                            if (byteValueArray[7] == BLEConstant.ACK) {
                                // ACK stores the value that was sent.
                                Unito.getInstance().getSharedPreferences().edit().putInt("UVLAMP_EXITS", isUVLampExits).apply();
                            } else if (byteValueArray[7] == BLEConstant.NACk) {
                            }
                        } else if (byteValueArray[3] == BLEConstant.MSGID_GET_ENABLE_PULL_OUT_SENSOR_1 && byteValueArray[4] == BLEConstant.MSGID_GET_ENABLE_PULL_OUT_SENSOR_2) {
                            // Pull-out sensor, leakage sensor and auto soda refill share one
                            // pattern: ACK stores 2 or 1 from the current switch, and NACK reloads
                            // the stored value into the switch.
                            if (byteValueArray[7] == BLEConstant.ACK) {
                                if (btnSensor.isSelected()) {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_PULL_OUT_SENDOR", 2).apply();
                                } else {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_PULL_OUT_SENDOR", 1).apply();
                                }
                            } else if (byteValueArray[7] == BLEConstant.NACk) {
                                loadEnablePullOutSensor();
                            }
                        } else if (byteValueArray[3] == BLEConstant.MSGID_GET_ENABLE_LEAKAGE_SENSOR_1 && byteValueArray[4] == BLEConstant.MSGID_GET_ENABLE_LEAKAGE_SENSOR_2) {
                            if (byteValueArray[7] == BLEConstant.ACK) {
                                if (btnEnableLeakageSensor.isSelected()) {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_LEAKAGE_SENSOR", 2).apply();
                                } else {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_LEAKAGE_SENSOR", 1).apply();
                                }
                            } else if (byteValueArray[7] == BLEConstant.NACk) {
                                loadEnableEnableLeakageSensor();
                            }
                        }
                        else if (byteValueArray[3] == BLEConstant.MSGID_GET_AUTO_SODA_REFILL_1 && byteValueArray[4] == BLEConstant.MSGID_GET_AUTO_SODA_REFILL_2) {
                            Log.d("DevLog BLE CO", "GET HEX = "+ Utils.bytesToHexLog(byteValueArray));
                            if (byteValueArray[7] == BLEConstant.ACK) {
                                if (btnAutoSodaRefill.isSelected()) {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_AUTO_SODA_WATER", 2).apply();
                                } else {
                                    Unito.getInstance().getSharedPreferences().edit().putInt("ENABLE_AUTO_SODA_WATER", 1).apply();
                                }
                            } else if (byteValueArray[7] == BLEConstant.NACk) {
                                loadEnableAutoSodaRefill();
                            }
                        }
                    }
                }
            } else {
                // Reached by connect and disconnect broadcasts, and also by a SETTING intent
                // without extras.
                if (intent != null) {
                    if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("BLE_CONNECTcom.app.unito")) {
                        checkConnectivity();
                    }
                }
                if (intent != null) {
                    if (intent.getAction().equalsIgnoreCase("DISCONNECT_BROADCASTcom.app.unito")) {
                        checkConnectivity();
                    }
                }
            }
        }
    };

    /**
     * Asks for the base URLs of the normal or the test server; the test-server choice goes out as
     * 1 or 0.
     */
    private void getBaseURLFromServer_new(boolean isTestServer){
        GetBaseURLModel getBaseURLModel = new GetBaseURLModel();
        getBaseURLModel.setAction("getBaseUrl");
        getBaseURLModel.setUserAppType("android");
        getBaseURLModel.setMySelf("app");
        // A stored HUB_TOKEN equal to the empty string is replaced with
        // Const.UNITO_HUB_TOKEN_FIXED; when the key is absent, the fallback literal is sent
        // instead.
        if (Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa").equals("")) {
            getBaseURLModel.setHubToken(Const.UNITO_HUB_TOKEN_FIXED);
        } else {
            getBaseURLModel.setHubToken(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"));
        }
        getBaseURLModel.setTimeZone(String.valueOf(Utils.getCurrentTimeZone()));
        getBaseURLModel.setTestServer(isTestServer ? "1" : "0");

        UtilsApi.getAPIService().getBaseUrl_new("https://service.example/unito/baseUrl/getBaseUrl", getBaseURLModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NewGetBaseURLModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                // The HUD appears as soon as the call is subscribed and is dismissed by a non-200
                // answer, by onError or by onComplete.
                progressDialog = Utils.displayFancyProgressDialog(getActivity(), "");
            }

            @Override
            public void onNext(NewGetBaseURLModel verificationResponseModel) {
                if (verificationResponseModel != null) {
                    // Code 200 replaces the global Const.BASE_URL2, MQTT_URL and MQTT_PORT, and
                    // rebuilds the Retrofit client so later calls use the new host;
                    // enablePushNotification builds one of its URLs from BASE_URL2.
                    if(verificationResponseModel.getCode() == 200){
                        Const.BASE_URL2 = verificationResponseModel.getData().getLinuxBaseUrl();
                        Const.MQTT_URL = verificationResponseModel.getData().getMqttBaseUrl();
                        Const.MQTT_PORT = verificationResponseModel.getData().getMqttPort();
                        RetrofitClient.resetRetrofit();
                    }
                    else{
                        Utils.dismissFancyProgressDialog(progressDialog);
                        showErrorDialog(getActivity(), verificationResponseModel.getMsg());
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                Utils.dismissFancyProgressDialog(progressDialog);
                showErrorDialog(getActivity(),getString(R.string.alert_verification_failed));

            }

            @Override
            public void onComplete() {
                Utils.dismissFancyProgressDialog(progressDialog);
            }
        });
    }

    /**
     * Non-cancelable message dialog with one OK button. context must be an Activity because of the
     * cast, and nothing is shown when that activity is finishing.
     */
    public void showErrorDialog(final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setCancelable(false);

        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        if (!((Activity) context).isFinishing() && !alertDialog.isShowing()) {
            builder.show();
        }
    }

    /**
     * Changes the server-side push registration. The HUD shows at once and the request starts one
     * second later on a java.util.Timer thread. RxJava delivers the result on the main thread,
     * where the switch and PUSH_NOTIFICATION_ENABLE change only on success.
     */
    private void enablePushNotification(final boolean isEnable) {
        this.progressDialog = Utils.displayFancyProgressDialog(getActivity(), "");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                String userToken = Unito.getInstance().getSharedPreferences().getString("USERTOKEN", "");
                String hubToken = Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa");
                String pushNotificationToken = Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", "Defa");
                // Disabling sends an empty device token in the legacy request; enabling sends the
                // stored push token.
                String androidToken = isEnable ? Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", "") : "";
                // connectionVerType 40 with a destination other than APP_HUB uses the
                // updateAppPushStatus endpoint under BASE_URL2; every other case uses the
                // resetPushNotification call.
                if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                    // That endpoint takes a reset flag, so enabling sends 0 and disabling sends 1.
                    int isResetNotification = isEnable ? 0 : 1;
                    NewResetPushNotification resetPushNotification = new NewResetPushNotification(isResetNotification, hubToken, Unito.getInstance().getAndroidId(), pushNotificationToken, "en");
                    UtilsApi.getAPIService().newResetPushNotification(Const.BASE_URL2+"/unito/app/updateAppPushStatus",resetPushNotification, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NewResponseModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onNext(NewResponseModel verificationResponseModel) {
                            // Success requires a non-null response with code 200; only then do the
                            // switch and the stored flag take the requested value.
                            if (verificationResponseModel != null && verificationResponseModel.getCode() == 200) {
                                parseResetPushResponse(new Gson().toJson(verificationResponseModel));
                                Utils.dismissFancyProgressDialog(progressDialog);
                                btnPushNotification.setSelected(isEnable);
                                Unito.getInstance().getSharedPreferences().edit().putBoolean("PUSH_NOTIFICATION_ENABLE", isEnable).apply();
                            }else {
                                Utils.dismissFancyProgressDialog(progressDialog);
                                Utils.displayDialogNormalMessage(getString(R.string.cloud_error_toapp_title), verificationResponseModel.getMsg(), homeActivity);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Utils.dismissFancyProgressDialog(progressDialog);
                            Utils.displayDialogNormalMessage(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_failed_pushnotification), homeActivity);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                } else {
                    // The legacy request carries the user and hub tokens plus the device token
                    // chosen above; its answer comes back as text from getD().
                    ResetPushNotification resetPushNotification = new ResetPushNotification("Set_ResetPushNotifcation", userToken, hubToken, androidToken, "1234", "app", "0");
                    UtilsApi.getAPIService().resetPushNotification(resetPushNotification, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onNext(ResponseModel verificationResponseModel) {
                            // A false result shows message when parseResetPushResponse filled it,
                            // and a generic failure text otherwise.
                            boolean isVersionSuccessfull = parseResetPushResponse(verificationResponseModel.getD());
                            Utils.dismissFancyProgressDialog(progressDialog);
                            if (!isVersionSuccessfull) {
                                if (!TextUtils.isEmpty(message)) {
                                    Utils.displayDialogNormalMessage(getString(R.string.cloud_error_toapp_title), message, homeActivity);
                                } else {
                                    Utils.displayDialogNormalMessage(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_failed_pushnotification), homeActivity);
                                }
                            } else {
                                btnPushNotification.setSelected(isEnable);
                                Unito.getInstance().getSharedPreferences().edit().putBoolean("PUSH_NOTIFICATION_ENABLE", isEnable).apply();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Utils.dismissFancyProgressDialog(progressDialog);
                            Utils.displayDialogNormalMessage(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_failed_pushnotification), homeActivity);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }


            }
        }, 1000);
    }

    /**
     * Returns true for a successful answer. With connectionVerType 40 and a destination other than
     * APP_HUB, the text is a JSON object whose code must be 200. Otherwise it is a JSON array
     * whose first object must have Result OK, and any flags present are then stored. Failures fill
     * message and errorCode, and empty text or a parse error, including an empty array, returns
     * false.
     */
    public boolean parseResetPushResponse(final String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                // Uses the same branch test as enablePushNotification, so the parser expects the
                // format of the endpoint that was called.
                if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                    JSONObject resetPushNotification = new JSONObject(response);
                    if (resetPushNotification.optInt("code") == 200) {
                        return true;
                    } else {
                        message = resetPushNotification.optString("msg");
                        errorCode = resetPushNotification.optString("code");
                        return false;
                    }
                } else {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject resetPushNotification = jsonArray.getJSONObject(0);
                    if (resetPushNotification != null && resetPushNotification.optString("Result").equalsIgnoreCase("OK")) {
                        SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                        if (resetPushNotification.has("HubOtaUpdateButtonEnable")) {
                            editor.putString("HubOtaUpdateButtonEnable", resetPushNotification.optString("HubOtaUpdateButtonEnable"));
                        }
                        if (resetPushNotification.has("WsOtaUpdateButtonEnable")) {
                            editor.putString("WsOtaUpdateButtonEnable", resetPushNotification.optString("WsOtaUpdateButtonEnable"));
                        }
                        if (resetPushNotification.has("LastConnectedToMyProvisionedSystem")) {
                            editor.putString("LastConnectedToMyProvisionedSystem", resetPushNotification.optString("LastConnectedToMyProvisionedSystem"));
                        }

                        editor.apply();
                        return true;
                    } else if (resetPushNotification != null) {
                        message = resetPushNotification.optString("ErrorMsg");
                        errorCode = resetPushNotification.optString("ErrorCode");
                        // When ErrorCode names a string resource, that resource's text replaces
                        // ErrorMsg as the message.
                        if (!TextUtils.isEmpty(errorCode) && Utils.isStringFromResourcesByName(homeActivity, errorCode)) {
                            message = Utils.getStringFromResourcesByName(homeActivity, errorCode, false, "");
                        } else
                            message = resetPushNotification.optString("ErrorMsg");
                    }
                }
            }
            // Reached on empty text and on a failed legacy result; successful answers have already
            // returned true.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * false arms the 5-second fallback and true cancels it. Handler.removeCallbacks drops every
     * pending post of the runnable, so one reply cancels several armed fallbacks.
     */
    private void setSMAPTimeOutForEnablePullOut(Boolean isEnable) {
        if (isEnable) {
            handlerCheckEnablePullOut.removeCallbacks(runnableCheckSEnablePullOut);
        } else {
            handlerCheckEnablePullOut.postDelayed(runnableCheckSEnablePullOut, 5000);
        }
    }
    /**
     * For the leakage sensor, the same fallback: armed by the GET, cancelled by its reply.
     */
    private void setSMAPTimeOutForEnableLeakageSensor(Boolean isEnable) {
        if (isEnable) {
            handlerEnableLeakageSensor.removeCallbacks(runnableCheckSEnableLeakageSensor);
        } else {
            handlerEnableLeakageSensor.postDelayed(runnableCheckSEnableLeakageSensor, 5000);
        }
    }
    /**
     * The pull-out and leakage switches treat any stored value other than 1 as on, with 1 as the
     * default.
     */
    private void  loadEnablePullOutSensor() {
        btnSensor.setSelected(Unito.getInstance().getSharedPreferences().getInt("ENABLE_PULL_OUT_SENDOR", 1) != 1);
    }
    private void  loadEnableEnableLeakageSensor() {
        btnEnableLeakageSensor.setSelected(Unito.getInstance().getSharedPreferences().getInt("ENABLE_LEAKAGE_SENSOR", 1) != 1);
    }

    /**
     * Auto soda refill counts as on only for the stored value 2; a missing or other value shows
     * off.
     */
    private void  loadEnableAutoSodaRefill() {
        btnAutoSodaRefill.setSelected(Unito.getInstance().getSharedPreferences().getInt("ENABLE_AUTO_SODA_WATER", 1) == 2);
    }

    /**
     * Same arm-and-cancel rule as the pull-out fallback, for the auto soda refill read.
     */
    private void setSMAPTimeOutForAutoSodaRefill(Boolean isEnable) {
        if (isEnable) {
            handlerAutoSodaRefill.removeCallbacks(runnableCheckAutoSodaRefill);
        } else {
            handlerAutoSodaRefill.postDelayed(runnableCheckAutoSodaRefill, 5000);
        }
    }

    /**
     * Runs when the fragment becomes visible again and refreshes everything that may have changed
     * meanwhile. All steps share one try, so an exception stops the remaining steps and is only
     * printed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                homeActivity.getTvToolbarHeader().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15sdp));
                this.displayVersionNameAndNumberOnTextView();
                // A non-direct destination re-asks for communication status without messages; a
                // direct connection is taken as reachable by setting isHubConnectedToWatreSystem.
                if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) != BLEConstant.APP_DIRECT) {
                    this.getCommunicationData(false);
                } else {
                    isHubConnectedToWatreSystem = true;
                    this.checkConnectivity();
                }
                setupActionBar();
                // When homeActivity.fromResetProvision is set, it is cleared before opening
                // connection setup, so the screen opens once per flag.
                if (homeActivity.fromResetProvision){
                    homeActivity.fromResetProvision=false;
                    openConnectionSetupFragment();
                }
                // Same visibility sequence as initializeComponent, except that the first auto soda
                // pass for isSparkleDevice or isInfinityDevice does not run here.
                if (PREF.isOldHWDeviceConnected()) {
                    rlFilterHistory.setVisibility(View.GONE);
                    rlCO2History.setVisibility(View.GONE);
                    viewDividerFilterHistory.setVisibility(View.GONE);
                    viewDividerCo2History.setVisibility(View.GONE);
                } else {
                    rlFilterHistory.setVisibility(View.GONE);
                    rlCO2History.setVisibility(View.GONE);
                    viewDividerFilterHistory.setVisibility(View.GONE);
                    viewDividerCo2History.setVisibility(View.GONE);
                }
                setupCo2History();
                if (BLEConstant.isLavaDevice()){
                    rlAutoSodaRefill.setVisibility(View.GONE);
                    viewAutoSoda.setVisibility(View.GONE);
                    rlFaucetSettings.setVisibility(View.GONE);
                    viewFaucetSettings.setVisibility(View.GONE);
                }
                else {
                    if (Unito.getInstance().getSharedPreferences().getBoolean("IS_FLAVOURED_SUPPORT", false)) {
                        rlAutoSodaRefill.setVisibility(View.VISIBLE);
                        rlFaucetSettings.setVisibility(View.VISIBLE);
                        viewAutoSoda.setVisibility(View.VISIBLE);
                        viewFaucetSettings.setVisibility(View.VISIBLE);
                    } else {
                        rlAutoSodaRefill.setVisibility(View.GONE);
                        rlFaucetSettings.setVisibility(View.GONE);
                        viewAutoSoda.setVisibility(View.GONE);
                        viewFaucetSettings.setVisibility(View.GONE);
                    }
                }

                if (BLEConstant.isSparkleDevice()){
                    rlChildProtection.setVisibility(View.GONE);
                    viewChildProtection.setVisibility(View.GONE);
                    rlSterialization.setVisibility(View.GONE);
                    viewSterilization.setVisibility(View.GONE);
                }else{
                    rlChildProtection.setVisibility(View.VISIBLE);
                    viewChildProtection.setVisibility(View.VISIBLE);
                    rlSterialization.setVisibility(View.VISIBLE);
                    viewSterilization.setVisibility(View.VISIBLE);
                }
                if (BLEConstant.isInfinityDevice() ) {
                    if (BLEConstant.connectionVerType == 10 || BLEConstant.connectionVerType == 11
                            || BLEConstant.connectionVerType == 20||BLEConstant.connectionVerType == 40) {
                        rlAutoSodaRefill.setVisibility(View.VISIBLE);
                        rlFaucetSettings.setVisibility(View.VISIBLE);
                        viewAutoSoda.setVisibility(View.VISIBLE);
                        viewFaucetSettings.setVisibility(View.VISIBLE);
                    }
                } else if (BLEConstant.isSparkleDevice()) {
                    if (BLEConstant.connectionVerType == 10 || BLEConstant.connectionVerType == 11
                            || BLEConstant.connectionVerType == 20) {
                        rlAutoSodaRefill.setVisibility(View.VISIBLE);
                        rlFaucetSettings.setVisibility(View.VISIBLE);
                        viewAutoSoda.setVisibility(View.VISIBLE);
                        viewFaucetSettings.setVisibility(View.VISIBLE);
                    }
                } else if (BLEConstant.isLavaDevice()) {
                    if (BLEConstant.connectionVerType == 20 ||BLEConstant.connectionVerType == 21) {
                        rlAutoSodaRefill.setVisibility(View.GONE);
                        rlFaucetSettings.setVisibility(View.VISIBLE);
                        viewAutoSoda.setVisibility(View.GONE);
                        viewFaucetSettings.setVisibility(View.VISIBLE);
                    }

                }
                else if (BLEConstant.isElementsDevice()) {
                    rlAutoSodaRefill.setVisibility(View.GONE);
                    viewAutoSoda.setVisibility(View.GONE);
                    rlFaucetSettings.setVisibility(View.VISIBLE);
                    viewFaucetSettings.setVisibility(View.VISIBLE);
                }
                // Technical mode is reapplied after the other visibility steps, which also
                // refreshes the test-server row.
                hideTechnicalModeModule(Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false));
                // Both reads restart and each arms its own fallback; the pull-out reply continues
                // the chain into the auto soda or leakage read.
                getAutoSodaReFill();
                getEnablePullOutSensor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters the receiver inside a try because requireActivity throws when the fragment is
     * detached, then disposes the most recent subscription.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.disposable != null) {
            this.disposable.dispose();
        }
    }

    /**
     * onStart and onStop both re-read the system notification state; onStart runs before onResume,
     * so loadPushNotification there sees a fresh value.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.areNotificationsEnabled = checkIfNotificationsEnabled();
    }
    /**
     * Each return to the foreground re-renders the push switch and re-reads auto soda refill.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.loadPushNotification();
        this.getAutoSodaReFill();
    }
    @Override
    public void onStop() {
        super.onStop();
        this.areNotificationsEnabled = checkIfNotificationsEnabled();
    }

    /**
     * On API 26 and above, notifications count as disabled if they are blocked at the app level or
     * if the push channel ("Unito Anywhere") has importance NONE; the services' own channels are
     * created silent (NONE) and do not count.
     */
    private boolean checkIfNotificationsEnabled() {
        Context context = Unito.getInstance();
        // API 26 and above check both the app-level switch and the channels; older releases have
        // only the app-level check through NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            // A channel with that id at any importance above NONE, or no such channel at all,
            // leaves notifications counted as enabled.
            for (NotificationChannel notificationChannel : channels) {
                if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE && notificationChannel.getId().equals("Unito Anywhere")) {
                    return false;
                }
            }
            return true;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
}
