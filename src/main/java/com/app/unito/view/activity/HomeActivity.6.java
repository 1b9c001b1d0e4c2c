package com.app.unito.view.activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.GetFirmwareModel;
import com.app.unito.apiservice.model.GetFwUpdateMetadataModel;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.base.BaseActivity;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    public boolean isTestEnabled = true;

    private Disposable disposable;
    private String lastClickedSystemType;


    private String versionFWHUB = "0";
    private String versionFWWaterSystem = "0";

    private boolean isNewFWAvailableForWaterSystem;
    private boolean isNewFWAvailableForHub;

    private boolean versionCheckingOnly = false;
    private boolean isUserClickedOnRefreshButton = false;

    /**
     * Sends the home verification request, and shows progress only when the user started it. A
     * network error gives a message only in that case, and the dialog stays open.
     */
    public void performVerification(final boolean isUserPerformedThisHUBRequest) {
        RegisterVerificationModel registerVerificationModel = new RegisterVerificationModel("RegisterVerification", "1234", Unito.getInstance().getAndroidId(), "android", "app", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""), "0", "1", "", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""), Utils.getAppVersion(HomeActivity.this), String.valueOf(Utils.getCurrentTimeZone()), Utils.getCurrentTimeZoneId(), Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0, "Home");

        UtilsApi.getAPIService().homeVerification(registerVerificationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MqttResponseModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;

                if (isUserPerformedThisHUBRequest)
                    displayProgressDialog();
            }

            @Override
            public void onNext(MqttResponseModel verificationResponseModel) {
                if (null != verificationResponseModel && verificationResponseModel.code == 200) {
                    parseJSONResponseForVerificationAPI(new Gson().toJson(verificationResponseModel.data), isUserPerformedThisHUBRequest);
                } else {
                    // When the response itself is null, reading msg here throws.
                    showErrorDialog(getString(R.string.app_name), verificationResponseModel.msg, HomeActivity.this);
                }

                dismissProvisioningProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                if (isUserPerformedThisHUBRequest)
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);

            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Accepts either a JSON object or an array whose first element is the object, stores the
     * tokens and flags from it, and returns false for an empty response or a parse error.
     */
    public boolean parseJSONResponseForVerificationAPI(final String response, final boolean isUserPerformedThisHUBRequest) {
        JSONObject jsonObject;
        boolean result = true;

        try {
            if (!TextUtils.isEmpty(response)) {
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException exception) {
                    JSONArray jsonArray = new JSONArray(response);
                    jsonObject = jsonArray.getJSONObject(0);
                }

                String resultStr = jsonObject.has("result") ? jsonObject.optString("result") : jsonObject.optString("Result");

                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("WEBSOCKET_TOKEN", jsonObject.optString("WebSocketToken"));

                // The product name goes through a separate editor and is applied before the main
                // editor's values.
                if (jsonObject.has("WsProductName")) {
                    BLEConstant.setConnectionTypeBasedOnHub(jsonObject.optString("WsProductName"));
                    Unito.getInstance().getSharedPreferences().edit().putString("PRODUCTNAME", jsonObject.optString("WsProductName")).apply();
                }
                // When a key is absent, optInt and optBoolean store 0 and false, which overwrite
                // the earlier values.
                editor.putInt("PORTTYPE", jsonObject.optInt("UnderTest"));
                editor.putBoolean("TESTMODE", jsonObject.optBoolean("TestMode"));
                if (jsonObject.has("HubOtaUpdateButtonEnable")) {
                    editor.putString("HubOtaUpdateButtonEnable", jsonObject.optString("HubOtaUpdateButtonEnable"));
                }

                if (jsonObject.has("WsOtaUpdateButtonEnable")) {
                    editor.putString("WsOtaUpdateButtonEnable", jsonObject.optString("WsOtaUpdateButtonEnable"));
                }
                if (jsonObject.has("LastConnectedToMyProvisionedSystem")) {
                    editor.putString("LastConnectedToMyProvisionedSystem", jsonObject.optString("LastConnectedToMyProvisionedSystem"));
                }

                editor.apply();
                versionCheckingOnly = true;
                //handle the progress dialog
                dismissProvisioningProgressDialog();
                //Fragment ui update
                sendDownloadFinishDataToNeededFragment();

                return result;

            } else {
                result = false;
            }
        } catch (Exception exception) {
            result = false;
            exception.printStackTrace();
        }
        return result;
    }

    private boolean isGetBaseURLCalledInDIRMode;

    /**
     * Returns true only when technical mode and the test-server switch are both on.
     */
    public boolean isTestServer() {
        if (!Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
            return false;
        } else {
            if (!Unito.getInstance().getSharedPreferences().getBoolean("IS_TEST_SERVER_ON", false)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Entry point for the firmware check; it records the caller's flags for the later response
     * handling, cancels any request still in flight, and does nothing for old hardware.
     */
    public void getFwUpdateMetadata(final boolean versionCheckingOnly, final boolean isUserPerformedThis) {
        this.versionCheckingOnly = versionCheckingOnly;
        this.isUserClickedOnRefreshButton = isUserPerformedThis;

        // The availability flags are cleared only when the check starts from the water system, so
        // the sub-system pass that follows keeps the water-system result.
        if (lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM)) {
            Log.e(TAG, "getFwUpdateMetadata ::: isNewFWAvailableForWaterSystem = " + isNewFWAvailableForWaterSystem);
            isNewFWAvailableForWaterSystem = false;
            isNewFWAvailableForHub = false;
        }

        downloadedBinFilePath = "";

        if (disposable != null)
            disposable.dispose();

        dismissProvisioningProgressDialog();

        if (PREF.isOldHWDeviceConnected()) {
            return;
        }

        if (Utils.isNetworkAvailable(this)) {
            // In cloud mode no update check is made; only a user-started request gets a message.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                if (isUserPerformedThis)
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_version_update_in_cloud_forbidden), HomeActivity.this);
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && !isGetBaseURLCalledInDIRMode) {
                getBaseURLFromServer(versionCheckingOnly);
            } else {
                if (isTestServer()) {
                    executeOtaMataData(isUserPerformedThis);
                } else {
                    executeOtaMataData(isUserPerformedThis);
                }
            }

        } else {
            if (isUserPerformedThis)
                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_version_no_internet), HomeActivity.this);
        }
    }

    /**
     * Builds the getFirmware request. Hub mode sends the stored hub token and serial; other modes
     * send the fixed token and mark the update as manual.
     */
    private void executeOtaMataData(final boolean isUserPerformedThis) {
        isGetBaseURLCalledInDIRMode = false;
        GetFwUpdateMetadataModel Inmodel = new GetFwUpdateMetadataModel();
        String hubId = Unito.getInstance().getAndroidId();

        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            Inmodel.setHubToken(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"));
            hubId = Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa");
        } else {
            Inmodel.setHubToken(Const.UNITO_HUB_TOKEN_FIXED);
            Inmodel.setManualOta(true);

            // With the test flag set this always sends "0" for delete and "1" for allow test
            // version; when it is off, neither field is set.
            if (isTestEnabled) {
                Inmodel.setDeleteAppReg(isTestEnabled ? "0" : "1");
                Inmodel.setAllowTestVersion(isTestEnabled ? "1" : "0");
            }
        }

        Inmodel.setUserAppType("android");
        Inmodel.setSubSystem(lastClickedSystemType.isEmpty() ? Const.UNITO_WATER_SYSTEM : lastClickedSystemType);
        // The version sent matches the selected system, e.g. water system "12" against hub "0"
        // when none is known.
        Inmodel.setFwVersion((lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM) ? versionFWWaterSystem : versionFWHUB));
        Inmodel.setProductName(PREF.getBLENames());
        Inmodel.setMySelf("app");

        // For the water system behind a hub the product name is cleared and left to the server.
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM)) {
            Inmodel.setProductName("");
        }


        UtilsApi.getAPIServiceWithTimeout().getOTAFile(Const.BASE_URL2 + "/unito/ota/getFirmware", Inmodel, hubId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<GetFirmwareModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;

                if (isUserPerformedThis) {
                    // With connection type 40 the progress dialog is neither shown nor dismissed
                    // by this request.
                    if (BLEConstant.connectionVerType != 40) {
                        displayProgressDialog();
                    }
                }

            }

            @Override
            public void onNext(GetFirmwareModel verificationResponseModel) {
                if (verificationResponseModel != null) {
                    if (verificationResponseModel.getCode() == 200)
                        parseFwUpdateMetadataResponse(new Gson().toJson(verificationResponseModel.getData()));
                    else {
                        showErrorDialog(getString(R.string.app_name), verificationResponseModel.getMsg(), HomeActivity.this);
                    }
                    if (BLEConstant.connectionVerType != 40)
                        dismissProvisioningProgressDialog();
                }

            }

            @Override
            public void onError(Throwable e) {
                if (BLEConstant.connectionVerType != 40)
                    dismissProvisioningProgressDialog();

                if (isUserPerformedThis) {
                    if (e instanceof SocketTimeoutException || e instanceof UnknownHostException)
                        showErrorDialog(getString(R.string.app_name), getString(R.string.alert_message_slow_metadata), HomeActivity.this);
                    else
                        Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);

                }

            }

            @Override
            public void onComplete() {

            }
        });
    }

    String downloadedBinFilePath;
    long downloadedBinFileLength;
    String downloadedBinFileHash;

    private boolean parseFwUpdateMetadataResponse(String response) {

        // After the water system check on a hub, also check the sub system
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM) && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                    lastClickedSystemType = Const.UNITO_SUB_SYSTEM;
                    // Passing true keeps this a version check, and reusing the stored refresh flag
                    // keeps dialogs shown only when the first request came from the user.
                    getFwUpdateMetadata(true, isUserClickedOnRefreshButton);
                }
            }
        }, 1000);
        JSONObject jsonObject;
        try {

            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException exception) {
                JSONArray jsonArray = new JSONArray(response);
                jsonObject = jsonArray.getJSONObject(0);
            }
            if (jsonObject.has("wsFwVersion")) {

                // A non-numeric "wsFwVersion" throws NumberFormatException, which the outer catch
                // turns into a false return after notifying the fragments.
                int firmwareVersionNumber = Integer.parseInt(jsonObject.optString("wsFwVersion"));
                String productName = PREF.getBLENames();
                String firmwareUrl = jsonObject.optString("wsFwUrl");
                // The download URL must end in a ".txt" name; one is added when missing, e.g.
                // "fw/ws_12" becomes "fw/ws_12.txt".
                if (!firmwareUrl.contains(".txt"))
                    firmwareUrl = firmwareUrl + ".txt";
                downloadedBinFileLength = jsonObject.optLong("wsFwSize");
                downloadedBinFileHash = jsonObject.optString("wsFwHash");

                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("OTA_FILE_BASE_URL", Const.BASE_URL2);
                editor.apply();

                // An empty stored version counts as "0", so any positive server version is treated
                // as newer.
                if (lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM)) {
                    if (versionFWWaterSystem.equals("")) {
                        versionFWWaterSystem = "0";
                    }
                } else {
                    if (versionFWHUB.equals("")) {
                        versionFWHUB = "0";
                    }
                }

                int wsFWVersion = Integer.parseInt(lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM) ? versionFWWaterSystem : versionFWHUB);
                // The product name was read from the same preference a few lines above, so this
                // comparison only fails if that preference changes in between.
                if ((wsFWVersion < firmwareVersionNumber) && PREF.getBLENames().equalsIgnoreCase(productName)) {

                    if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                        versionCheckingOnly = true;
                        if (lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM)) {
                            isNewFWAvailableForWaterSystem = true;
                            Log.e(TAG, "parseFwUpdateMetadataResponse ::: isHub ::: isNewFWAvailableForWaterSystem = " + isNewFWAvailableForWaterSystem);
                        } else {
                            isNewFWAvailableForHub = true;
                        }
                        dismissProvisioningProgressDialog();
                        sendDownloadFinishDataToNeededFragment();
                    } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                        isNewFWAvailableForWaterSystem = true;
                        Log.e(TAG, "parseFwUpdateMetadataResponse ::: isDirect ::: isNewFWAvailableForWaterSystem = " + isNewFWAvailableForWaterSystem);
                    }

                    // Without a user refresh and with auto update off, only the version and
                    // product name are stored under the WITHOUT_FILE keys and no file is
                    // downloaded.
                    if (!isUserClickedOnRefreshButton && !Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false)) {
                        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                            SharedPreferences.Editor editor1 = Unito.getInstance().getSharedPreferences().edit();
                            editor1.putString("VERSION_WS_FW_METADATA_WITHOUT_FILE", String.valueOf(firmwareVersionNumber));
                            editor1.putString("VERSION_WS_PRODUCT_NAME_METADATA_WITHOUT_FILE", productName);
                            editor1.apply();
                        } else {
                            SharedPreferences.Editor editor1 = Unito.getInstance().getSharedPreferences().edit();
                            editor1.putString("VERSION_HUB_FW_METADATA_WITHOUT_FILE", String.valueOf(firmwareVersionNumber));
                            editor1.putString("VERSION_HUB_PRODUCT_NAME_METADATA_WITHOUT_FILE", productName);
                            editor1.apply();
                        }

                        versionCheckingOnly = true;
                        dismissProvisioningProgressDialog();
                        sendDownloadFinishDataToNeededFragment();
                        return true;
                    }
                    // Past this point a download follows, so both the WITHOUT_FILE keys and the
                    // plain metadata keys are written.
                    if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                        SharedPreferences.Editor editor1 = Unito.getInstance().getSharedPreferences().edit();
                        editor1.putString("VERSION_WS_FW_METADATA_WITHOUT_FILE", String.valueOf(firmwareVersionNumber));
                        editor1.putString("VERSION_WS_PRODUCT_NAME_METADATA_WITHOUT_FILE", productName);
                        editor1.putString("VERSION_WS_FW_METADATA", String.valueOf(firmwareVersionNumber));
                        editor1.putString("VERSION_WS_PRODUCT_NAME_METADATA", productName);
                        editor1.apply();
                    } else {
                        SharedPreferences.Editor editor1 = Unito.getInstance().getSharedPreferences().edit();
                        editor1.putString("VERSION_HUB_FW_METADATA_WITHOUT_FILE", String.valueOf(firmwareVersionNumber));
                        editor1.putString("VERSION_HUB_PRODUCT_NAME_METADATA_WITHOUT_FILE", productName);
                        editor1.putString("VERSION_HUB_FW_METADATA", String.valueOf(firmwareVersionNumber));
                        editor1.putString("VERSION_HUB_PRODUCT_NAME_METADATA", productName);
                        editor1.apply();
                    }
                    Log.e(getClass().getSimpleName(), "parseFwUpdateMetadataResponse ::: FwVersion : " + firmwareVersionNumber);
                    Log.e(getClass().getSimpleName(), "parseFwUpdateMetadataResponse ::: ProductName : " + productName);
                    File unitoDiskFile = UtilsKt.getExtDir(this);
                    if (!unitoDiskFile.exists()) {
                        unitoDiskFile.mkdirs();
                        Log.e(TAG, "unitoDiskFile created ::: " + unitoDiskFile.getAbsolutePath());
                    }
                    // The whole firmware URL is resolved under the external directory, so a URL
                    // whose path escapes that directory throws here and lands in the catch below,
                    // which only notifies the fragments and returns false.
                    File firmwareFile = resolveInsideDirectory(unitoDiskFile, firmwareUrl);
                    Log.d("Environment", "Environment extraData=" + firmwareFile.getPath());

                    // An older file with the same name is removed first so the download is written
                    // to a fresh file.
                    if (firmwareFile.exists()) {
                        firmwareFile.delete();
                        Log.e(TAG, "firmwareFile deleted ::: " + firmwareFile.getAbsolutePath());
                    }
                    Uri fileUri = UtilsKt.getExtFileUri(this, firmwareFile);
                    Log.e(TAG, "fileUri ::: " + fileUri.getPath());
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(firmwareUrl));
                    request.setDescription(getString(R.string.alert_downloading_file));
                    request.setTitle(getString(R.string.app_name));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationUri(fileUri);
                    downloadedBinFilePath = firmwareFile.getAbsolutePath();

                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (null != manager) {
                        Log.e(TAG, "manager.enqueue");
                        downloadManagerId = manager.enqueue(request);
                    }

                    // Any pending timeout is cancelled before a new one is posted 45 seconds out,
                    // so only the latest download has a timeout.
                    handlerForDownloadFile.removeCallbacks(runnableForDownloadFile);
                    handlerForDownloadFile.postDelayed(runnableForDownloadFile, 45000);
                } else {
                    dismissProvisioningProgressDialog();
                    sendDownloadFinishDataToNeededFragment();
                }
            } else {
                dismissProvisioningProgressDialog();
                sendDownloadFinishDataToNeededFragment();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            sendDownloadFinishDataToNeededFragment();
            return false;
        }
        return true;
    }

    private static File resolveInsideDirectory(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        // The target is resolved against the canonical base, so ".." segments or an absolute URL
        // path end up outside it and are rejected; appending the separator also stops a sibling
        // like "base2" from passing the prefix test.
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Firmware file path outside of directory: " + name);
        }
        return target;
    }

    long downloadManagerId;
    final Handler handlerForDownloadFile;
    final Runnable runnableForDownloadFile;
}
