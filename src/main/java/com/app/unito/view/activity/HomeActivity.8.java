package com.app.unito.view.activity;
import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.CustomAsyncTask;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.base.BaseActivity;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import kotlin.coroutines.Continuation;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    @Override
    public int defineLayoutResource() {
        return R.layout.activity_home;
    }


    private Disposable disposable;

    private boolean isNewFWAvailableForWaterSystem;

    private ProvisioningStatus provisioningStatus;

    public boolean isTestMSGEnabled = true;

    public interface ProvisioningStatus {
        void provisioning(boolean isProvisioned);
    }
    /**
     *
     * @return - TRUE if file upload is success , FALSE if not success.
     */
    private boolean uploadBinFileToHub() {
        File txtFile = new File(downloadedBinFilePath);
        //clearing old data.
        allBLECommandsForFlashing.clear();
        dataBlocksIndexPairList.clear();
        totalChecksum = 0x00;
        allDataOfCommands = "";
        if (txtFile.exists()) {
            String allCommands = UtilsKt.readFromFile(HomeActivity.this, downloadedBinFilePath);

            if (!TextUtils.isEmpty(allCommands)) {
                if (noOfRetryForFileCheckSum <= maxOfRetryForFileCheckSum) {
                    String[] commands = allCommands.split("\n");
                    int indexOfCommandsForSequence = -1;
                    boolean isFirstDataCommand = true;

                    for (String command : commands) {

                        //checking checksum for every single line. and if not correct then re-read the same file.
                        String commandAfterRemodingCheckSum = command.substring(0, command.length() - 2);

                        String updatedCommand = Utils.addSingleLineCheckSum(commandAfterRemodingCheckSum);

                        if (command.equalsIgnoreCase(updatedCommand)) {
                            //mean checksum is added correctly and correct bin file is been downloaded .

                            indexOfCommandsForSequence++;
                            allBLECommandsForFlashing.add(commandAfterRemodingCheckSum);

                            String commandID = updatedCommand.substring(4, 8);
                            if (commandID.equalsIgnoreCase("4000")) {
                                String headerID = updatedCommand.substring(8, 12);
                                if (headerID.equalsIgnoreCase("55AA")) {
                                    //command is valid for calculation....
                                    if (isFirstDataCommand) {
                                        String checkSum = commandAfterRemodingCheckSum;

                                        Log.e("Checksum", ": " + checkSum.substring(20) + " : : " + UtilsKt.totalChecksum(checkSum.substring(20)) % 65536);

                                        checkSum = checkSum.substring(20);
                                        totalChecksum = (totalChecksum + UtilsKt.totalChecksum(checkSum)) % 65536;

                                    } else {
                                        //checking index contagious
                                        try {
                                            String lastCommand = allBLECommandsForFlashing.get(allBLECommandsForFlashing.size() - 2);
                                            String lengthFofLastCommand = lastCommand.substring(14, 16) + lastCommand.substring(12, 14);
                                            int lengthOfLastCommandInDecimal = Integer.parseInt(Utils.hexToBin(lengthFofLastCommand));

                                            String indexOfLastCommand = lastCommand.substring(6, 8) + lastCommand.substring(4, 6);
                                            int indexOfLastCommandInDecimal = Integer.parseInt(Utils.hexToBin(indexOfLastCommand));

                                            String indexOfCurrentCommand = updatedCommand.substring(14, 16) + updatedCommand.substring(12, 14);
                                            int indexOfCurrentCommandInDecimal = Integer.parseInt(Utils.hexToBin(indexOfCurrentCommand));

                                            if (((indexOfLastCommandInDecimal + lengthOfLastCommandInDecimal) == indexOfCurrentCommandInDecimal)) {
                                                //mean contagious data.

                                                //checking for last packet
                                                if ((indexOfCurrentCommandInDecimal + 64) == 65536 ||
                                                        !commands[indexOfCommandsForSequence + 1].startsWith("5508")) {

                                                    String checkSum = commandAfterRemodingCheckSum;

                                                    checkSum = checkSum.substring(20);

                                                    totalChecksum = (totalChecksum + UtilsKt.totalChecksum(checkSum)) % 65536;

                                                } else {
                                                    //last packet, filling the remaining blank blocks.
                                                    String checkSum = commandAfterRemodingCheckSum;

                                                    checkSum = checkSum.substring(20);

                                                    totalChecksum = (totalChecksum + UtilsKt.totalChecksum(checkSum)) % 65536;

                                                    int numberOfBlankBlock = (65536 - indexOfCurrentCommandInDecimal) / 64;
                                                    for (int inx = 1; inx <= numberOfBlankBlock - 1; inx++) {
                                                        totalChecksum = (totalChecksum + UtilsKt.totalChecksum(UtilsKt.getHolsData())) % 65536;
                                                    }


                                                }

                                            } else {
                                                //not contagious, adding blank blocks for the gap.
                                                Pair<Integer, String> blackData = new Pair<>(indexOfCommandsForSequence - 1, allDataOfCommands);
                                                allDataOfCommands = "";

                                                int numberOfBlackSection = ((indexOfCurrentCommandInDecimal - lengthOfLastCommandInDecimal) / 64) - 1;
                                                for (int index = 1; index <= numberOfBlackSection; index++) {
                                                    totalChecksum = (totalChecksum + UtilsKt.totalChecksum(UtilsKt.getHolsData())) % 65536;
                                                }

                                                totalChecksum = (totalChecksum + UtilsKt.totalChecksum(commandAfterRemodingCheckSum.substring(20))) % 65536;

                                                Log.e("DIR OTA", "is contagious = 1 at " + (indexOfCommandsForSequence - 1) +
                                                        " lastCommand is " + lastCommand);
                                            }
                                        } catch (Exception e) {
                                            noOfRetryForFileCheckSum++;
                                            uploadBinFileToHub();
                                            break;
                                        }
                                    }

                                    String dataCommand = updatedCommand.substring(20, updatedCommand.length() - 2);

                                    //adding data to String for calculating checksum.
                                    allDataOfCommands = allDataOfCommands + dataCommand;

                                    isFirstDataCommand = false;
                                }
                            }
                        } else {
                            //checksum of the line does not match, so retrying with the same file.
                            Log.e("DIR OTA", "noOfRetryForFileCheckSum = " + noOfRetryForFileCheckSum);
                            noOfRetryForFileCheckSum++;
                            uploadBinFileToHub();
                            break;
                        }
                    }

                    Pair<Integer, String> blackData = new Pair<>(indexOfCommandsForSequence, allDataOfCommands);

                     Log.e("DIR OTA", "data block size = " + dataBlocksIndexPairList.size());

                    Log.e("Total Checksum", "::" + totalChecksum + " : : " + Utils.getLongDecimalToHexString(totalChecksum));


                    //bin file checksum of every data block.
                    for (int index = 0; index < dataBlocksIndexPairList.size(); index++) {
                        try {
                            String dataToBeWriteInBLE = calculateChecksumOfAllData(dataBlocksIndexPairList.get(index).second);

                        } catch (Exception e) {
                            e.printStackTrace();
                            resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false);
                            return false;
                        }
                    }

                    return true;

                } else {
                    resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false);
                    return false;
                }


            }
        } else {
            resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_file_not_found):getString(R.string.ota_update_failed),false);
        }
        return false;
    }


    private String calculateChecksumOfAllData(String dataCommands) {

        int checksumAlfaB = 0;

        for (int index = 0; index < dataCommands.length(); index = index + 4) {
            try {
                String alfa = dataCommands.substring(index, index + 2);
                String beta = dataCommands.substring(index + 2, index + 4);

                int decimalOfAlfaB = (Integer.parseInt(Utils.hexToBin(alfa)) + (Integer.parseInt(Utils.hexToBin(beta)) * 256));
                if (checksumAlfaB != 0) {
                    //mean not a first addition
                    decimalOfAlfaB = decimalOfAlfaB + checksumAlfaB;
                    if (decimalOfAlfaB >= 65536) {
                        decimalOfAlfaB = decimalOfAlfaB - 65536;
                    }
                }
                checksumAlfaB = decimalOfAlfaB;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false);
            }catch (StringIndexOutOfBoundsException nfe){
                nfe.printStackTrace();
                resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false);
            }
        }

        String hexChecksumAlfaB = Utils.decimalToHexString(checksumAlfaB);

        hexChecksumAlfaB = append0InString(hexChecksumAlfaB.toUpperCase());

        return hexChecksumAlfaB;
    }

    /**
     * @param checksumOfData String checksum of data which we get in hexa decimal.
     * @return a complete checksum data by adding '0' at beginning of whole data.
     */
    private String append0InString(String checksumOfData) {
        if (checksumOfData.length() == 4)
            return checksumOfData;
        else if (checksumOfData.length() == 3)
            return "0" + checksumOfData;
        else if (checksumOfData.length() == 2)
            return "00" + checksumOfData;
        else if (checksumOfData.length() == 1)
            return "000" + checksumOfData;

        return "0000";
    }


    public void checkProvisioning(String hubMacAddress, ProvisioningStatus provisioningStatus) {
        this.provisioningStatus = provisioningStatus;
        if (checkSdCardPermission()) {
            if (!readProvisioningFile(hubMacAddress))
                return;

            if (Utils.isNetworkAvailable(this)) {
                if(!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""))
                && Unito.getInstance().getSharedPreferences().getString("HUB_MAC_ADDRESS", "")
                .equalsIgnoreCase(hubMacAddress)){
                    performVerification();

                }else {
                    if (provisioningStatus != null)
                        provisioningStatus.provisioning(false);
                }
            } else {
                if (provisioningStatus != null)
                    provisioningStatus.provisioning(false);
            }

        } else {
            if (provisioningStatus != null)
                provisioningStatus.provisioning(false);
        }

    }

    public boolean checkSdCardPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission again.

                new AlertDialog.Builder(this)
                        .setTitle(R.string.lbl_location_permision)
                        .setMessage(R.string.alert_ble_permission)

                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(HomeActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        100);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
            return false;
        } else {
            return true;
        }
    }

    private boolean readProvisioningFile(String hubMacAddress) {

        String provisionedHubData = UtilsKt.getProvisioningData(hubMacAddress, UtilsKt.readProvisioningFile(this));

        if(!TextUtils.isEmpty(provisionedHubData)){
            try {
                JSONObject provisionedHubJSON = new JSONObject(provisionedHubData);
                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("COUNTRY", provisionedHubJSON.optString("COUNTRY"));
                editor.putString("COUNTRYCODE", provisionedHubJSON.optString("COUNTRYCODE"));
                editor.putString("TIMEZONE", provisionedHubJSON.optString("TIMEZONE"));
                editor.putString("USERTOKEN", provisionedHubJSON.optString("USERTOKEN"));
                editor.putString("HUBUSERDASHBOARDTOKEN", provisionedHubJSON.optString("HUBUSERDASHBOARDTOKEN"));
                editor.putString("WEBSOCKET_TOKEN", provisionedHubJSON.optString("WEBSOCKET_TOKEN"));
                editor.putString("HUB_MAC_ADDRESS", provisionedHubJSON.optString("HUB_MAC_ADDRESS"));
                editor.putString("HUB_SERIAL_ID", provisionedHubJSON.optString("HUB_SERIAL_ID"));
                editor.putString("WIFI_PASSWORD", provisionedHubJSON.optString("WIFI_PASSWORD"));
                editor.apply();

                return true;
            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
            }
        }else {
            if (provisioningStatus != null)
                provisioningStatus.provisioning(false);
        }
        return false;
    }

    private void performVerification() {
        displayProgressDialog();

        RegisterVerificationModel registerVerificationModel = new RegisterVerificationModel
                ("RegisterVerification", "1234", Unito.getInstance().getAndroidId(),
                        "android", "app", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""),
                        "0", "1", "", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""),
                        Utils.getAppVersion(this),
                        String.valueOf(Utils.getCurrentTimeZone()), Utils.getTimezoneName(),
                        Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0, "Splash");

        UtilsApi.getAPIService()
                .homeVerification(registerVerificationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MqttResponseModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(MqttResponseModel mqttResponseModel) {
                        boolean isSuccess = parseJSONResponseForVerificationAPI(new Gson().toJson(mqttResponseModel.data), false);

                        if (provisioningStatus != null)
                            provisioningStatus.provisioning(isSuccess);

                        dismissProvisioningProgressDialog();

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProvisioningProgressDialog();

                        if (provisioningStatus != null)
                            provisioningStatus.provisioning(false);


                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    public void downloadOtaFile_40(String otaUrl) {
        File unitoDiskFile = UtilsKt.getExtDir(this);
        if (!unitoDiskFile.exists()) {
            unitoDiskFile.mkdirs();
            Log.e(TAG, "unitoDiskFile created ::: " + unitoDiskFile.getAbsolutePath());
        }

        File firmwareFile;
        if(otaUrl.contains(".bin")){
            firmwareFile = new File(unitoDiskFile, "unito_hub_idf.bin");
        }else {
            firmwareFile = new File(unitoDiskFile, "unito_ws.txt");
        }

        Log.d("Environment", "Environment extraData=" + firmwareFile.getPath());

        if (firmwareFile.exists()) {
            firmwareFile.delete();
            Log.e(TAG, "firmwareFile deleted ::: " + firmwareFile.getAbsolutePath());
        }
        Uri fileUri;
        fileUri = UtilsKt.getExtFileUri(this, firmwareFile);
        Log.e(TAG, "fileUri ::: " + fileUri.getPath());

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(otaUrl));
        request.setDescription(getString(R.string.alert_downloading_file));
        request.setTitle(getString(R.string.app_name));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationUri(fileUri);
        downloadedBinFilePath = firmwareFile.getAbsolutePath();
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        if (manager != null) {
            Log.e(TAG, "manager.enqueue");
            downloadManagerId = manager.enqueue(request);
        }

    }

    public void disposeFwUpdateApi() {
        if (disposable != null)
            disposable.dispose();
    }

    final ArrayList<String> allBLECommandsForFlashing;
    final ArrayList<Pair<Integer, String>> dataBlocksIndexPairList;

    private long totalChecksum;
    String downloadedBinFilePath;
    long downloadManagerId;
    int noOfRetryForFileCheckSum;
    int maxOfRetryForFileCheckSum;
    String allDataOfCommands;

    final class AsyncTaskPutFile extends CustomAsyncTask<Void, Void, Boolean> {

        public AsyncTaskPutFile(LifecycleOwner lifecycleOwner) {
            super(lifecycleOwner);
        }

        @Override
        protected Object doInBackground(Void[] params, Continuation<? super Boolean> continuation) {
            noOfRetryForFileCheckSum = 1;
            return uploadBinFileToHub();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_DIRECT) {
                    //we need to save bin file detail for next usage.
                    if (!TextUtils.isEmpty(downloadedBinFilePath)) {
                        String oldPreviousBinFilePath = Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", "");
                        if (!TextUtils.isEmpty(oldPreviousBinFilePath) && !oldPreviousBinFilePath.equals(downloadedBinFilePath)) {
                            //now we have new file to download.

                            File previousFile = new File(oldPreviousBinFilePath);
                            if (previousFile.exists())
                                previousFile.delete();

                        }

                        isNewFWAvailableForWaterSystem = true;
                        Unito.getInstance().getSharedPreferences().edit().putString("DIR_MODE_OTA_FILE_PATH", downloadedBinFilePath).apply();
                    }
                }
                sendDownloadFinishDataToNeededFragment();
            }else {
                File file = new File(downloadedBinFilePath);
                file.delete();

                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed),HomeActivity.this);
                dismissProvisioningProgressDialog();
            }
        }

    }
}
