/*
 * Runs the hub Wi-Fi provisioning screen: it pre-fills the SSID, password and MAC fields,
 * registers the home with the cloud API, then on the button sends a JSON provisioning message to
 * the hub over BLE and shows a progress dialog. The outcome arrives as local broadcasts, which are
 * handled by one receiver together with two main-thread Handlers that share the
 * provisioningStatusValue counter and the progressBar. On success it schedules a repeating
 * verification alarm, appends to the provisioning file, asks for the water-system clock and runs a
 * verification call that stores tokens and flags in shared preferences, then opens the dashboard.
 * Most branches depend on whether connectionVerType is 40 and the destination is not APP_HUB; in
 * that mode the counter polls the hub every 5 ticks, and in the other mode it counts down and then
 * polls once. displayProvisioningProgress must run before any progress broadcast or counter tick,
 * because it is what assigns progressBar.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.HomeRegistModel;
import com.app.unito.apiservice.model.HomeRegistrationModel;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.service.HomeVerificationService;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.base.BaseFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base fragment supplies the layout through defineLayoutResources and calls
 * initializeComponent with the inflated root; homeActivity and replaceFragment used below also
 * come from it.
 */
public class SetUpHubFragment extends BaseFragment {

    private final String TAG = SetUpHubFragment.class.getSimpleName();
    private Button btnDone ;
    private String macAddress;
    /**
     * Each field is a TextInputLayout, so reads and writes go through getEditText() to reach the
     * EditText inside it.
     */
    private TextInputLayout etSSIDName, etPassword, tvHubMAcAddress;
    /**
     * Holds only the latest subscription; each API call below overwrites it, so onDestroyView
     * disposes whichever request started last.
     */
    private Disposable disposable;
    /**
     * The HUD shown when home registration subscribes; the verification callbacks, the parsers and
     * the timeout runnable all dismiss this same instance.
     */
    private KProgressHUD progressDialog;
    /**
     * Comes from the fragment arguments, is sent as HubNetworkMacAddress during registration, and
     * is saved as LAST_CONNECTED_HUB_ADDRESS once provisioning succeeds.
     */
    private String hubAddress;
    /**
     * checkProvisioningStatus writes this from its success argument and reads it back right away
     * to pick the success or failure branch.
     */
    private boolean isGotSuccessInHubMacAddress = false;
    /**
     * Stays null until displayProvisioningProgress inflates the dialog; the receiver and runnables
     * write progress into it, mostly inside try blocks.
     */
    private ProgressBar progressBar;
    private Dialog prvosioningDialog;

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_provisioningsetup;
    }

    @Override
    protected void initializeComponent(View rootView) {
        // Sets the application's daily-clock-set value to an empty string before setup starts.
        Unito.getInstance().setDailyClockSet("");
        setupActionBar();
        // Falls back to "" when the key is absent; with no arguments at all, hubAddress stays
        // null.
        if (getArguments() != null)
            hubAddress = getArguments().getString(getString(R.string.key_macaddress), "");
        // All four actions go to the same receiver, which tells them apart by action string in
        // onReceive. LocalBroadcastManager only delivers broadcasts sent inside this process, and
        // onDestroyView must unregister the receiver to balance these calls.
        IntentFilter intent = new IntentFilter("HUB_PROVISIONcom.app.unito");
        IntentFilter intent1 = new IntentFilter("HUB_PROVISION_PROGRESScom.app.unito");
        IntentFilter intent2 = new IntentFilter("DISCONNECT_BROADCASTcom.app.unito");
        IntentFilter intent3 = new IntentFilter("COMMUNICATIONcom.app.unito");

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intent);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intent1);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intent2);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intent3);

        // Used only to fill the read-only MAC field in loadData.
        macAddress = Unito.getInstance().getHubMacAddress();

        etSSIDName = rootView.findViewById(R.id.etSSIDName);
        etPassword = rootView.findViewById(R.id.etPassword);
        tvHubMAcAddress = rootView.findViewById(R.id.tvHubMAcAddress);
        btnDone = rootView.findViewById(R.id.btnDone);

        // The fragment itself is the click listener; onClick compares the view against btnDone.
        btnDone.setOnClickListener(this);
        // Must run after the views are found, because it writes into them and then starts home
        // registration.
        loadData();
    }

    private void setupActionBar() {
        // Any exception from the host activity's toolbar views is printed and swallowed, so a
        // missing view does not stop initialization; onHiddenChanged calls this again whenever the
        // fragment is shown.
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);

            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);

            homeActivity.getTvToolbarHeader().setText(R.string.title_user_setup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        // The password comes from WIFI_PASSWORD, which onClick saves before each send, so a retry
        // shows the last password typed.
        etSSIDName.getEditText().setText(getWifiSSID());
        etPassword.getEditText().setText(Unito.getInstance().getSharedPreferences().getString("WIFI_PASSWORD", ""));
        tvHubMAcAddress.getEditText().setText(macAddress);
        // Registration runs only when a network is available; otherwise the user gets a dialog and
        // nothing retries it later on this screen.
        if (Utils.isNetworkAvailable(getActivity())) {
            performHomeRegister();
        } else
            Utils.displayDialogWithoutTitle(getString(R.string.alert_unable_to_connect), getActivity());
    }

    private String getWifiSSID() {
        // Reads the SSID of the Wi-Fi network the phone is on now, which is usually the network
        // the hub should join.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Android reports a UTF-8 SSID wrapped in double quotes, so they are stripped; for example
        // "\"HomeNet\"" becomes "HomeNet". A null connection info gives an empty string.
        if (connectionInfo != null)
            return connectionInfo.getSSID().replaceAll("\"", "");
        else
            return "";
    }

    /**
     * Builds the HomeRegister request from device identity, stored tokens, app version, time zone,
     * hubAddress and the BLE product names. Only the HUD and the error path react to the result:
     * onNext dismisses the HUD without reading the response body.
     */
    private void performHomeRegister() {
        HomeRegistrationModel homeRegistrationModel = new HomeRegistrationModel();
        homeRegistrationModel.setAction("HomeRegister");
        homeRegistrationModel.setCompanyCode("1234");
        homeRegistrationModel.setUserAppDeviceUUID(Unito.getInstance().getAndroidId());
        homeRegistrationModel.setUserAppType("android");
        homeRegistrationModel.setMySelf("app");
        homeRegistrationModel.setUserPushNotificationToken(Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""));
        homeRegistrationModel.setWithLogo("0");
        homeRegistrationModel.setWithWebSocketToken("1");
        homeRegistrationModel.setWebServiceError("");
        // HUB_TOKEN falls back to "Defa" when nothing is stored; HUB_SERIAL_ID, passed as the
        // second argument of the call, uses the same fallback.
        homeRegistrationModel.setHubToken(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"));
        homeRegistrationModel.setUserName("");
        homeRegistrationModel.setUserPassword("");
        homeRegistrationModel.setUserShortName("");
        homeRegistrationModel.setAppVersion(Utils.getAppVersion(homeActivity));
        homeRegistrationModel.setTimeZone(String.valueOf(Utils.getCurrentTimeZone()));
        homeRegistrationModel.setTimeZoneId(Utils.getCurrentTimeZoneId());
        homeRegistrationModel.setHubNetworkMacAddress(hubAddress);
        homeRegistrationModel.setWsProductName(PREF.getBLENames());
        // The stored boolean goes out as a number, with true as 1 and false or missing as 0.
        homeRegistrationModel.setAllowAutomaticWaterSystemVersionsUpdate(Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0);

        // The network call runs on the io scheduler and its callbacks run on the main thread, so
        // they may touch dialogs and views directly.
        UtilsApi.getAPIService()
                .homeRegistration(homeRegistrationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HomeRegistModel>() {

                    // Stores the disposable and shows the HUD before the request is sent, so the
                    // HUD covers the whole call.
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                        progressDialog = Utils.displayFancyProgressDialog(getActivity(), "");
                    }

                    @Override
                    public void onNext(@NonNull HomeRegistModel verificationResponseModel) {
                        Utils.dismissFancyProgressDialog(progressDialog);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Utils.dismissFancyProgressDialog(progressDialog);
                        // The OK button of showErrorDialog pops the back stack, so a failed
                        // registration takes the user off the setup screen.
                        showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_verification_failed), getActivity());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends a RegisterVerification request that carries the stored auto-update flag as 1 or 0 and
     * the source label "SetUpHub". On code 200, the data field is turned back into a JSON string
     * with Gson and handed to parseVerificationResponse. Its one caller, checkProvisioningStatus,
     * passes true, so the success dialog is shown rather than a second call being chained.
     */
    private void performVerification(boolean isSetVersionUpdateValue) {
        RegisterVerificationModel registerVerificationModel = new RegisterVerificationModel("RegisterVerification", "1234",
                Unito.getInstance().getAndroidId(), "android", "app", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""),
                "0", "1", "",
                Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"),
                Utils.getAppVersion(homeActivity), String.valueOf(Utils.getCurrentTimeZone()),
                Utils.getCurrentTimeZoneId(),
                Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0, "SetUpHub");

        UtilsApi.getAPIService()
                .homeVerification(registerVerificationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MqttResponseModel>() {

                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull MqttResponseModel mqttResponseModel) {
                        // A 200 code parses the data; any other code shows the server's msg text,
                        // and OK on that dialog pops the back stack.
                        if (mqttResponseModel != null && mqttResponseModel.code == 200) {
                            parseVerificationResponse(new Gson().toJson(mqttResponseModel.data), isSetVersionUpdateValue);
                        } else {
                            showErrorDialog(getString(R.string.cloud_error_toapp_title), mqttResponseModel.msg, getActivity());
                        }
                        // Here the HUD is dismissed after the parse in both branches, whereas
                        // performVerificationForAutomaticVersionUpdate dismisses it first.
                        Utils.dismissFancyProgressDialog(progressDialog);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Utils.dismissFancyProgressDialog(progressDialog);
                        showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_verification_failed), getActivity());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Returns true once a non-empty response has been parsed and handled, and false for an empty
     * string or any exception, including malformed JSON. Values put into editor are only saved by
     * the apply near the end, so an exception before it discards them, while PRODUCTNAME has
     * already been saved through its own editor.
     */
    public boolean parseVerificationResponse(String response, boolean isSetVersionUpdateValue) {

        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);

                    SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                    // optString gives "" when WebSocketToken is missing, so a response without it
                    // clears the stored token.
                    editor.putString("WEBSOCKET_TOKEN", jsonObject.optString("WebSocketToken"));

                    if(jsonObject.has("WsProductName"))
                    {
                        // The hub connection type is derived from the product name before that
                        // name is stored, and the name is applied at once so later reads in this
                        // method see it.
                        BLEConstant.setConnectionTypeBasedOnHub(jsonObject.optString("WsProductName"));
                        Unito.getInstance().getSharedPreferences().edit().putString("PRODUCTNAME", jsonObject.optString("WsProductName")).apply();
                    }
                    // Set for every response that parses, whatever the other fields hold.
                    editor.putBoolean("IS_PROVISION_ONCE", true);
                    // Each of these three OTA and last-connected keys is overwritten only when the
                    // response contains it; otherwise the earlier stored value is kept.
                    if(jsonObject.has("HubOtaUpdateButtonEnable"))
                    {
                        editor.putString("HubOtaUpdateButtonEnable", jsonObject.optString("HubOtaUpdateButtonEnable"));
                    }

                    if(jsonObject.has("WsOtaUpdateButtonEnable"))
                    {
                        editor.putString("WsOtaUpdateButtonEnable", jsonObject.optString("WsOtaUpdateButtonEnable"));
                    }
                    if(jsonObject.has("LastConnectedToMyProvisionedSystem"))
                    {
                        editor.putString("LastConnectedToMyProvisionedSystem", jsonObject.optString("LastConnectedToMyProvisionedSystem"));
                    }

                    // When true, it ends provisioning: it closes both dialogs, shows the success
                    // dialog, and saves the BLE name from PRODUCTNAME. The apply above already put
                    // a new PRODUCTNAME in the in-memory preferences, and without it the older
                    // stored value or "" is used.
                    if (isSetVersionUpdateValue) {
                        Utils.dismissFancyProgressDialog(progressDialog);
                        dismissProvisioningProgressDialog();
                        displayDialogNormalMessage(getString(R.string.alert_provisioning_success), getActivity());
                        PREF.saveBLEName(Unito.getInstance().getSharedPreferences().getString("PRODUCTNAME",""));
                    } else {
                        // Otherwise it chains a second verification that sends -1 for the
                        // auto-update field and reads the server's setting back.
                        performVerificationForAutomaticVersionUpdate();
                    }
                    editor.apply();
                    return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same request as performVerification, except the auto-update field is -1 instead of 1 or 0.
     * The reply goes to parseVerificationResponseForAutomaticVersionUpdate, which stores the
     * server's auto-update choice locally. It is reached only from the false branch of
     * parseVerificationResponse.
     */
    private void performVerificationForAutomaticVersionUpdate() {
        RegisterVerificationModel registerVerificationModel = new RegisterVerificationModel("RegisterVerification", "1234",
                Unito.getInstance().getAndroidId(), "android", "app", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""),
                "0", "1", "",
                Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"),
                Utils.getAppVersion(homeActivity), String.valueOf(Utils.getCurrentTimeZone()),
                Utils.getCurrentTimeZoneId(),
                -1, "SetUpHub");

        UtilsApi.getAPIService()
                .homeVerification(registerVerificationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MqttResponseModel>() {

                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull MqttResponseModel mqttResponseModel) {
                        // The HUD is dismissed before the response is examined, so it closes even
                        // when parsing fails.
                        Utils.dismissFancyProgressDialog(progressDialog);
                        if (mqttResponseModel != null && mqttResponseModel.code == 200) {
                            parseVerificationResponseForAutomaticVersionUpdate(new Gson().toJson(mqttResponseModel.data));
                        } else {
                            showErrorDialog(getString(R.string.cloud_error_toapp_title), mqttResponseModel.msg, getActivity());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Utils.dismissFancyProgressDialog(progressDialog);
                        showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_verification_failed), getActivity());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Handles the reply to the -1 verification. It stores the WebSocket token, PORTTYPE from
     * UnderTest, TESTMODE, the optional OTA and last-connected keys, and AUTO_UPDATE_FW. It
     * returns false on an empty string or any exception, and in that case none of these edits are
     * applied.
     */
    public boolean parseVerificationResponseForAutomaticVersionUpdate(String response) {

        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);

                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("WEBSOCKET_TOKEN", jsonObject.optString("WebSocketToken"));
                // optInt and optBoolean give 0 and false when a field is missing, so a reply
                // without these fields resets both stored values.
                editor.putInt("PORTTYPE", jsonObject.optInt("UnderTest"));
                editor.putBoolean("TESTMODE", jsonObject.optBoolean("TestMode"));

                if(jsonObject.has("HubOtaUpdateButtonEnable"))
                {
                    editor.putString("HubOtaUpdateButtonEnable", jsonObject.optString("HubOtaUpdateButtonEnable"));
                }

                if(jsonObject.has("WsOtaUpdateButtonEnable"))
                {
                    editor.putString("WsOtaUpdateButtonEnable", jsonObject.optString("WsOtaUpdateButtonEnable"));
                }
                if(jsonObject.has("LastConnectedToMyProvisionedSystem"))
                {
                    editor.putString("LastConnectedToMyProvisionedSystem", jsonObject.optString("LastConnectedToMyProvisionedSystem"));
                }

                // AUTO_UPDATE_FW becomes true only when the server value reads as the integer 1;
                // for example 1 or "1" gives true, while 0, 2 or a missing field gives false.
                editor.putBoolean("AUTO_UPDATE_FW", jsonObject.optInt("AllowAutomaticWaterSystemVersionsUpdate") == 1).apply();
                Utils.dismissFancyProgressDialog(progressDialog);
                editor.apply();

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - 0L < 200L)
            return;

        // The SSID is checked before the password, so with both fields empty only the SSID message
        // is shown.
        if (v == btnDone) {
            Utils.hideSoftKeyBoard(getActivity(), v);
            if (TextUtils.isEmpty(etSSIDName.getEditText().getText().toString())) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_ssid_validation), getActivity());
            } else if (TextUtils.isEmpty(etPassword.getEditText().getText().toString())) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_wifi_validation), getActivity());
            } else {
                    // The password is saved before the write so loadData can pre-fill it next
                    // time, even if the BLE write then fails.
                    Unito.getInstance().getSharedPreferences().edit().putString("WIFI_PASSWORD", etPassword.getEditText().getText().toString()).apply();
                    // When there is no BLE service, the click does nothing more and shows no
                    // message.
                    if (Unito.getInstance().getBluetoothLEService() != null) {
                        // The page name is set before the write; the BLE service reads it as
                        // application state while handling the exchange.
                        Unito.getInstance().setPagename(BLEConstant.PAGE_WATERSYTEM_STATUS);
                        // A false return means the write was not accepted and the user is asked to
                        // connect the device; only an accepted write opens the progress dialog.
                        if (!Unito.getInstance().getBluetoothLEService().writeRequestForHub(makeJson()))
                            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                        else {
                            displayProvisioningProgress();
                        }
                    }
            }
        }
    }

    /**
     * Clears the stored device address and disconnects only when a BLE service exists, but pops
     * the back stack either way.
     */
    public void onResetClick() {
        // Reset
        if(Unito.getInstance().getBluetoothLEService() != null) {
            Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_DEVICE_ADDRESS", "").apply();
            Unito.getInstance().disConnectToAnyDevice();
        }
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack();
    }


    /**
     * Builds the ProvData payload. In mode 40 with a destination other than APP_HUB it adds the
     * MQTT URL; otherwise it adds the timeout and existing-device fields; both shapes then get the
     * base URLs, the device id and the time zone. If a JSONException occurs, the fields put before
     * it are still returned.
     */
    private String makeJson() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("Action", "ProvData");
            jsonData.put("From", "App");
            jsonData.put("To", "Hub");
            jsonData.put("WifiSsid", etSSIDName.getEditText().getText().toString());
            jsonData.put("WifiPassword", etPassword.getEditText().getText().toString());

            if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                jsonData.put("MqttBaseUrl", "mqtts://" + Const.MQTT_URL + ":" + Const.MQTT_PORT);
            } else {
                jsonData.put("HubRefreshTimeOutMsec", "1800");
                // The same PROVISIONING_COM_TIME_OUT constant, plus 10, sets
                // maxProvisioningStatusValue, so the local countdown runs 10 ticks longer than the
                // timeout sent to the hub.
                jsonData.put("CommTimeoutSec", String.valueOf(BLEConstant.PROVISIONING_COM_TIME_OUT));
                jsonData.put("BleTimeoutSec", "30");
                jsonData.put("WifiTimeoutSec", "30");
                jsonData.put("HoodExisting", "No");
                jsonData.put("CookerExisting", "No");
                jsonData.put("TianaExisting", "No");
            }

            jsonData.put("BaseUrl", Const.BASE_URL2);
            jsonData.put("OtaBackupBaseUrl", Unito.getInstance().getSharedPreferences().getString("OtaBackupBaseUrl", ""));
            jsonData.put("UserAppDeviceUuid", Unito.getInstance().getAndroidId());

            // InstallationCountry and TimeZone both carry the current time zone value.
            jsonData.put("InstallationCountry", String.valueOf(Utils.getCurrentTimeZone()));
            jsonData.put("WaterSystemExisting", "Yes");
            jsonData.put("TimeZone", String.valueOf(Utils.getCurrentTimeZone()));
            jsonData.put("UserAppType", "android");

            // Log a copy with the Wi-Fi password masked
            JSONObject logData = new JSONObject(jsonData.toString());
            // The copy is built by reparsing jsonData's string, so masking the password here
            // leaves the returned payload unchanged.
            logData.put("WifiPassword", "***");
            Log.e("HUB OTA", "json value " + logData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }

    /**
     * Handles the four registered actions. HUB_PROVISION gives a direct result, COMMUNICATION
     * carries raw clock or status replies, HUB_PROVISION_PROGRESS updates the bar, and DISCONNECT
     * starts the local countdown. In mode 40 with a destination other than APP_HUB, every action
     * but COMMUNICATION is ignored, because the polled status replies decide the outcome there.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction().equalsIgnoreCase("HUB_PROVISIONcom.app.unito")) {
                if(BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                    return;
                }
                // A RESPONSE extra of 1 means success; any other value, or a missing extra (read
                // as 0), reports failure with the verification message.
                checkProvisioningStatus(intent.getExtras().getInt("RESPONSE") == 1 , getString(R.string.alert_verification_failed));
            } else if (intent != null && intent.getAction().equalsIgnoreCase("COMMUNICATIONcom.app.unito")) {
                // The payload is read under the key_value string resource, and an empty or missing
                // array is ignored.
                byte[] requestByte = intent.getByteArrayExtra(getString(R.string.key_value));
                if (requestByte != null && requestByte.length > 0) {
                    // Replies are processed only while the category is TYPE_GET.
                    // getWaterSystemClock and isHubinProvisoningMode set that category before they
                    // send, whereas setWaterSystemClock sets TYPE_SET, so its reply is skipped
                    // here.
                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                        try {
                            // Bytes 3 and 4 hold the message-id pair; the request builders record
                            // the same two positions through setHighMsg and setLowMsg.
                            if (requestByte[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && requestByte[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2) {
                                // Bytes 7 to 13 hold year, month, date, weekday, hour, minute and
                                // second. Each goes through convertValue and then
                                // SystemClockProtocolToDidplay, the reverse of the conversion used
                                // in setWaterSystemClock.
                                int year = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[7]));
                                int month = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[8]));
                                int date = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[9]));
                                int day = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[10]));
                                int hour = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[11]));
                                int min = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[12]));
                                int sec = Utils.SystemClockProtocolToDidplay(Utils.convertValue(requestByte[13]));

                                Unito.getInstance().getSharedPreferences().edit().putInt("YEAR", year).apply();
                                Unito.getInstance().getSharedPreferences().edit().putInt("MONTH", month).apply();
                                Unito.getInstance().getSharedPreferences().edit().putInt("DATE", date).apply();
                                Unito.getInstance().getSharedPreferences().edit().putInt("DAY", day).apply();
                                Unito.getInstance().getSharedPreferences().edit().putInt("HOUR", hour).apply();
                                Unito.getInstance().getSharedPreferences().edit().putInt("MIN", min).apply();
                                Unito.getInstance().getSharedPreferences().edit().putInt("SEC", sec).apply();

                                // The string is built as date/month/year hour:min:sec so that
                                // convertDatetoMiliseconds can turn it into epoch milliseconds.
                                String wsTime = Utils.getStringValue(date) + "/" + Utils.getStringValue(month) + "/" + Utils.getStringValue(year)
                                        + " " + Utils.getStringValue(hour) + ":" + Utils.getStringValue(min) + ":" + Utils.getStringValue(sec);
                                long twoDaysInMili = TimeUnit.DAYS.toMillis(2);
                                long thirtyDaysInMili = TimeUnit.DAYS.toMillis(30);
                                long twoMinsInMili = TimeUnit.MINUTES.toMillis(2);
                                // The absolute value treats a water-system clock that runs ahead
                                // the same as one that runs behind.
                                long diff = Math.abs(System.currentTimeMillis() - Utils.convertDatetoMiliseconds(wsTime));
                                long timeDifIn_Min = TimeUnit.MILLISECONDS.toMinutes(diff);
                                Log.i(TAG, "Ws time " + wsTime + " --> Different : " + timeDifIn_Min);

                                // The order of the checks matters. Between 2 minutes and 2 days
                                // the clock is reset; over 30 days it is also reset; from 2 to 30
                                // days only an alert broadcast goes out; under 2 minutes nothing
                                // happens. For example, a 3-day gap is 259,200,000 ms, which is
                                // above 2 days (172,800,000) and below 30 days (2,592,000,000), so
                                // it alerts. When the destination is APP_CLOUD, none of these
                                // branches run.
                                if (twoMinsInMili <= diff && twoDaysInMili >= diff
                                        && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                    Log.i(TAG, "Time between 2 min to 2 days");
                                    setWaterSystemClock();
                                } else if (diff > thirtyDaysInMili && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                    Log.i(TAG, "Time is more then 30 days");
                                    setWaterSystemClock();
                                } else if (diff > twoDaysInMili
                                        && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                    Log.i(TAG, "Time is more then 2 days");
                                    Intent intent1 = new Intent();
                                    intent1.setAction("ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR");
                                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent1);
                                }
                            } else if (requestByte[3] == BLEConstant.MSGID_COMMUNICATION_1 && requestByte[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                // A status reply cancels the 3-second timeout dialog armed when
                                // the countdown ended.
                                handlerForHubProvisioningStatusTimeout.removeCallbacks(runnableForHUbProvisioningStatus);
                                // Byte 6 is the payload length. When it is above 1, the bytes from
                                // index 7 for that length are decoded into JSON for logging only;
                                // for example, length 5 takes the bytes from index 7 up to index
                                // 12.
                                if (requestByte[6] > 1) {
                                    String content = ApsHubStatusService.HubStatusProtocolToJsonString(Utils.copyOfRange(requestByte, 7, requestByte[6] + 7));
                                    if (!TextUtils.isEmpty(content))
                                        Log.i(TAG, "Hub Provision Status ::: " + content);
                                }
                                Integer[] byte1BitsNo = Utils.convertbytetoBitsInInt(requestByte[7]);
                                Integer[] byte2BitsNo = Utils.convertbytetoBitsInInt(requestByte[8]);
                                Integer[] byte3BitsNo = Utils.convertbytetoBitsInInt(requestByte[9]);
                                Integer[] byte4BitsNo = Utils.convertbytetoBitsInInt(requestByte[10]);
                                Utils.convertbytetoBitsInInt(requestByte[11]);

                                boolean isVerificationSuccess = false;
                                boolean isApplicationServerSuccess = false;
                                boolean isWebSocketSuccess = false;
                                boolean isWiFiSuccess = false;
                                boolean isBLESuccess = false;
                                boolean isProvisioningMode = false;

                                // Each status needs a pair of bits that are both 1; the indices
                                // refer to the arrays returned by convertbytetoBitsInInt for bytes
                                // 7 to 10.
                                if (byte1BitsNo != null && byte1BitsNo.length > 0) {
                                    if (byte1BitsNo[6] == 1 && byte1BitsNo[5] == 1)
                                        isVerificationSuccess = true; // Webservice registration success
                                }
                                if (byte2BitsNo != null && byte2BitsNo.length > 0) {
                                    if (byte2BitsNo[4] == 1 && byte2BitsNo[3] == 1)
                                        isApplicationServerSuccess = true; // Hub connectivity to application server
                                    if (byte2BitsNo[2] == 1 && byte2BitsNo[1] == 1)
                                        isWiFiSuccess = true;
                                }
                                if (byte3BitsNo != null && byte3BitsNo.length > 0) {
                                    if (byte3BitsNo[6] == 1 && byte3BitsNo[5] == 1)
                                        isWebSocketSuccess = true;
                                    if (byte3BitsNo[4] == 1 && byte3BitsNo[3] == 1)
                                        isBLESuccess = true;
                                }
                                if (byte4BitsNo != null && byte4BitsNo.length > 0) {
                                    if (byte4BitsNo[2] == 1 && byte4BitsNo[1] == 1)
                                        isProvisioningMode = true;
                                }

                                String errorMessage = "";
                                // In polling mode only byte 10 matters. state is bit 2 times 2
                                // plus bit 1, which gives 0 to 3; for example bit 2 = 1 and bit 1
                                // = 0 gives state 2, which triggers nothing and leaves the counter
                                // running until the 90-tick limit.
                                if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                                    if (byte4BitsNo == null) return;
                                    if (byte4BitsNo.length > 0) {
                                        try {
                                            int state = (byte4BitsNo[2] * 2) + byte4BitsNo[1];
                                            Log.e("sioningStatus_40--->", ""+state);
                                           if (state == 3) {
                                                // State 3 reports success after 3 seconds. The
                                                // counter keeps ticking until this delayed task
                                                // removes it, and isAdded guards against the
                                                // fragment having left in the meantime.
                                                handlerForProvisioningStatus.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        handlerForProvisioningStatus.removeCallbacks(runnableForProvisioningStatus);

                                                        if (isAdded())
                                                            checkProvisioningStatus(true, getString(R.string.alert_verification_failed));
                                                    }
                                                }, 3000);

                                           } else if (state == 0) {
                                                // State 0 fails with the Wi-Fi message only after
                                                // more than 32 one-second ticks, so early 0 replies
                                                // while the hub is still connecting are tolerated.
                                                if (provisioningStatusValue > 32) {
                                                    handlerForProvisioningStatus.removeCallbacks(runnableForProvisioningStatus);
                                                    if (isAdded())
                                                        checkProvisioningStatus(false, getString(R.string.alert_provisioning_error_wifi));
                                                }

                                            } else if (state == 1) {
                                                // State 1 gets a longer grace period, failing only
                                                // after more than 72 ticks.
                                                if (provisioningStatusValue > 72) {
                                                    handlerForProvisioningStatus.removeCallbacks(runnableForProvisioningStatus);
                                                    if (isAdded())
                                                        checkProvisioningStatus(false, getString(R.string.alert_verification_failed));
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // In the other mode, the verification bit pair alone decides
                                    // success.
                                    if (isVerificationSuccess)
                                        checkProvisioningStatus(true, getString(R.string.alert_verification_failed));

                                    else {
                                        if (!isVerificationSuccess && TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = getString(R.string.alert_provisioning_error_ws);
                                        }
                                        if (!isApplicationServerSuccess && TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = getString(R.string.alert_provisioning_error_app);
                                        }
                                        if (!isWiFiSuccess && TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = getString(R.string.alert_provisioning_error_wifi);
                                        }
                                        if (!isWebSocketSuccess && TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = getString(R.string.alert_provisioning_error_https);
                                        }
                                        if (!isBLESuccess && TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = getString(R.string.alert_provisioning_error_wss);
                                        }

                                        // Ends provisioning with the chosen error text; the
                                        // failure path of checkProvisioningStatus closes the
                                        // progress dialog and shows it.
                                        checkProvisioningStatus(false, errorMessage);
                                    }
                                }
                            }
                        } catch (IndexOutOfBoundsException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("HUB_PROVISION_PROGRESScom.app.unito")) {
                if(BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                    return;
                }
                // Updates apply only while the progress dialog is open and the intent has extras,
                // which keeps progressBar non-null here.
                if (prvosioningDialog != null)
                    if (prvosioningDialog.isShowing())
                        if(intent.getExtras() != null) {

                            int percentage = intent.getExtras().getInt("PROGRESS", 0);
                            // The bar counts down as the reported percentage rises; for example,
                            // with a max of 100 and PROGRESS 30 it shows 70.
                            progressBar.setProgress(progressBar.getMax() - percentage);
                        }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("DISCONNECT_BROADCASTcom.app.unito")) {
                if(BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                    return;
                }
                try {
                    // Switches the bar to the local countdown range and starts ticking one second
                    // later; if the dialog was never opened, progressBar is null and the exception
                    // is printed.
                    progressBar.setMax(maxProvisioningStatusValue);
                    handlerForProvisioningStatus.postDelayed(runnableForProvisioningStatus, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Displays Provisioning progress bar.
     */
    public void displayProvisioningProgress() {
        // The dialog is not cancelable by touch or the back key and is stretched to full width
        // with a transparent background; it closes only through dismissProvisioningProgressDialog.
        prvosioningDialog = new Dialog(homeActivity);
        prvosioningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        prvosioningDialog.setCanceledOnTouchOutside(false);
        prvosioningDialog.setCancelable(false);

        prvosioningDialog.setContentView(com.app.unito.R.layout.dialog_progressbar);

        WindowManager.LayoutParams windowManagerLayout = prvosioningDialog.getWindow().getAttributes();
        windowManagerLayout.width = WindowManager.LayoutParams.MATCH_PARENT;

        prvosioningDialog.getWindow().setAttributes(windowManagerLayout);
        prvosioningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Assigning progressBar here is what makes the receiver and the runnables able to update
        // it.
        progressBar = prvosioningDialog.findViewById(com.app.unito.R.id.pbProvisioning);

        prvosioningDialog.show();

        // In polling mode the counter starts at once with a limit of 90; in the other mode it
        // waits for the DISCONNECT broadcast.
        if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
            progressBar.setMax(90);
            handlerForProvisioningStatus.postDelayed(runnableForProvisioningStatus, 1000);
        }
    }

    /**
     * The countdown limit is the hub timeout plus 10 ticks of one second; for example, a timeout
     * of 60 would give 70.
     */
    private final int maxProvisioningStatusValue = BLEConstant.PROVISIONING_COM_TIME_OUT + 10;
    /**
     * Shared tick counter: the runnable raises it by one each second, and the receiver compares it
     * with 32 and 72 in polling mode.
     */
    private int provisioningStatusValue = 0;
    /**
     * Created at field initialization on the main thread, so posted runnables run on the main
     * looper and may update views.
     */
    private final Handler handlerForHubProvisioningStatusTimeout = new Handler();
    /**
     * Armed 3 seconds after the countdown ends; if no status reply cancels it first, it closes the
     * HUD and shows the hub provisioning message, but only while the fragment is visible.
     */
    private final Runnable runnableForHUbProvisioningStatus = new Runnable() {
        @Override
        public void run() {
            if (!isVisible()) return;

            try {
                Utils.dismissFancyProgressDialog(progressDialog);
                Utils.displayDialogNormalMessage(homeActivity.getString(R.string.alert_provisioning_title), homeActivity.getString(R.string.alert_hub_provisioning_msg), homeActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Handler handlerForProvisioningStatus = new Handler();
    /**
     * Reposts itself every second until its limit. In polling mode it stops at 90 and reports a
     * verification failure if the fragment is still added. In the other mode it stops at
     * maxProvisioningStatusValue, sends one status request and arms the timeout dialog.
     */
    private final Runnable runnableForProvisioningStatus = new Runnable() {
        @Override
        public void run() {
            if(BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                if (provisioningStatusValue < 90) {
                    provisioningStatusValue++;
                    try {
                        progressBar.setProgress(provisioningStatusValue);
                        if(BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                            // Poll the hub's provisioning state every 5 seconds
                            if(provisioningStatusValue % 5 == 0) {
                                if (Unito.getInstance().getBluetoothLEService() != null)
                                    Unito.getInstance().getBluetoothLEService().setWriting(false);
                                isHubinProvisoningMode();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handlerForProvisioningStatus.postDelayed(runnableForProvisioningStatus, 1000);
                } else if (isAdded()) {
                    checkProvisioningStatus(false, getString(R.string.alert_verification_failed));
                }
            } else {
                if (provisioningStatusValue < maxProvisioningStatusValue) {

                    provisioningStatusValue++;
                    try {
                        progressBar.setProgress(provisioningStatusValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handlerForProvisioningStatus.postDelayed(runnableForProvisioningStatus, 1000);
                } else {
                    // The writing flag is cleared here too, before the single status request that
                    // follows the countdown.
                    if (Unito.getInstance().getBluetoothLEService() != null)
                        Unito.getInstance().getBluetoothLEService().setWriting(false);
                    isHubinProvisoningMode();
                    handlerForHubProvisioningStatusTimeout.postDelayed(runnableForHUbProvisioningStatus, 3000);
                }
            }
        }
    };

    /**
     * Schedules HomeVerificationService to start 55 minutes from now and then every 3,300,000 ms
     * (55 × 60 × 1000), waking the device. Cancelling the matching PendingIntent, request code 55,
     * first means a repeated success replaces the alarm instead of adding one.
     */
    private void setAlarmForTokenRefresh() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 55);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), HomeVerificationService.class);

        PendingIntent pendingIntent =
                PendingIntent.getService(getActivity(), 55, intent, UtilsKt.getPendingIntentFlag());

        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 55L * 60 * 1000, pendingIntent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hidden fragments keep their view, so the toolbar set up by another screen is restored to
        // this screen's state whenever it is shown again.
        super.onHiddenChanged(hidden);
        if (!hidden)
            setupActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the four registrations made in initializeComponent; requireActivity is used, so
        // the fragment must still be attached here.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);

        if (disposable != null)
            disposable.dispose();
    }

    /**
     * Shows error dialog with given title and message.
     *
     * @param title   Title to the dialog
     * @param msg     Description to the dialog
     * @param context Current context
     */
    public void showErrorDialog(String title, String msg, final Context context) {
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);

        // OK both closes the dialog and pops the back stack, so every error shown through this
        // method leaves the setup screen.
        builder.setNeutralButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
            }
        });

        alertDialog = builder.create();

        // The context is cast to Activity, so callers pass getActivity(); no dialog is shown while
        // the activity is finishing.
        if (!((Activity) context).isFinishing()) {
            if (!alertDialog.isShowing()) {
                builder.show();
            }
        }
    }

    /**
     * Called with the outcome from the receiver, the runnables and the delayed success task. On
     * success it schedules the token-refresh alarm, writes the provisioning file, saves the hub
     * address, records paired-device and test-server flags, asks for the water-system clock and
     * runs performVerification(true), which shows the success dialog. On failure it closes the
     * progress dialog and shows an error dialog whose OK pops the back stack.
     */
    private void checkProvisioningStatus(boolean isGotSuccess, String message)  {
        if (SystemClock.elapsedRealtime() - 0L < 200L)
            return;

        SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
        if (isGotSuccess) {
            setAlarmForTokenRefresh();
            writeProvisioningFile();
            editor.putString("LAST_CONNECTED_HUB_ADDRESS", hubAddress).apply();
            Log.e("SMAPS connected", "Setup Hub ::: checkProvisioningStatus::: setDirModeDeviceConnected = true");
            Unito.getInstance().setDirModeDeviceConnected(true);
            isGotSuccessInHubMacAddress = true;
        } else {
            isGotSuccessInHubMacAddress = false;
        }

        if (isGotSuccessInHubMacAddress) {
            String pairedDevices = Unito.getInstance().getSharedPreferences().getString("WATER_SYSTEM_PAIRED_DEVICE_NAME", "");

            // The product name is appended with a leading comma only if the list does not already
            // contain it; for example, "" becomes ",NAME", and ",NAME" stays unchanged on the next
            // success.
            if (!pairedDevices.contains(PREF.getBLENames())) {
                pairedDevices = pairedDevices + "," + PREF.getBLENames();
                editor.putString("WATER_SYSTEM_PAIRED_DEVICE_NAME", pairedDevices).apply();
            }
            // The last water-system MAC is copied from the currently connected device address.
            editor.putString(PREF.LAST_WATER_SYSTEM_DEVICE_MAC, Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")).apply();
            // Records whether this provisioning went through the test server, copying the current
            // IS_TEST_SERVER_ON value.
            if (Unito.getInstance().getSharedPreferences().getBoolean("IS_TEST_SERVER_ON", false)) {
                editor.putBoolean("IS_PROVISIONING_WITH_TEST_SERVER", true).apply();
            } else {
                editor.putBoolean("IS_PROVISIONING_WITH_TEST_SERVER", false).apply();
            }
            editor.putBoolean("DISPLAY_AUTOMATIC_VERSION", true).apply();
            // The clock reply comes back through the COMMUNICATION broadcast, where the drift
            // check decides whether to reset the clock; the verification call runs at the same
            // time.
            getWaterSystemClock();
            performVerification(true);
        } else {
            dismissProvisioningProgressDialog();

            showErrorDialog(getString(R.string.cloud_error_toapp_title), message, getActivity());
        }
    }

    /**
     * Sends the hub provisioning-status request over BLE when SOURCE_ADDRESS is APP_INTERNAL (also
     * the default) and otherwise through the cloud. Before sending, it records the message-id
     * bytes 3 and 4, the page name and the GET category so the receiver accepts the reply. On the
     * BLE route nothing is sent when there is no BLE service.
     */
    private void isHubinProvisoningMode() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] dataCode = BLEConstant.getRequestForHubProvisoingMode();
                Unito.getInstance().setHighMsg(dataCode[3]);
                Unito.getInstance().setLowMsg(dataCode[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(dataCode);
            }
        } else {
            byte[] dataCode = BLEConstant.getRequestForHubProvisoingMode();
            Unito.getInstance().setHighMsg(dataCode[3]);
            Unito.getInstance().setLowMsg(dataCode[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(dataCode);
        }
    }

    /**
     * Same routing and bookkeeping as isHubinProvisoningMode, but for the water-system clock
     * request, whose reply feeds the drift check in the receiver.
     */
    private void getWaterSystemClock() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] dataCode = BLEConstant.getRequestForWaterSystemClock();
                Unito.getInstance().setHighMsg(dataCode[3]);
                Unito.getInstance().setLowMsg(dataCode[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(dataCode);
            }
        } else {
            byte[] dataCode = BLEConstant.getRequestForWaterSystemClock();
            Unito.getInstance().setHighMsg(dataCode[3]);
            Unito.getInstance().setLowMsg(dataCode[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(dataCode);
        }
    }

    /**
     * Sends the phone's current local time to the water system. Calendar months are zero-based, so
     * one is added, turning March from 2 into 3; the year is cut to two digits; weekday uses
     * Calendar's numbering, where Sunday is 1. Each field goes through
     * SystemClockDisplayToProtocol. The category is TYPE_SET, so the receiver does not handle the
     * reply.
     */
    private void setWaterSystemClock() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day_num = cal.get(Calendar.DATE);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        year = Utils.SystemClockDisplayToProtocol(Utils.getYearin2digit(cal.getTimeInMillis()));
        month = Utils.SystemClockDisplayToProtocol(month + 1);
        day_num = Utils.SystemClockDisplayToProtocol(day_num);
        day = Utils.SystemClockDisplayToProtocol(day);
        hour = Utils.SystemClockDisplayToProtocol(hour);
        min = Utils.SystemClockDisplayToProtocol(min);
        sec = Utils.SystemClockDisplayToProtocol(sec);

        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] dataCode = BLEConstant.setRequestForWaterSystemClock(year, month, day_num, day, hour, min, sec);
            Unito.getInstance().setHighMsg(dataCode[3]);
            Unito.getInstance().setLowMsg(dataCode[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            // On the BLE route a failed write shows the connect-device message; the cloud route
            // gives no such feedback.
            if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(dataCode))
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
        } else {
            byte[] dataCode = BLEConstant.setRequestForWaterSystemClock(year, month, day_num, day, hour, min, sec);
            Unito.getInstance().setHighMsg(dataCode[3]);
            Unito.getInstance().setLowMsg(dataCode[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(dataCode);
        }
    }

    /**
     * Dismissing Provisioning progress bar.
     */
    private void dismissProvisioningProgressDialog() {
        // Checks for null and for whether it is showing, so it can be called when the dialog was
        // never created or has already closed.
        if (prvosioningDialog != null && prvosioningDialog.isShowing()) {
            prvosioningDialog.dismiss();
        }
    }

    /**
     * Shows a dialog with the given message.
     *
     * @param msg     Description to the dialog
     * @param context Current context
     */
    private void displayDialogNormalMessage(final String msg, final Context context) {
        // Shows nothing when the fragment is not visible, so a success reported while the screen
        // is hidden produces no dialog and no move to the dashboard.
        if (!isVisible()) return;

        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(msg);

        builder.setNeutralButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!isVisible()) return;
                dialog.dismiss();
                // Confirming enables cloud access and replaces this fragment with the dashboard.
                Unito.getInstance().getSharedPreferences().edit().putBoolean("ENABLE_CLOUD", true).apply();

                final Bundle bundle = new Bundle();
                // The message text decides the bundle: only the provisioning-success text sets
                // BUNDLE_REQUIRED_TIME_CHECk for the dashboard.
                if (msg.equalsIgnoreCase(getString(R.string.alert_provisioning_success))) {
                    bundle.putBoolean("BUNDLE_REQUIRED_TIME_CHECk", true);
                }
                if (getFragmentManager() != null) {
                    Fragment fragment = new DashboardFragment();
                    fragment.setArguments(bundle);

                    replaceFragment(R.id.container, getFragmentManager(), fragment, false, false);
                }
            }
        });

        alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (!((Activity) context).isFinishing()) {
            if (!alertDialog.isShowing()) {
                builder.show();
            }
        }
    }

    private void writeProvisioningFile() {
        // Snapshots the current preference values for these keys, with missing values as "" or,
        // for the hub token and serial id, "Defa". The snapshot is merged into the existing
        // provisioning file by concatProvisioningFile and written back. Because
        // checkProvisioningStatus calls this before performVerification, WEBSOCKET_TOKEN is
        // whatever is stored at that moment, before the verification response saves a new one.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("COUNTRY", Unito.getInstance().getSharedPreferences().getString("COUNTRY", ""));
            jsonObject.put("COUNTRYCODE", Unito.getInstance().getSharedPreferences().getString("COUNTRYCODE", ""));
            jsonObject.put("TIMEZONE", Unito.getInstance().getSharedPreferences().getString("TIMEZONE", ""));
            jsonObject.put("USERTOKEN", Unito.getInstance().getSharedPreferences().getString("USERTOKEN", ""));
            jsonObject.put("HUBUSERDASHBOARDTOKEN", Unito.getInstance().getSharedPreferences().getString("HUBUSERDASHBOARDTOKEN", ""));

            jsonObject.put("PUSHNOTIFICATIONTOKEN", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""));
            jsonObject.put("WEBSOCKET_TOKEN", Unito.getInstance().getSharedPreferences().getString("WEBSOCKET_TOKEN", ""));
            jsonObject.put("HUB_MAC_ADDRESS", Unito.getInstance().getSharedPreferences().getString("HUB_MAC_ADDRESS", ""));
            jsonObject.put("HUB_TOKEN", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"));
            jsonObject.put("HUB_SERIAL_ID", Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa"));
            jsonObject.put("WIFI_PASSWORD", Unito.getInstance().getSharedPreferences().getString("WIFI_PASSWORD", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSONException above is only printed, so whatever fields were put before it are still
        // merged and written.
        UtilsKt.writeToFile(requireActivity(), UtilsKt.concatProvisioningFile(UtilsKt.readProvisioningFile(requireActivity()), jsonObject));
    }
}
