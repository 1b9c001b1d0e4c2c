package com.app.unito.view.activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.RetrofitClient;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.GetBaseURLModel;
import com.app.unito.apiservice.model.NewGetBaseURLModel;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.service.BluetoothLEService;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.OtaLogAdapter;
import com.app.unito.view.base.BaseActivity;
import com.app.unito.view.fragment.ConnectionSetupFragment;
import com.app.unito.view.fragment.DeviceConnectionFragment;
import com.app.unito.view.fragment.VersionFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

    private Disposable disposable;
    private final Handler handler = new Handler();
    private final Handler handlerDirNotification = new Handler();

    private KProgressHUD progressDialog;
    private int dirPushNotificationCount = 1;
    private boolean versionCheckingOnly, isUserClickedOnRefreshButton, isGetBaseURLCalledInDIRMode;

    private Dialog progressDialogForDirOTA;
    private ProgressBar progressBarForDirOTA;
    private RecyclerView otaLogRecyclerView;
    private int lastCommandForOTACount;
    private OtaLogAdapter otaLogAdapter;
    private final ArrayList<String> otaLogArrayList;

    final Runnable userIdleRunnable;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Touch times are recorded only in technical mode, so the idle timer sees user activity
        // only there.
        if (Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
            Unito.getInstance().getSharedPreferences().edit().putLong("USERLASTTOUCH", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Resets the last-touch time before scheduling, so idle time counts from now and not from an
     * older touch; the first idle check runs after 1 second.
     */
    public void startTimer() {
        Unito.getInstance().getSharedPreferences().edit().putLong("USERLASTTOUCH", System.currentTimeMillis()).apply();
        handler.postDelayed(userIdleRunnable, 1000);
    }

    public void stopTimer() {
        handler.removeCallbacks(userIdleRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(HomeActivity.class.getSimpleName(), "inside onActivityResult");
        Fragment currentFragment = getCurrentFragmentFromStack();
        // Only these two fragment types get the result passed on; any other fragment in the
        // container gets nothing from here.
        if (currentFragment != null && (currentFragment instanceof DeviceConnectionFragment
                || currentFragment instanceof VersionFragment)) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startDirNotification() {
        // With old hardware connected, notification polling is stopped instead of started.
        if (PREF.isOldHWDeviceConnected()) {
            stopDirNotification();
        } else {

            // Resets the push count, sends one request right away, then schedules the repeating
            // runnable after 30 seconds.
            dirPushNotificationCount = 1;
            getDirNotification();
            handlerDirNotification.postDelayed(dirNotificationRunnable, 30000);
        }
    }

    Runnable dirNotificationRunnable;

    public void stopDirNotification() {
        handlerDirNotification.removeCallbacks(dirNotificationRunnable);
    }

    public void getDirNotification() {

        // A request goes out only in direct mode, with a running BLE service and a paired water
        // system; otherwise the call does nothing.
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && Unito.getInstance().getBluetoothLEService() != null && checkWaterSystemPaired()) {
            byte[] getWaterSystemVersion = BLEConstant.getRequestForDIRNotification();
            Utils.bytesToHex(getWaterSystemVersion);
            // Bytes 3 and 4 of the request, the page name and the category are stored before the
            // write, so they are already set when any reply comes back.
            Unito.getInstance().setHighMsg(getWaterSystemVersion[3]);
            Unito.getInstance().setLowMsg(getWaterSystemVersion[4]);

            Unito.getInstance().setPagename(BLEConstant.PAGE_HOME);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getWaterSystemVersion);
        }
    }

    /**
     * Acts once per version check: the flag is cleared first, so a second download-finished event
     * returns false and does nothing.
     */
    private boolean sendDownloadFinishDataToNeededFragment() {
        if (versionCheckingOnly) {
            versionCheckingOnly = false;

            dismissProvisioningProgressDialog();
            if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment) {
                // In direct mode the version screen only checks the firmware version; in other
                // modes it reruns its full entry routine.
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    ((VersionFragment) getCurrentFragmentFromStack()).checkNewFWVersion();
                } else {
                    ((VersionFragment) getCurrentFragmentFromStack()).callEntryFunctionOfVersionScreen(false);
                }
            } else if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof ConnectionSetupFragment) {
                ((ConnectionSetupFragment) getCurrentFragmentFromStack()).checkNewFWVersion();
            }
            return true;
        }
        return false;
    }

    private Fragment getCurrentFragmentFromStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.container);
    }

    /**
     * Returns false when a BLE service exists but no device is connected. When the service is
     * null, the check falls through to the mode checks. Cloud mode never offers an update.
     */
    public boolean isNewVersionAvailable() {
        BluetoothLEService bluetoothLEService = Unito.getInstance().getBluetoothLEService();
        boolean isNewVersionAvailable = false;
        if (bluetoothLEService != null && !Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
            return false;
        } else {
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                return false;
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {

                // In hub mode an update is offered only in technical mode, with both stored flags
                // equal to "1", a connected device, provisioning allowed and a passing hub version
                // comparison.
                if (Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {

                    String hubButtonEnable = Unito.getInstance().getSharedPreferences().getString("HubOtaUpdateButtonEnable", "0");
                    String wsButtonEnable = Unito.getInstance().getSharedPreferences().getString("WsOtaUpdateButtonEnable", "0");

                    boolean hubVersionCheck = compareHub();

                    if (isDeviceConnected(true) && checkProvisioningAllowFunction(false) && hubButtonEnable.equalsIgnoreCase("1")
                            && wsButtonEnable.equalsIgnoreCase("1") && hubVersionCheck) {
                        isNewVersionAvailable = true;
                    }

                }

            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                String productMetaDataWithoutFile = Unito.getInstance().getSharedPreferences().getString("VERSION_WS_PRODUCT_NAME_METADATA_WITHOUT_FILE", "");
                String bleNames = PREF.getBLENames();
                String versionFromPageMetaData = Unito.getInstance().getSharedPreferences().getString("VERSION_WS_FW_METADATA_WITHOUT_FILE", "0");

                int currentWaterSystemVersion = 0;
                // If the water system version does not parse as a number, it is parsed again
                // without its first two characters. If that also fails, the version stays 0, which
                // makes any positive page version count as newer.
                try {
                    currentWaterSystemVersion = Integer.parseInt(getVersionFWWaterSystem());
                } catch (NumberFormatException nfe) {
                    try {
                        currentWaterSystemVersion = Integer.parseInt(getVersionFWWaterSystem().substring(2));
                    } catch (NumberFormatException nfee) {
                        nfee.printStackTrace();
                    }
                    nfe.printStackTrace();
                }

                // The page version gets the same retry without its first two characters.
                int versionFromPageWithoutModelNo = 0;
                try {
                    versionFromPageWithoutModelNo = Integer.parseInt(versionFromPageMetaData);
                } catch (NumberFormatException nfe) {
                    versionFromPageWithoutModelNo = Integer.parseInt(versionFromPageMetaData.substring(2));
                    nfe.printStackTrace();
                }

                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    // The version numbers are compared only when the stored product name matches
                    // the BLE names, ignoring case, and the BLE names are not empty. A mismatch or
                    // empty names never offers an update.
                    if (!bleNames.isEmpty() && productMetaDataWithoutFile.equalsIgnoreCase(bleNames)) {

                        // Only a strictly newer page version counts; equal versions offer nothing.
                        if (currentWaterSystemVersion < versionFromPageWithoutModelNo) {
                            isNewVersionAvailable = true;
                        }
                    } else {
                        isNewVersionAvailable = false;
                    }
                }

                // an update is only offered once the OTA file has been downloaded
                String otaURL = Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", "");
                if (otaURL.isEmpty()) {
                    isNewVersionAvailable = false;
                }
            }
        }

        return isNewVersionAvailable;
    }

    private void getHubVersion() {
        // A missing SOURCE_ADDRESS preference counts as internal. Only the internal source checks
        // for a BLE service before sending.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] getHubVersion = BLEConstant.getRequestForHubVersion();
                Utils.bytesToHex(getHubVersion);
                Unito.getInstance().setHighMsg(getHubVersion[3]);
                Unito.getInstance().setLowMsg(getHubVersion[4]);

                Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getHubVersion);
            }
        } else {
            byte[] getHubVersion = BLEConstant.getRequestForHubVersion();
            Utils.bytesToHex(getHubVersion);
            Unito.getInstance().setHighMsg(getHubVersion[3]);
            Unito.getInstance().setLowMsg(getHubVersion[4]);

            Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getHubVersion);
        }
    }

    private void getWaterSystemVersion() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] getWaterSystemVersion = BLEConstant.getRequestForWaterSystemVersion();
                Utils.bytesToHex(getWaterSystemVersion);
                Unito.getInstance().setHighMsg(getWaterSystemVersion[3]);
                Unito.getInstance().setLowMsg(getWaterSystemVersion[4]);

                Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getWaterSystemVersion);
            }
        } else {
            byte[] getWaterSystemVersion = BLEConstant.getRequestForWaterSystemVersion();
            Utils.bytesToHex(getWaterSystemVersion);

            Unito.getInstance().setHighMsg(getWaterSystemVersion[3]);
            Unito.getInstance().setLowMsg(getWaterSystemVersion[4]);

            Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getWaterSystemVersion);
        }
    }

    /**
     * Unlike the other version requests, this one is sent only when the source is internal. For
     * any other source nothing is written.
     */
    private void getWaterSystemVersion_40() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] getWaterSystemVersionArray = BLEConstant.getRequestForWaterSystemVersion_40();
                Utils.bytesToHex(getWaterSystemVersionArray);

                Unito.getInstance().setHighMsg(getWaterSystemVersionArray[3]);
                Unito.getInstance().setLowMsg(getWaterSystemVersionArray[4]);

                Unito.getInstance().setPagename(BLEConstant.PAGE_VERSION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getWaterSystemVersionArray);
            }
        }
    }

    private void displayProgressDialogForDirOTA() {
        // The general progress dialog is closed first, so only the OTA dialog is on screen.
        Utils.dismissFancyProgressDialog(progressDialog);

        // A dialog that is already showing is reused and its bar is reset to 0. Otherwise a new
        // dialog, adapter and bar are built over the same log list.
        if (this.progressDialogForDirOTA == null || !this.progressDialogForDirOTA.isShowing()) {
            this.progressDialogForDirOTA = new Dialog(this);
            progressDialogForDirOTA.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be dismissed by touch or back, so only
            // dismissProgressDialogForDirOTA closes it.
            progressDialogForDirOTA.setCanceledOnTouchOutside(false);
            progressDialogForDirOTA.setCancelable(false);
            progressDialogForDirOTA.setContentView(R.layout.dialog_ota_progressbar);
            WindowManager.LayoutParams params = progressDialogForDirOTA.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            progressDialogForDirOTA.getWindow().setAttributes(params);
            progressDialogForDirOTA.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressBarForDirOTA = progressDialogForDirOTA.findViewById(R.id.pb_dir_ota);
            otaLogRecyclerView = progressDialogForDirOTA.findViewById(R.id.rv_log);
            otaLogAdapter = new OtaLogAdapter(otaLogArrayList);
            otaLogRecyclerView.setAdapter(otaLogAdapter);
            ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.red));
            progressBarForDirOTA.setProgressTintList(colorStateList);
            // Progress runs from 0 to 100. Android's ProgressBar clamps values above the maximum,
            // so a count over 100 shows as full.
            progressBarForDirOTA.setMax(100);
            // Keeps the screen on while the bar is visible during the update.
            progressBarForDirOTA.setKeepScreenOn(true);
            // A failed show is only logged; the fields still point at the new dialog.
            try {
                progressDialogForDirOTA.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            progressBarForDirOTA.setProgress(0);
        }
    }

    private void setProgressBarForDirOTA() {
        // Progress updates are dropped when no OTA dialog is showing.
        if (this.progressDialogForDirOTA != null && this.progressDialogForDirOTA.isShowing()) {
            progressBarForDirOTA.setProgress(lastCommandForOTACount);
        }
    }

    public void setProgressBarForDirOTA_40(int commandCount) {
        if (this.progressDialogForDirOTA != null && this.progressDialogForDirOTA.isShowing()) {
            progressBarForDirOTA.setProgress(commandCount);
        }
    }

    public void setOtaLog(String msg) {
        if (msg != null) {
            otaLogAdapter.addLog(msg);
        }
    }

    private void dismissProgressDialogForDirOTA() {
        try {
            // The log is cleared before dismissal, so a reused log list starts empty next time.
            if (this.progressDialogForDirOTA != null && this.progressDialogForDirOTA.isShowing()) {
                otaLogAdapter.clear();
                this.progressDialogForDirOTA.dismiss();
            }
        } catch (final Exception e) {
            // ignored
        } finally {
            // The reference is always cleared, even after an exception, so the next display builds
            // a fresh dialog.
            this.progressDialogForDirOTA = null;
        }
    }

    /**
     * Asks the server for the base URL, then loads firmware metadata. Dialogs and error messages
     * are shown only when the user pressed refresh; background calls fail silently.
     */
    private void getBaseURLFromServer(final boolean isVersionChecking) {
        if (Utils.isNetworkAvailable(this)) {

            GetBaseURLModel getBaseURLModel = new GetBaseURLModel();
            getBaseURLModel.setAction("getBaseUrl");
            getBaseURLModel.setUserAppType("android");
            getBaseURLModel.setMySelf("app");
            getBaseURLModel.setHubToken(Const.UNITO_HUB_TOKEN_FIXED);

            int isTestServerOn = 0;
            // The test server is requested only when technical mode and the test-server flag are
            // both on.
            isTestServerOn = Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false) && Unito.getInstance().getSharedPreferences().getBoolean("IS_TEST_SERVER_ON", false) ? 1 : 0;

            getBaseURLModel.setTimeZone(String.valueOf(Utils.getCurrentTimeZone()));
            getBaseURLModel.setTestServer(isTestServerOn != 0 ? "1" : "0");
            String android_id = Unito.getInstance().getAndroidId();

            UtilsApi.getAPIServiceWithTimeout().getBaseUrl_new("https://iot-web.example/app/baseUrl/getBaseUrl", getBaseURLModel, android_id).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NewGetBaseURLModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // The subscription is kept in disposable so the call can be cancelled
                            // later.
                            disposable = d;
                            if (isUserClickedOnRefreshButton) {
                                // Connection type 40 never shows or dismisses the progress dialog
                                // here.
                                if (BLEConstant.connectionVerType != 40) {
                                    displayProgressDialog();
                                }
                            }
                        }

                        @Override
                        public void onNext(NewGetBaseURLModel newGetBaseURLModel) {
                            if (BLEConstant.connectionVerType != 40) {
                                Utils.dismissFancyProgressDialog(progressDialog);
                            }
                            // Only code 200 counts as success; any other code, or a null model,
                            // takes the error path.
                            if (newGetBaseURLModel != null && newGetBaseURLModel.getCode() == 200) {

                                String base_url = newGetBaseURLModel.getData().getLinuxBaseUrl();
                                // The new URL is set in Const and Retrofit is reset before the
                                // metadata request, so that request goes to the new base URL. It
                                // is also saved to BASE_URL in preferences.
                                Const.BASE_URL2 = base_url;
                                RetrofitClient.resetRetrofit();
                                Unito.getInstance().getSharedPreferences().edit().putString("BASE_URL", base_url).apply();
                                // Marks that the base URL has been fetched in direct mode.
                                isGetBaseURLCalledInDIRMode = true;
                                getFwUpdateMetadata(isVersionChecking, isUserClickedOnRefreshButton);

                            } else {
                                if (isUserClickedOnRefreshButton) {
                                    if (!TextUtils.isEmpty(newGetBaseURLModel.getMsg())) {
                                        showErrorDialog(getString(R.string.app_name), newGetBaseURLModel.getMsg(), HomeActivity.this);
                                    } else {
                                        Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                            if (BLEConstant.connectionVerType != 40) {
                                Utils.dismissFancyProgressDialog(progressDialog);
                            }
                            if (isUserClickedOnRefreshButton) {
                                // Timeouts and unknown hosts get the slow-connection message;
                                // every other error gets the verification-failed message.
                                if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                                    showErrorDialog(getString(R.string.app_name), getString(R.string.alert_message_slow_metadata), HomeActivity.this);
                                } else {
                                    showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_verification_failed), HomeActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            // With no network, the no-internet message is shown only when the user pressed
            // refresh; otherwise nothing happens.
            if (isUserClickedOnRefreshButton) {
                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_version_no_internet), this);
            }
        }
    }


}
