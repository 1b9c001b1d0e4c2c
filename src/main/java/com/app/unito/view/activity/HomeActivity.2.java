package com.app.unito.view.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.alarm.AlarmUtil;
import com.app.unito.alarm.broadcast.ClockTimeDiffTwoDaysBroadcast;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.NotificationUtils;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.model.DirPushNotificationModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.OtaLogAdapter;
import com.app.unito.view.base.BaseActivity;
import com.app.unito.view.fragment.ConnectionSetupFragment;
import com.app.unito.view.fragment.SettingFragment;
import com.app.unito.view.fragment.VersionFragment;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    private final Handler handler = new Handler();
    private final Handler handlerNewFWVersion = new Handler();
    private final Handler handlerNewFWVersionForHUB = new Handler();

    private final Handler handlerDirModeFlashProcess = new Handler();
    private final Handler handlerDirModeOTATimeOut = new Handler();
    private final Handler handlerDirModeRetryFlashProcess = new Handler();

    private int dirModeFlashProcessCount = 0;
    public boolean isTestMSGEnabled = true;
    private int dirPushNotificationCount = 1;
    private long mLastClickTime = 0;

    private String versionFWHUB = "0";
    private String versionFWWaterSystem = "0";

    private String message = "";
    private KProgressHUD progressDialog = null;
    private String lastClickedSystemType = "";

    private boolean isNewFWAvailableForWaterSystem = false;
    private boolean isNewFWAvailableForHub = false;
    private boolean versionCheckingOnly = true;

    private boolean isUserClickedOnRefreshButton = false;
    String downloadedBinFilePath = "";
    long downloadedBinFileLength = 0;
    String downloadedBinFileHash = "";

    private OtaLogAdapter otaLogAdapter;
    private int noOfOTACommandTry = 0;
    private int noOfEraseOTACommand = 0;
    private Dialog progressDialogForDirOTA;
    private boolean isGetBaseURLCalledInDIRMode = false;
    private long totalChecksum = 0;

    /**
     * Broadcast is used to track the clock changes
     */
    private final ClockTimeDiffTwoDaysBroadcast clockTimeDiffTwoDaysBroadcast = new ClockTimeDiffTwoDaysBroadcast();

    private final BroadcastReceiver mobileDeviceTimeChangeStateBroadcast = new BroadcastReceiver() {
        private long mLastEventTime = 0;

        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                AlarmUtil alarmUtil = new AlarmUtil(context);
                alarmUtil.cancelAndRescheduleAlarm();// reschedule alarms
                // Alarms are rescheduled on every time change, but the water system clock request
                // is debounced to once per second.
                if (SystemClock.elapsedRealtime() - mLastEventTime < 1000) {
                    return;
                }
                mLastEventTime = SystemClock.elapsedRealtime();
                sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
            }
        }
    };

    private final BroadcastReceiver bluetoothStateBroadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth turning off only matters during a DIR OTA with its dialog
                        // showing. The update is then marked failed and all OTA state is reset.
                        if (progressDialogForDirOTA != null && progressDialogForDirOTA.isShowing()) {
                            message = getString(R.string.alert_ble_disconnected, getString(R.string.ota_update_failed));
                            AlertDialog alertDialog = Utils.displayDialogNormalMessage(getString(R.string.app_name), message, HomeActivity.this);
                            if (alertDialog != null) {
                                alertDialogForOTAError = alertDialog;
                            }
                            dismissProvisioningProgressDialog();
                            resetAllVariablesAfterOTA();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                }
            }
        }
    };

    private BluetoothGatt bluetoothGatt;

    {
        // These objects are created and dropped at once. The runnable is never posted, so the GATT
        // close does not run.
        new Handler();
        new Runnable() {
            @Override
            @SuppressLint("MissingPermission")
            public void run() {
                if (bluetoothGatt != null && Unito.getInstance().hashBLEScanPermission()) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
            }
        };
    }

    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contextBRD, Intent intent) {
            SharedPreferences.Editor sharedEditor = Unito.getInstance().getSharedPreferences().edit();

            if (intent != null && intent.getAction().equalsIgnoreCase("CLOUD_COONECTIONcom.app.unito") && intent.getExtras() != null) {
                if (intent.getExtras().getBoolean(getString(R.string.key_cloud), false)) {
                    Fragment fragment = getCurrentFragmentFromStack();
                    if (fragment instanceof ConnectionSetupFragment && fragment.isVisible()) {
                        ConnectionSetupFragment connectionSetupFragment = ((ConnectionSetupFragment) fragment);
                        connectionSetupFragment.getHubMacAddress();//Get HUB Mac address
                        connectionSetupFragment.checkRunnableForCommunicationStatus();//CALL POLLING COMMUNICATION STATUS RUNNABLE
                    }
                    sharedEditor.putBoolean("AUTOCONNECTENABLE", true).apply();

                    Toast.makeText(HomeActivity.this, getString(R.string.lbl_connect), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.lbl_disconnect), Toast.LENGTH_SHORT).show();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("COMMUNICATIONcom.app.unito")) {
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                    try {
                        // Frame layout as read here: bytes 3 and 4 hold the message ID, byte 6 the
                        // payload length, and the payload starts at byte 7. A length of 1 or less
                        // is ignored.
                        if (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2 && byteArray[6] > 1) {
                            int[] WSStatusBytes = Utils.copyOfRange(byteArray, 7, 7 + (int) byteArray[6]);
                            String statusJson = ApsHubStatusService.HubStatusProtocolToJsonString(WSStatusBytes);
                            if (!TextUtils.isEmpty(statusJson)) {
                                // Store Communication response
                                sharedEditor.putString("COMMUNICATION_RESPONSE", statusJson).apply();

                                // Byte 9 is the third payload byte. Its bits 1 and 2 both set mean
                                // DIR mode, and then the hub IP address is requested. The bits are
                                // not checked when the source is APP_EXTERNAL; that case shows the
                                // failure dialog instead.
                                Boolean[] Attributes = Utils.convertbytetoBits(byteArray[9]);
                                if (Attributes != null && Attributes.length > 0 && Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_EXTERNAL) {
                                    if (Attributes[1] && Attributes[2]) {
                                        //DIR mode
                                        getHubIPAddress();
                                    }
                                } else {
                                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                                }
                            } else {
                                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                            }
                        }
                    } catch (IndexOutOfBoundsException | NullPointerException exception) {
                        exception.printStackTrace();
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("HUBIPADDRESScom.app.unito")) {
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                // This handler does not check for null or length. The array must hold at least 11
                // bytes, since bytes 7 to 10 are copied as the 4-byte IP address.
                if (byteArray[3] == BLEConstant.MSGID_HUB_IP_ADDRESS_1 && byteArray[4] == BLEConstant.MSGID_HUB_IP_ADDRESS_2) {
                    byte[] IPBytes = new byte[4];
                    System.arraycopy(byteArray, 7, IPBytes, 0, 4);
                    sharedEditor.putString("CONNECTED_HUB_IP_ADDRESS", Utils.bytesToHexForIPAddress(IPBytes)).apply();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("DIR_NOTIFICATIONcom.app.unito")) {
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                // The length check only ensures index 3 exists, while bytes 4 and 6 are also read.
                // An out-of-range index on the payload is caught by the catch below.
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET) && (byteArray.length > (3)) && byteArray[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && byteArray[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2 && byteArray[6] > 1) {
                    try {
                        int[] WSStatusBytes = Utils.copyOfRange(byteArray, 7, 7 + (int) byteArray[6]);
                        // The message code is the hex of payload byte 1 followed by payload byte
                        // 0. Code "0FE" is skipped without a notification.
                        String messageCodeRaw = Utils.decimalToHexString(WSStatusBytes[1]) + Utils.decimalToHexString(WSStatusBytes[0]);
                        if (messageCodeRaw.equalsIgnoreCase("0FE")) {
                            return;
                        }
                        int messageDataRaw;
                        String decimalToHexString = Utils.decimalToHexString(WSStatusBytes[2]);
                        // Hex of the data byte is read back as a decimal number when it has only
                        // digits, for example 0x25 becomes 25. Otherwise only its first hex
                        // digit's value is used, so 0x3A gives 3.
                        if (TextUtils.isDigitsOnly(decimalToHexString)) {
                            messageDataRaw = Integer.parseInt(decimalToHexString);
                        } else {
                            messageDataRaw = Character.getNumericValue(decimalToHexString.charAt(0));
                        }
                        // Day, month, hour and minute are read the same way, as BCD, so 0x12 gives
                        // 12. A byte with hex letters throws NumberFormatException and drops the
                        // whole notification.
                        int messageTimeDay = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[4]));
                        int monthName = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[5]));
                        int hour = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[6]));
                        int minutes = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[7]));

                        int moreNotification = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[8]));
                        // send notification using dirPushNotificationJSONTable
                        String messageTime = "Message Dated-" + Utils.getMonth(monthName) + " " + messageTimeDay + ", " + hour + ":" + minutes;

                        String body = "";
                        for (DirPushNotificationModel.DirPushNotificationModelItem items : Unito.getInstance().dirPushNotificationJSONTable) {
                            String messageCode = items.getMessageCode();
                            // Every table entry whose code matches and whose range holds the data
                            // value sends its own notification, so overlapping entries produce
                            // several.
                            if (messageCode.equals(messageCodeRaw) && items.getMessageDataFrom() <= messageDataRaw && messageDataRaw <= items.getMessageDataTo()) {
                                if (items.getMidBody().equalsIgnoreCase("{data}")) {
                                    try {
                                        // For "{data}" entries the resource name ends in base +
                                        // count × data. Base 100, count 2 and data 3 give the
                                        // suffix "106".
                                        String lang = String.valueOf(items.getBaseValue() + (items.getCountValue() * messageDataRaw));
                                        body = Utils.getStringFromResourcesByName(HomeActivity.this, items.getNotificationBodyKey().toLowerCase() + lang, false, "");
                                    } catch (Exception e) {
                                        body = items.getPreBody();
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        body = Utils.getStringFromResourcesByName(HomeActivity.this, items.getNotificationBodyKey().toLowerCase(), false, "");
                                    } catch (Exception e) {
                                        body = items.getPreBody();
                                        e.printStackTrace();
                                    }
                                }

                                //if notification is enabled from profile setting then only notification is sent
                                if (Unito.getInstance().getSharedPreferences().getBoolean("PUSH_NOTIFICATION_ENABLE", false)) {
                                    String msgBodyWithTime = messageTime + "\r\n" + body;
                                    NotificationUtils.INSTANCE.sendAlertNotification(HomeActivity.this, items.getNotificationTitle(), msgBodyWithTime, items.getNotificationAction());
                                }
                            }
                        }

                        // If more message.
                        if (moreNotification != 1 && dirPushNotificationCount < 15) {
                            getDirNotification();
                        }
                        dirPushNotificationCount += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("VERSIONcom.app.unito")) {
                if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_VERSION)) {
                    Unito.getInstance().setPagename("");
                }
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    Log.e("SMAPS connected", "Broadcast.VERSION ::: setDirModeDeviceConnected = true");
                    Unito.getInstance().setDirModeDeviceConnected(true);
                }

                // While VersionFragment is still in its first load and a version string is
                // non-empty, the reply is ignored. Both fields start as "0", so the check is
                // always true until a field is cleared.
                if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment && ((!TextUtils.isEmpty(versionFWWaterSystem)) || (!TextUtils.isEmpty(versionFWHUB))) && ((VersionFragment) getCurrentFragmentFromStack()).isFirstTime()) {
                    return;
                }

                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray != null) {
                    // Only an 11-byte payload is parsed. It holds ASCII characters: year (2),
                    // month (2), day (2), revision (1) and hardware version (4). For example
                    // "2405031" plus "H001" gives FW "202405031".
                    if (byteArray[6] == 11) {
                        String version = "20" + (char) byteArray[7] + (char) byteArray[8];
                        String month = String.valueOf((char) byteArray[9]) + (char) byteArray[10];
                        String day = String.valueOf((char) byteArray[11]) + (char) byteArray[12];
                        String revision = String.valueOf((char) byteArray[13]);
                        String hardwareVersion = String.valueOf((char) byteArray[14]) + (char) byteArray[15] + (char) byteArray[16] + (char) byteArray[17];

                        if (byteArray[3] == BLEConstant.MSGID_WATER_SYSTEM_VERSION_1 && byteArray[4] == BLEConstant.MSGID_WATER_SYSTEM_VERSION_2) {
                            versionFWWaterSystem = String.format("%s%s%s%s", version, month, day, revision);
                            sharedEditor.putString("VERSION_WS_FW", versionFWWaterSystem);
                            sharedEditor.putString("VERSION_WS_HW", hardwareVersion);
                            sharedEditor.apply();
                            Log.e("Version Receiver", "MSGID_WATER_SYSTEM_VERSION HW Version ::: " + hardwareVersion);
                            Log.e("Version Receiver", "MSGID_WATER_SYSTEM_VERSION FW Version :::" + versionFWWaterSystem);
                        } else if (byteArray[3] == BLEConstant.MSGID_HUB_VERSION_1 && byteArray[4] == BLEConstant.MSGID_HUB_VERSION_2) {
                            // In APP_DIRECT mode the hub version reply carries the water system's
                            // version, so it is stored under the WS keys.
                            if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                                versionFWHUB = String.format("%s%s%s%s", version, month, day, revision);
                                sharedEditor.putString("VERSION_HUB_FW", versionFWHUB);
                                sharedEditor.putString("VERSION_HUB_HW", hardwareVersion);
                                sharedEditor.apply();
                            } else {
                                // The year is always "20" plus two characters, so it has length 4
                                // and the second branch never runs.
                                if (version.length() == 4) {
                                    versionFWWaterSystem = String.format("%s%s%s%s", version, month, day, revision);
                                } else {
                                    versionFWWaterSystem = String.format("%s%s%s%s%s", "20", version, month, day, revision);
                                }
                                Log.e("Version Receiver", "MSGID_HUB_VERSION HW Version ::: " + hardwareVersion);
                                Log.e("Version Receiver", "MSGID_HUB_VERSION Hub FW Version :::" + versionFWWaterSystem);
                                sharedEditor.putString("VERSION_WS_FW", versionFWWaterSystem);
                                sharedEditor.putString("VERSION_WS_HW", hardwareVersion);
                                sharedEditor.apply();
                            }
                        }
                    }
                } else {
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                //Once download is completed if last clicked system type is not water system then no need to proceed further
                if (!lastClickedSystemType.equals(Const.UNITO_WATER_SYSTEM)) {
                    return;
                }

                // In APP_DIRECT mode the downloaded binary is uploaded only when it exists and its
                // length and MD5 match the values expected for the download. Any mismatch clears
                // the stored path, deletes the file and closes the progress dialog.
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    //Stop the download timeout handler
                    handlerForDownloadFile.removeCallbacks(runnableForDownloadFile);

                    File file = new File(downloadedBinFilePath);
                    String fileHash = Utils.calculateMD5(file);
                    if (file.exists() && file.length() == downloadedBinFileLength && fileHash != null && fileHash.equalsIgnoreCase(downloadedBinFileHash)) {
                        if (!TextUtils.isEmpty(downloadedBinFilePath)) {
                            callAsynckTaskForUploadFilesOnHub();
                            return;
                        } else {
                            Unito.getInstance().getSharedPreferences().edit().putString("DIR_MODE_OTA_FILE_PATH", "").apply();
                            if (isTestMSGEnabled) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_file_not_found), HomeActivity.this);
                            } else {
                                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                            }
                            return;
                        }
                    } else {
                        Unito.getInstance().getSharedPreferences().edit().putString("DIR_MODE_OTA_FILE_PATH", "").apply();
                        if (isTestMSGEnabled) {
                            if (!file.exists()) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_file_not_found), HomeActivity.this);
                            } else if (file.length() != downloadedBinFileLength) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_file_length_mismatch), HomeActivity.this);
                            } else if (fileHash != null && !fileHash.equalsIgnoreCase(downloadedBinFileHash)) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_file_hash_mismatch), HomeActivity.this);
                            }
                        } else {
                            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                        }
                    }

                    //Delete the invalid downloaded file
                    if (file.exists()) {
                        file.delete();
                        Log.e(TAG, "file deleted ::: " + file.getAbsolutePath());
                    }

                    dismissProvisioningProgressDialog();
                    sendDownloadFinishDataToNeededFragment();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("DIR_MODE_FLASH_PROCESScom.app.unito")) {
                //Ignore repeated broadcasts within 100 ms
                if (BLEConstant.connectionVerType != 40) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 100) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET) &&
                        byteArray[3] == BLEConstant.MSGID_DIR_MODE_FLASH_PROCESS_1 && byteArray[4] == BLEConstant.MSGID_DIR_MODE_FLASH_PROCESS_2) {
                    // A byte 2 value of 11 is ignored. Only an ACK in byte 7 starts flashing, and
                    // it does so only once. Anything else fails the update.
                    if (byteArray[2] == 11) {
                        return;
                    } else if (byteArray[7] == BLEConstant.ACK) {
                        //Start flashing only once, on the first acknowledgement
                        if (!isStartedFlashingWithCommands) {
                            otaLogAdapter.addLog(Utils.getOtaLogTime() + " Receive: " + String.format("%02X", byteArray[byteArray.length - 1]));
                            getHUbModeFlashProcess();
                            startFlashingWithCommands();
                        }
                        handlerDirModeFlashProcess.removeCallbacks(dirModeFlashProcessRunnable);
                    } else {
                        handlerDirModeFlashProcess.removeCallbacks(dirModeFlashProcessRunnable);
                        resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled ? getString(R.string.alert_nack_smaps_on_ota) : getString(R.string.ota_update_failed), false);
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("DIR_MODE_OTA_PROCESScom.app.unito")) {
                //Ignore repeated broadcasts within 100 ms
                if (BLEConstant.connectionVerType != 40) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 100) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {
                    //Stop handler which is used for timeout of OTA data send process
                    handlerDirModeOTATimeOut.removeCallbacks(dirModeOTATimeOutRunnable);

                    // Byte 1 of the reply selects the OTA step: checksum, erase, write or restart.
                    // Any other value falls through with no reply sent, so only the timeout or a
                    // retry runnable can move the flash forward.
                    if (byteArray[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1) {
                        if (otaLogAdapter != null)
                            otaLogAdapter.addLog(Utils.getOtaLogTime() + " Receive: " + Utils.bytesToHex(byteArray));
                        noOfOTACommandTry = 0;
                        isDirModeRetryFlashProcessStarted = true;
                        handlerDirModeRetryFlashProcess.removeCallbacks(dirModeFlashRetryProcessRunnable);
                        String responseHex = Utils.convertByteValueIntoHexString(byteArray);
                        // The last 4 hex characters of the reply are compared with totalChecksum
                        // after swap2Characters reorders its hex string. A mismatch fails the
                        // update only when lastCommandForOTACount equals the size of
                        // allBLECommandsForFlashing minus 2, the final checksum step. Earlier
                        // mismatches go to the per-block handling below.
                        if (!responseHex.substring(responseHex.length() - 4).equalsIgnoreCase(Utils.swap2Characters(Utils.getLongDecimalToHexString(totalChecksum))) && lastCommandForOTACount == allBLECommandsForFlashing.size() - 2) { //Reset variables and update screen
                            resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled ? getString(R.string.alert_checksum_not_match) : getString(R.string.ota_update_failed), false);
                        } else {
                            // check data block checksum
                            if (dataBlockIssueFound && isSendCheckSumRequest) {
                                isSendCheckSumRequest = false;
                                boolean isMomentumFound = false;
                                // The block checksum is read from character 20 of the reply hex
                                // onward and compared against nextCheckSumDataBlockForIssue. A
                                // match adds dataBlockIssueFoundCounterMAX to
                                // dataBlockIssueFoundTotalCommand, so recovery moves ahead one
                                // group of that many commands, 20 by default.
                                if (nextCheckSumDataBlockForIssue.equalsIgnoreCase(Utils.swap2Characters(responseHex.substring(20)))) {
                                    dataBlockIssueFoundTotalCommand = dataBlockIssueFoundTotalCommand + dataBlockIssueFoundCounterMAX;
                                    if (dataBlockIssueFoundWithInDataBlock) {
                                        dataBlockIssueFoundWithInDataBlock = false;
                                        isEraseCommandNeedToSend = false;
                                        // This finds the first block whose start index lies beyond
                                        // the recovered command count. With
                                        // dataBlockIssueFoundTotalCommand at 40, blocks starting
                                        // at 20 and 40 are skipped and the block starting at 60 is
                                        // picked.
                                        for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                                            Pair<Integer, String> dataBlockPair = dataBlocksIndexPairList.get(i);
                                            if (dataBlockIssueFoundTotalCommand < dataBlockPair.first) {
                                                dataBlockIssueFoundAt = i;
                                                isMomentumFound = true;
                                                calculate20RecordsInDataBlock();
                                                break;
                                            }
                                        }
                                    }
                                    if (isLastCheckSumForDataBlock) {
                                        dataBlockIssueFound = false;
                                        isEraseCommandNeedToSend = false;
                                    }
                                    isLastCheckSumForDataBlock = false;
                                } else {
                                    // On a mismatch during recovery, an erase is queued and the
                                    // block is marked as failing again.
                                    // startSendingBLECommandsForOTA then resends from the current
                                    // position.
                                    isNowSendDataCheckSumOfDataBlock = false;
                                    dataBlockIssueFoundWithInDataBlock = true;
                                    isEraseCommandNeedToSend = true;
                                }
                                // When calculate20RecordsInDataBlock has already been called for
                                // the next block, sending is not restarted here.
                                if (!isMomentumFound) {
                                    startSendingBLECommandsForOTA();
                                }
                            } else {
                                isSendCheckSumRequest = false;
                                // A count of 0 means this is the reply to the first command. It
                                // only advances to the next command.
                                if (lastCommandForOTACount == 0) {
                                    lastCommandForOTACount++;
                                    startSendingBLECommandsForOTA();
                                } else if (lastCommandForOTACount >= allBLECommandsForFlashing.size() - 2) {
                                    lastCommandForOTACount++;
                                    startSendingBLECommandsForOTA();
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    successInDirModeOTA();
                                                }
                                            },
                                            2000);
                                } else {
                                    // The reply checksum matches the expected checksum of the
                                    // current data block. When the block just finished is the one
                                    // being tracked, the expected checksum moves on to the
                                    // following block.
                                    if (nextCheckSumDataBlock != null && nextCheckSumDataBlock.equalsIgnoreCase(Utils.swap2Characters(responseHex.substring(20)))) {
                                        if (nextCheckSumDataBlockCount != -1 && nextCheckSumDataBlockCount == lastCommandForOTACount - 1) {
                                            for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                                                if (dataBlocksIndexPairList.get(i).first == lastCommandForOTACount - 1) {
                                                    try {
                                                        // When there is no following block, the get throws
                                                        // IndexOutOfBoundsException and the outer catch sets
                                                        // the count to -1. The null check here only handles
                                                        // stored null entries.
                                                        if (dataBlocksIndexPairList.get((i + 1)) != null) {
                                                            try {
                                                                nextCheckSumDataBlockCount = dataBlocksIndexPairList.get((i + 1)).first;
                                                                nextCheckSumDataBlock = calculateChecksumOfAllData(dataBlocksIndexPairList.get((i + 1)).second);
                                                                break;
                                                            } catch (Exception e) {
                                                                nextCheckSumDataBlockCount = -1;
                                                                nextCheckSumDataBlock = null;
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            nextCheckSumDataBlockCount = -1;
                                                            nextCheckSumDataBlock = null;
                                                        }
                                                    } catch (Exception e) {
                                                        nextCheckSumDataBlockCount = -1;
                                                        nextCheckSumDataBlock = null;
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        // A count of -1 means no data block is left to verify, so
                                        // success is scheduled 2 seconds later while the remaining
                                        // commands are still sent.
                                        if (nextCheckSumDataBlockCount == -1) {
                                            lastCommandForOTACount++;
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            successInDirModeOTA();
                                                        }
                                                    },
                                                    2000);
                                        }
                                        startSendingBLECommandsForOTA();

                                    } else {
                                        // A block checksum mismatch switches into recovery mode.
                                        // It picks the first block starting after the current
                                        // command and sets up a re-flash of its records. No
                                        // command is sent from this branch.
                                        dataBlockIssueFound = true;
                                        for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                                            Pair<Integer, String> dataBlockPair = dataBlocksIndexPairList.get(i);
                                            if (lastCommandForOTACount < dataBlockPair.first) {
                                                dataBlockIssueFoundAt = i;
                                                calculate20RecordsInDataBlock();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (byteArray[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_ERASE_1) {
                        try {
                            otaLogAdapter.addLog(Utils.getOtaLogTime() + " Receive: " + Utils.bytesToHex(byteArray));

                            String responseHex = Utils.convertByteValueIntoHexString(byteArray);
                            String str1 = responseHex.substring(8, 12);
                            String str2 = responseHex.substring(responseHex.length() - 2);
                            // The erase succeeds only when characters 8 to 11 of the reply hex are
                            // "0000" and the reply ends with "01". The counter is then reset to 0
                            // straight after being incremented, so it ends at 0.
                            if (str1.equals("0000") && str2.equals("01")) {
                                noOfEraseOTACommand += 1;
                                noOfEraseOTACommand = 0;
                                noOfOTACommandTry = 0;
                                // During recovery the pending erase is cleared without moving
                                // forward, so the same block is written again. Otherwise the
                                // position moves past the erase command.
                                if (isEraseCommandNeedToSend && dataBlockIssueFoundWithInDataBlock && dataBlockIssueFound) {
                                    isEraseCommandNeedToSend = false;
                                } else {
                                    lastCommandForOTACount++;
                                }
                                startSendingBLECommandsForOTA();
                            } else {
                                retryAttemptOfOTACommand(isTestMSGEnabled ? getString(R.string.alert_erase_command_issue) : getString(R.string.ota_update_failed));
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();

                            retryAttemptOfOTACommand(isTestMSGEnabled ? getString(R.string.alert_erase_command_issue) : getString(R.string.ota_update_failed));
                        }
                    } else if (byteArray[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_WRITE_2 || byteArray[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_WRITE_1) {
                        try {
                            String responseHex = Utils.convertByteValueIntoHexString(byteArray);
                            String str2 = responseHex.substring(20);
                            // A write counts as acknowledged only when the reply hex from
                            // character 20 to the end is exactly "01". Any longer or different
                            // tail is retried.
                            if (str2.equals("01")) {
                                noOfOTACommandTry = 0;
                                lastCommandForOTACount++;
                                startSendingBLECommandsForOTA();
                            } else {
                                retryAttemptOfOTACommand(isTestMSGEnabled ? getString(R.string.alert_write_command_issue) : getString(R.string.ota_update_failed));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            retryAttemptOfOTACommand(isTestMSGEnabled ? getString(R.string.alert_write_command_issue) : getString(R.string.ota_update_failed));
                        }
                    } else if (byteArray[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_WS_RESTART_1) { //No need to handle
                    }
                }
            } else {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR")) {
                    showTimeDifferentDialogWithDelay();
                } else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("BLE_CONNECTcom.app.unito")) {

                    // When the stored destination is missing, the default is APP_DIRECT, so the
                    // clock sync is sent.
                    if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_DIRECT) {
                        sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
                    }
                } else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("ACTION_HUB_CONNECTED_WITH_WS_STATUS")) {

                    if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_HUB) {

                        byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));

                        Log.i(HomeActivity.class.getSimpleName(), byteArray + "  "
                                + ((byteArray != null && byteArray.length >= 7) && (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2 && byteArray[6] > 1)));
                        if ((byteArray != null && byteArray.length >= 7) && (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2 && byteArray[6] > 1)) {
                            Log.i(HomeActivity.class.getSimpleName(), "Received Step 1");
                            int[] WSStatusBytes = Utils.copyOfRange(byteArray, 7, 7 + (int) byteArray[6]);
                            String statusJson = ApsHubStatusService.HubStatusProtocolToJsonString(WSStatusBytes);
                            if (!TextUtils.isEmpty(statusJson)) {
                                Log.i(HomeActivity.class.getSimpleName(), "Received Step 2 String");
                                try {
                                    JSONObject jsonObject = new JSONObject(statusJson);
                                    Log.i("jsonObject", "" + jsonObject.toString());
                                    // The clock sync is requested only when the hub reports its
                                    // water system as "Connected". Clearing DailyClockSet first
                                    // lets the daily clock check run again.
                                    if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                        Unito.getInstance().setDailyClockSet("");
                                        Log.i("Action Send", "ACTION_HOME_GET_WS_CLOCK");
                                        sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Allows up to 3 resends of the current command, each counted in noOfOTACommandTry. The
        // fourth failure resets OTA state and shows the message. Successful replies set the
        // counter back to 0.
        private void retryAttemptOfOTACommand(String message) {
            if (noOfOTACommandTry < 3) {
                noOfOTACommandTry += 1;
                startSendingBLECommandsForOTA();
            } else {
                resetAllVariableAndUpdateVersionScreen(message, true);
            }
        }
    };
    private AlertDialog alertDialogTimeDelay = null;
    private final Handler timeDelayHandler = new Handler();
    private final Runnable timeDelayRunner = new Runnable() {
        @Override
        public void run() {
            try {
                // While SettingFragment is reading the time itself, the late-clock dialog is
                // skipped once and its flag is cleared. Otherwise any open dialog is replaced so
                // only one is shown.
                if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof SettingFragment && ((SettingFragment) getCurrentFragmentFromStack()).getIsGetTimeReading()) {
                    ((SettingFragment) getCurrentFragmentFromStack()).setFalseIsGetTimeReading();
                } else {
                    if (alertDialogTimeDelay != null && alertDialogTimeDelay.isShowing()) {
                        alertDialogTimeDelay.cancel();
                    }

                    alertDialogTimeDelay = Utils.displayDialogNormalMessage(getString(R.string.app_name),
                            getString(R.string.alert_clock_time_late),
                            HomeActivity.this,
                            getString(R.string.lbl_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //send the updated time to the device
                                    sendBroadcastForWsTimeSync("ACTION_HOME_UPDATE_WS_CLOCK");
                                    alertDialogTimeDelay = null;
                                }
                            },
                            getString(R.string.lbl_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    alertDialogTimeDelay = null;
                                }
                            });
                    timeDelayHandler.removeCallbacks(timeDelayRunner);
                }
            } catch (Exception ignored) {
            }
        }
    };

    public AlertDialog alertDialogForOTAError = null;

    final Runnable userIdleRunnable = new Runnable() {
        @Override
        public void run() {

            long lastScreenTouchTime = System.currentTimeMillis() - Unito.getInstance().getSharedPreferences().getLong("USERLASTTOUCH", 0);
            // Technical mode is turned off after 30 minutes (1,800,000 ms) without a touch. The
            // runnable repeats every second only while the mode stays on.
            if (lastScreenTouchTime >= 1800000L && Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
                Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply(); // reset the flag to 'false'
                stopTimer();// stop timer
                Fragment fragment = getCurrentFragmentFromStack();
                if (fragment != null && fragment instanceof SettingFragment && fragment.isVisible())
                    ((SettingFragment) fragment).hideTechnicalModeModule(false);
            }

            // Repeat highlighting timer task
            if (Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false))
                handler.postDelayed(this, 1000);
        }
    };

    Runnable dirNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            startDirNotification();
        }

    };

    Runnable newFWVersionRunnable = new Runnable() {
        @Override
        public void run() {
            lastClickedSystemType = Const.UNITO_WATER_SYSTEM;
            getFwUpdateMetadata(true, false);
            //Set runnable which will repeat after every 8 hr- 28,800,000
            handlerNewFWVersion.postDelayed(newFWVersionRunnable, 28800000);
        }
    };

    Runnable newFWVersionRunnableForHUB = new Runnable() {
        @Override
        public void run() {
            //verify call after every 1 hr and check for HUB FW updates
            performVerification(false);

            //Set runnable which will repeat after every 1hr- 3,600,000
            handlerNewFWVersionForHUB.postDelayed(newFWVersionRunnableForHUB, 3600000);
        }
    };

    private final ArrayList<String> otaLogArrayList = new ArrayList<>();

    long downloadManagerId = -1;
    final Handler handlerForDownloadFile = new Handler();
    // Cancels a download that takes too long and reports the failure
    final Runnable runnableForDownloadFile = new Runnable() {
        @Override
        public void run() {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                // downloadManagerId is -1 until a download is queued.
                downloadManager.remove(downloadManagerId);
            }
            Unito.getInstance().getSharedPreferences().edit().putString("DIR_MODE_OTA_FILE_PATH", "").apply();
            resetAllVariableAndUpdateVersionScreen(getString(R.string.alert_message_slow_file), false);
        }
    };

    private final AsyncTaskPutFile asyncTaskPutFile = new AsyncTaskPutFile(this);

    // Retries the flash process request up to 3 times, then starts flashing
    Runnable dirModeFlashProcessRunnable = new Runnable() {
        @Override
        public void run() {
            // The flash process request is resent every 500 ms, 3 times in all. After that,
            // flashing starts anyway unless it is already running.
            if (dirModeFlashProcessCount < 3) {
                dirModeFlashProcessCount++;
                getDirModeFlashProcess();
                handlerDirModeFlashProcess.postDelayed(dirModeFlashProcessRunnable, 500);
            } else {
                handlerDirModeFlashProcess.removeCallbacks(dirModeFlashProcessRunnable);
                if (!isStartedFlashingWithCommands) {
                    startFlashingWithCommands();
                }
            }
        }
    };

    private boolean isStartedFlashingWithCommands = false;
    private int lastCommandForOTACount = 0;
    private int noOfOTARetryCommandCount = 0;
    private boolean isDirModeRetryFlashProcessStarted = false;

    // Resends the current OTA command up to 3 times, then fails the update
    Runnable dirModeFlashRetryProcessRunnable = new Runnable() {
        @Override
        public void run() {
            // The current command is resent every second up to 3 times. After that the update
            // fails and the count goes back to 0.
            if (noOfOTARetryCommandCount < 3) {
                noOfOTARetryCommandCount++;
                startSendingBLECommandsForOTA();
                handlerDirModeRetryFlashProcess.postDelayed(dirModeFlashRetryProcessRunnable, 1000);
            } else {
                noOfOTARetryCommandCount = 0;
                handlerDirModeRetryFlashProcess.removeCallbacks(dirModeFlashRetryProcessRunnable);
                resetAllVariableAndUpdateVersionScreen(getString(R.string.ota_update_failed), true);
            }
        }
    };

    private int nextCheckSumDataBlockCount = -1;
    private String nextCheckSumDataBlock = "";
    private String nextCheckSumDataBlockForIssue = "";
    private boolean dataBlockIssueFound = false;
    private boolean isLastCheckSumForDataBlock = false;
    private boolean dataBlockIssueFoundWithInDataBlock = false;
    private boolean isEraseCommandNeedToSend = false;
    private boolean isNowSendDataCheckSumOfDataBlock = false;
    /**
     * The recovery counter starts at one group of 20. dataBlockIssueFoundCounterMAX sets the group
     * size used in recovery.
     */
    private int dataBlockIssueFoundTotalCommand = 20;
    private int dataBlockIssueFoundAt = 0;
    private int dataBlockIssueFoundCounterMAX = 20;
    private boolean isSendCheckSumRequest = false;

    Runnable dirModeOTATimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            resetAllVariableAndUpdateVersionScreen(getString(R.string.ota_update_failed), true);
        }
    };

    int noOfRetryForFileCheckSum = 1;
    int maxOfRetryForFileCheckSum = 3;
    final ArrayList<String> allBLECommandsForFlashing = new ArrayList<>();
    final ArrayList<Pair<Integer, String>> dataBlocksIndexPairList = new ArrayList<>();
    String allDataOfCommands = "";
}
