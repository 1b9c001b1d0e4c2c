/*
 * Runs the home screen: DashboardFragment and the other screens are swapped inside R.id.container,
 * and toolbar clicks go to whichever fragment is on top. One BroadcastReceiver dispatches device
 * replies by action string and updates shared preferences, cached version strings and OTA state
 * fields. A firmware update is a chain: getFwUpdateMetadata, an optional base URL fetch,
 * executeOtaMataData, parseFwUpdateMetadataResponse and a DownloadManager download, then
 * verification and parsing in AsyncTaskPutFile. Flashing sends one command per call to
 * startSendingBLECommandsForOTA and moves its pointer on as replies arrive in the OTA branch.
 * Handlers time version checks, notification polling, retries and timeouts, all on the main
 * thread.
 */
package com.app.unito.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.alarm.AlarmUtil;
import com.app.unito.alarm.broadcast.ClockTimeDiffTwoDaysBroadcast;
import com.app.unito.apiservice.RetrofitClient;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.GetBaseURLModel;
import com.app.unito.apiservice.model.GetFirmwareModel;
import com.app.unito.apiservice.model.GetFwUpdateMetadataModel;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.NewGetBaseURLModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.CustomAsyncTask;
import com.app.unito.common.NotificationUtils;
import com.app.unito.common.PREF;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.model.DirPushNotificationModel;
import com.app.unito.service.BluetoothLEService;
import com.app.unito.utils.Utils;
import com.app.unito.utils.UtilsKt;
import com.app.unito.view.adapter.OtaLogAdapter;
import com.app.unito.view.base.BaseActivity;
import com.app.unito.view.base.BaseFragment;
import com.app.unito.view.fragment.CommunicationFragment;
import com.app.unito.view.fragment.ConnectionSetupFragment;
import com.app.unito.view.fragment.DashboardFragment;
import com.app.unito.view.fragment.DeviceConnectionFragment;
import com.app.unito.view.fragment.FlavorParametersFragment;
import com.app.unito.view.fragment.IntervalFragment;
import com.app.unito.view.fragment.SetSodaSettingsFragment;
import com.app.unito.view.fragment.SetUpHubFragment;
import com.app.unito.view.fragment.SettingFragment;
import com.app.unito.view.fragment.SterializationDaysFragment;
import com.app.unito.view.fragment.SterilizationAddTimeFragment;
import com.app.unito.view.fragment.TimerDaysFragment;
import com.app.unito.view.fragment.TimerFragment;
import com.app.unito.view.fragment.VersionFragment;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import kotlin.coroutines.Continuation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen that hosts the dashboard fragment, listens for BLE, cloud, download and clock
 * broadcasts, and schedules periodic firmware version checks. Receivers registered in
 * initializeComponents are released in onDestroy.
 *
 * Host for the home fragments. It routes toolbar clicks to the fragment on top, decides whether
 * provisioning is allowed from the connection mode, and holds the state of a firmware update sent
 * in blocks with checksum retries.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Callback handed to checkProvisioning. It receives false when storage permission is missing,
     * the saved record for the hub MAC is empty, there is no network, or the stored hub token is
     * empty or belongs to another MAC. Otherwise it receives the outcome of the verification
     * request. A saved record that fails to parse as JSON ends checkProvisioning with no callback
     * at all.
     */
    public interface ProvisioningStatus {
        void provisioning(boolean isProvisionOK);
    }

    public boolean isESPOTA;
    public boolean fromResetProvision = false;
    private LinearLayout llBack;
    private TextView tvToolbarHeader, tvDone, tvLeftAction;
    private ImageView imgLogoLeft, imgLogoRight;
    /**
     * Sent with the direct mode metadata request. While true the request carries DeleteAppReg 0
     * and AllowTestVersion 1; while false neither field is set. resetAllVariablesAfterOTA puts it
     * back to true.
     */
    public boolean isTestEnabled = true;
    /**
     * Filled from the BluetoothManager in initView. isBluetoothEnable treats a null adapter as
     * Bluetooth off, and the OTA send paths check that before they write.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private RecyclerView otaLogRecyclerView;
    private TextView tvAction;
    private ProvisioningStatus provisioningStatus;
    /**
     * Only the latest network subscription is kept, because each request's onSubscribe overwrites
     * this field. getFwUpdateMetadata, disposeFwUpdateApi and onDestroy can therefore cancel only
     * the most recent call, not one started earlier.
     */
    private Disposable disposable;

    /**
     * Handlers built with the no-argument constructor bind to the looper of the thread that
     * creates the activity, the main thread, so every runnable posted through them touches fields
     * on that same thread. One handler per timer lets removeCallbacks cancel one schedule without
     * disturbing the others.
     */
    private final Handler handler = new Handler();
    private final Handler handlerDirNotification = new Handler();
    private final Handler handlerNewFWVersion = new Handler();
    private final Handler handlerNewFWVersionForHUB = new Handler();

    /**
     * Timers of the flash sequence. The first re-sends the flash process request. The second fails
     * the update when a write gets no reply in time. The third re-sends the first OTA command
     * until a checksum reply arrives.
     */
    private final Handler handlerDirModeFlashProcess = new Handler();
    private final Handler handlerDirModeOTATimeOut = new Handler();
    private final Handler handlerDirModeRetryFlashProcess = new Handler();

    /**
     * Number of flash process requests already sent in one attempt. startDirModeFlashProcess sets
     * it to 1, and dirModeFlashProcessRunnable sends more while it is below 3.
     */
    private int dirModeFlashProcessCount = 0;
    /**
     * Chooses between the detailed alert texts (file, length, hash, checksum, NACK) and the single
     * generic update failure text in the OTA error paths.
     */
    public boolean isTestMSGEnabled = true;
    /**
     * Replies handled in the current notification polling round. startDirNotification resets it to
     * 1 and every handled reply adds one. A follow-up request is sent only while the count is
     * below 15.
     */
    private int dirPushNotificationCount = 1;
    /**
     * Timestamp for the 100 ms debounce. The flash process branch and the OTA process branch share
     * it, so a reply on either action also suppresses the other inside the window.
     */
    private long mLastClickTime = 0;
    /**
     * Timestamp for the one second debounce in onClick, shared by all four toolbar views.
     */
    private long lastClickedTime = 0L;

    /**
     * Cached firmware version strings of digits, built by the VERSION branch as 20 followed by
     * seven characters of the reply. They start as 0, are reloaded from preferences in initView
     * and reset to 0 by getNewVersions. They are parsed as int when compared with server versions.
     */
    private String versionFWHUB = "0";
    private String versionFWWaterSystem = "0";

    private String message = "";
    private KProgressHUD progressDialog = null;
    /**
     * Selects which subsystem a firmware check concerns. executeOtaMataData sends it as SubSystem
     * and picks the matching cached version, and the download-complete branch does nothing unless
     * it equals the water system value.
     */
    private String lastClickedSystemType = "";

    private boolean isNewFWAvailableForWaterSystem = false;
    private boolean isNewFWAvailableForHub = false;
    /**
     * One-shot gate for sendDownloadFinishDataToNeededFragment. Fragments are told that a check
     * finished only while this is true, and that call sets it back to false, so each assignment of
     * true yields at most one notification.
     */
    private boolean versionCheckingOnly = true;

    /**
     * Whether the current firmware check was started by the user. It controls the progress and
     * error dialogs of the network calls. In parseFwUpdateMetadataResponse, a check not started by
     * the user and without auto update stops after saving metadata instead of downloading.
     */
    private boolean isUserClickedOnRefreshButton = false;
    /**
     * Expected values for the firmware download. The path is set when the download is enqueued or
     * read back from preferences; the length and MD5 hash come from the metadata fields wsFwSize
     * and wsFwHash. The download-complete branch compares the file on disk against all three.
     */
    String downloadedBinFilePath = "";
    long downloadedBinFileLength = 0;
    String downloadedBinFileHash = "";

    /**
     * Adapter for the log list in the OTA progress dialog. It is created together with that dialog
     * and cleared when the dialog is dismissed.
     */
    private OtaLogAdapter otaLogAdapter;
    /**
     * Re-sends of the current command after a bad erase or write reply. Any good reply sets it
     * back to 0, and retryAttemptOfOTACommand gives up after three re-sends.
     */
    private int noOfOTACommandTry = 0;
    private int noOfEraseOTACommand = 0;
    // Progress Dialog
    private ProgressBar progressBarForDirOTA;
    private Dialog progressDialogForDirOTA;
    /**
     * Set after a successful base URL fetch, so the following getFwUpdateMetadata call goes
     * straight to the metadata request. executeOtaMataData clears it, so in direct mode every
     * check fetches the base URL again first.
     */
    private boolean isGetBaseURLCalledInDIRMode = false;
    /**
     * Running sum, kept modulo 65536, of the data of every data line plus filler blocks for gaps,
     * built by uploadBinFileToHub. The checksum reply for the command at size minus 2 must end
     * with this value in hex, or the update fails.
     */
    private long totalChecksum = 0;

    /**
     * Broadcast is used to track the clock changes
     */
    private final ClockTimeDiffTwoDaysBroadcast clockTimeDiffTwoDaysBroadcast = new ClockTimeDiffTwoDaysBroadcast();

    /**
     * Reacts to the phone's clock or time zone changing. Alarms are rescheduled on every event,
     * but the request to read the device clock is sent at most once per second, tracked in
     * mLastEventTime.
     */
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
                // An event within 1000 ms of the last accepted one still reschedules alarms above,
                // but it sends no second clock request.
                if (SystemClock.elapsedRealtime() - mLastEventTime < 1000) {
                    return;
                }
                mLastEventTime = SystemClock.elapsedRealtime();
                sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
            }
        }
    };

    /**
     * Only a Bluetooth switch-off while an OTA progress dialog is showing does anything. It shows
     * the disconnected failure text, keeps that dialog in alertDialogForOTAError, closes the
     * progress dialogs and resets OTA state. Switching on, or switching off with no OTA running,
     * is ignored.
     */
    private final BroadcastReceiver bluetoothStateBroadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra gives -1, which matches neither case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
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

    /**
     * Connection returned by the BLE service when connectBLEDevice reconnects after a language
     * change.
     */
    private BluetoothGatt bluetoothGatt;

    {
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

    /**
     * Handles every action registered in initializeComponents, chosen by comparing the action
     * string without regard to case. It runs on the main thread, so it reads and writes the OTA
     * and version fields without locking. Most branches expect a frame whose bytes 3 and 4 hold
     * the message id, byte 6 the payload length and byte 7 the first payload byte. OTA process
     * replies instead carry their type in byte 1.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contextBRD, Intent intent) {
            // One editor per broadcast; each branch applies only the keys it writes.
            SharedPreferences.Editor sharedEditor = Unito.getInstance().getSharedPreferences().edit();

            // Cloud connection change. On connect, a visible ConnectionSetupFragment is asked for
            // the hub MAC and starts polling communication status, AUTOCONNECTENABLE is set and a
            // toast is shown. On disconnect only a toast appears.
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
                // Communication status reply, handled only when the last request recorded on the
                // app singleton was a GET.
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                    try {
                        // Needs the communication message id in bytes 3 and 4 and a payload longer
                        // than 1 byte. A frame shorter than the indexes read throws, and the catch
                        // below swallows it.
                        if (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2 && byteArray[6] > 1) {
                            // Takes byteArray[6] payload bytes from index 7, copied as unsigned
                            // values because the status parser takes ints.
                            int[] WSStatusBytes = Utils.copyOfRangeUnsigned(byteArray, 7, 7 + (int) byteArray[6]);
                            String statusJson = ApsHubStatusService.HubStatusProtocolToJsonString(WSStatusBytes);
                            if (!TextUtils.isEmpty(statusJson)) {
                                // Store Communication response
                                sharedEditor.putString("COMMUNICATION_RESPONSE", statusJson).apply();

                                // Byte 9, the third payload byte, is split into flags. When the
                                // request did not come from an external source, flags 1 and 2 both
                                // set lead to a hub IP request. An external source or an empty
                                // flag array shows the version failure dialog instead.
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
                // Hub IP reply: the four bytes from index 7 are formatted by
                // Utils.bytesToHexForIPAddress and saved as CONNECTED_HUB_IP_ADDRESS.
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray[3] == BLEConstant.MSGID_HUB_IP_ADDRESS_1 && byteArray[4] == BLEConstant.MSGID_HUB_IP_ADDRESS_2) {
                    byte[] IPBytes = new byte[4];
                    System.arraycopy(byteArray, 7, IPBytes, 0, 4);
                    sharedEditor.putString("CONNECTED_HUB_IP_ADDRESS", Utils.bytesToHexForIPAddress(IPBytes)).apply();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("DIR_NOTIFICATIONcom.app.unito")) {
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                // Device notification reply. It needs GET category, the notification message id in
                // bytes 3 and 4, and a payload length above 1.
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET) && (byteArray.length > (3)) && byteArray[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && byteArray[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2 && byteArray[6] > 1) {
                    try {
                        int[] WSStatusBytes = Utils.copyOfRangeUnsigned(byteArray, 7, 7 + (int) byteArray[6]);
                        // The message code is the hex text of payload byte 1 followed by that of
                        // payload byte 0. The one code tested below ends the branch early, so it
                        // neither notifies nor asks for further messages.
                        String messageCodeRaw = Utils.decimalToHexString(WSStatusBytes[1]) + Utils.decimalToHexString(WSStatusBytes[0]);
                        if (messageCodeRaw.equalsIgnoreCase("0FE")) {
                            return;
                        }
                        int messageDataRaw;
                        // Message data comes from payload byte 2. Its hex text is read as a
                        // decimal number when it is all digits; otherwise only its first character
                        // is used, so a text of 1A gives 1 and A5 gives 10.
                        String decimalToHexString = Utils.decimalToHexString(WSStatusBytes[2]);
                        if (TextUtils.isDigitsOnly(decimalToHexString)) {
                            messageDataRaw = Integer.parseInt(decimalToHexString);
                        } else {
                            messageDataRaw = Character.getNumericValue(decimalToHexString.charAt(0));
                        }
                        // Payload bytes 4 to 8 are read as day, month, hour, minute and a
                        // more-messages flag. Each is turned into hex text and parsed as decimal,
                        // so a byte whose hex text is 12 gives 12. Text holding a hex letter
                        // throws, and the outer catch drops the whole message.
                        int messageTimeDay = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[4]));
                        int monthName = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[5]));
                        int hour = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[6]));
                        int minutes = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[7]));

                        int moreNotification = Integer.parseInt(Utils.decimalToHexString(WSStatusBytes[8]));
                        // send notification using dirPushNotificationJSONTable
                        String messageTime = "Message Dated-" + Utils.getMonth(monthName) + " " + messageTimeDay + ", " + hour + ":" + minutes;

                        String body = "";
                        // Every table row whose code equals the message code and whose data range
                        // contains the message data produces its own notification, so overlapping
                        // rows each notify. A resource lookup that throws falls back to the row's
                        // pre-body text.
                        for (DirPushNotificationModel.DirPushNotificationModelItem items : Unito.getInstance().dirPushNotificationJSONTable) {
                            String messageCode = items.getMessageCode();
                            if (messageCode.equals(messageCodeRaw) && items.getMessageDataFrom() <= messageDataRaw && messageDataRaw <= items.getMessageDataTo()) {
                                if (items.getMidBody().equalsIgnoreCase("{data}")) {
                                    try {
                                        // Rows with a {data} body look up a resource named body
                                        // key plus base + count * data. For example, base 100,
                                        // count 2 and data 3 give the key with suffix 106.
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
                                    // The date line and the body are separated by CRLF.
                                    String msgBodyWithTime = messageTime + "\r\n" + body;
                                    NotificationUtils.INSTANCE.sendAlertNotification(HomeActivity.this, items.getNotificationTitle(), msgBodyWithTime, items.getNotificationAction());
                                }
                            }
                        }

                        // If more message.
                        if (moreNotification != 1 && dirPushNotificationCount < 15) {
                            getDirNotification();
                        }
                        // Counting starts at 1 and a follow-up goes out only below 15, so one
                        // round sends at most 15 requests: the first one plus 14 follow-ups.
                        dirPushNotificationCount += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("VERSIONcom.app.unito")) {
                // Version reply. Clearing the page name marks the version request as answered. In
                // direct mode the reply also marks the device as connected.
                if (Unito.getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_VERSION)) {
                    Unito.getInstance().setPagename("");
                }
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    Log.e("SMAPS connected", "Broadcast.VERSION ::: setDirModeDeviceConnected = true");
                    Unito.getInstance().setDirModeDeviceConnected(true);
                }

                // While a VersionFragment on top is in its first-time state and either cached
                // version is non-empty, the reply is dropped without updating anything.
                if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment && ((!TextUtils.isEmpty(versionFWWaterSystem)) || (!TextUtils.isEmpty(versionFWHUB))) && ((VersionFragment) getCurrentFragmentFromStack()).isFirstTime()) {
                    return;
                }

                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                if (byteArray != null) {
                    // An 11 byte payload is read as characters from byte 7: two after a leading
                    // 20, then two each for the fields named month and day, one revision character
                    // and four hardware version characters. The firmware version is the nine
                    // character concatenation of all but the hardware part.
                    if (byteArray[6] == 11) {
                        String version = "20" + (char) byteArray[7] + (char) byteArray[8];
                        String month = String.valueOf((char) byteArray[9]) + (char) byteArray[10];
                        String day = String.valueOf((char) byteArray[11]) + (char) byteArray[12];
                        String revision = String.valueOf((char) byteArray[13]);
                        String hardwareVersion = String.valueOf((char) byteArray[14]) + (char) byteArray[15] + (char) byteArray[16] + (char) byteArray[17];

                        // The water system version id updates the water system keys.
                        if (byteArray[3] == BLEConstant.MSGID_WATER_SYSTEM_VERSION_1 && byteArray[4] == BLEConstant.MSGID_WATER_SYSTEM_VERSION_2) {
                            versionFWWaterSystem = String.format("%s%s%s%s", version, month, day, revision);
                            sharedEditor.putString("VERSION_WS_FW", versionFWWaterSystem);
                            sharedEditor.putString("VERSION_WS_HW", hardwareVersion);
                            sharedEditor.apply();
                            Log.e("Version Receiver", "MSGID_WATER_SYSTEM_VERSION HW Version ::: " + hardwareVersion);
                            Log.e("Version Receiver", "MSGID_WATER_SYSTEM_VERSION FW Version :::" + versionFWWaterSystem);
                        } else if (byteArray[3] == BLEConstant.MSGID_HUB_VERSION_1 && byteArray[4] == BLEConstant.MSGID_HUB_VERSION_2) {
                            // In hub mode the hub version id is stored as the hub version. In
                            // direct mode the same id carries the water system version, so it is
                            // saved under the water system keys.
                            if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                                versionFWHUB = String.format("%s%s%s%s", version, month, day, revision);
                                sharedEditor.putString("VERSION_HUB_FW", versionFWHUB);
                                sharedEditor.putString("VERSION_HUB_HW", hardwareVersion);
                                sharedEditor.apply();
                            } else {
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
                    // A version broadcast without a payload shows the version failure dialog.
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed), HomeActivity.this);
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                //Once download is completed if last clicked system type is not water system then no need to proceed further
                if (!lastClickedSystemType.equals(Const.UNITO_WATER_SYSTEM)) {
                    return;
                }

                // Direct mode only. The download timeout is cancelled first so it cannot remove a
                // download that has already finished.
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    //Stop the download timeout handler
                    handlerForDownloadFile.removeCallbacks(runnableForDownloadFile);

                    // The file must exist, have the size given by wsFwSize and have an MD5
                    // matching wsFwHash ignoring case. Only then is it parsed in the background
                    // task, which leaves the file in place.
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
                        // Any mismatch clears DIR_MODE_OTA_FILE_PATH, so isNewVersionAvailable
                        // stops offering the update and checkForExistingOTAFile reports no file.
                        // In test message mode the first failing check picks the alert text.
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

                    // After a failed download, dialogs close and fragments are told the check
                    // ended, if versionCheckingOnly is still true.
                    dismissProvisioningProgressDialog();
                    sendDownloadFinishDataToNeededFragment();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("DIR_MODE_FLASH_PROCESScom.app.unito")) {
                //Ignore repeated broadcasts within 100 ms
                if (BLEConstant.connectionVerType != 40) {
                    // Connections of type 40 skip the debounce. The timestamp is shared with the
                    // OTA branch below.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 100) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                // Flash process reply, accepted only in SET category with the flash message id in
                // bytes 3 and 4.
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET) &&
                        byteArray[3] == BLEConstant.MSGID_DIR_MODE_FLASH_PROCESS_1 && byteArray[4] == BLEConstant.MSGID_DIR_MODE_FLASH_PROCESS_2) {
                    // A frame with 11 in byte 2 is ignored and does not cancel the pending
                    // re-send.
                    if (byteArray[2] == 11) {
                        return;
                    } else if (byteArray[7] == BLEConstant.ACK) {
                        //Start flashing only once, on the first acknowledgement
                        if (!isStartedFlashingWithCommands) {
                            // On the first ACK the hub mode flash request is sent and flashing is
                            // scheduled. startFlashingWithCommands sets
                            // isStartedFlashingWithCommands, so later ACKs only cancel the
                            // re-send.
                            otaLogAdapter.addLog(Utils.getOtaLogTime() + " Receive: " + String.format("%02X", byteArray[byteArray.length - 1]));
                            getHUbModeFlashProcess();
                            startFlashingWithCommands();
                        }
                        handlerDirModeFlashProcess.removeCallbacks(dirModeFlashProcessRunnable);
                    } else {
                        handlerDirModeFlashProcess.removeCallbacks(dirModeFlashProcessRunnable);
                        // Anything other than ACK in byte 7 cancels the re-send and ends the
                        // update with an error.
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
                // OTA reply in SET category. Any such reply cancels the write timeout before byte
                // 1 selects checksum, erase, write or restart handling.
                if (byteArray != null && byteArray.length > 0 && Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {
                    //Stop handler which is used for timeout of OTA data send process
                    handlerDirModeOTATimeOut.removeCallbacks(dirModeOTATimeOutRunnable);

                    if (byteArray[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1) {
                        if (otaLogAdapter != null)
                            otaLogAdapter.addLog(Utils.getOtaLogTime() + " Receive: " + Utils.bytesToHex(byteArray));
                        // A checksum reply resets the resend counter and cancels the first command
                        // retry. It also marks the retry flash process as started, which keeps
                        // startSendingBLECommandsForOTA from arming that retry again.
                        noOfOTACommandTry = 0;
                        isDirModeRetryFlashProcessStarted = true;
                        handlerDirModeRetryFlashProcess.removeCallbacks(dirModeFlashRetryProcessRunnable);
                        String responseHex = Utils.convertByteValueIntoHexString(byteArray);
                        // Final whole-image check. When the pointer sits at the second-to-last
                        // command, the last four hex characters of the reply must equal
                        // totalChecksum after getLongDecimalToHexString and swap2Characters; any
                        // other value fails the update.
                        if (!responseHex.substring(responseHex.length() - 4).equalsIgnoreCase(Utils.swap2Characters(Utils.getLongDecimalToHexString(totalChecksum))) && lastCommandForOTACount == allBLECommandsForFlashing.size() - 2) { //Reset variables and update screen
                            resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled ? getString(R.string.alert_checksum_not_match) : getString(R.string.ota_update_failed), false);
                        } else {
                            // check data block checksum
                            if (dataBlockIssueFound && isSendCheckSumRequest) {
                                isSendCheckSumRequest = false;
                                boolean isMomentumFound = false;
                                if (nextCheckSumDataBlockForIssue.equalsIgnoreCase(Utils.swap2Characters(responseHex.substring(20)))) {
                                    // A matching window moves the window marker on by 20 commands,
                                    // for example from 40 to 60.
                                    dataBlockIssueFoundTotalCommand = dataBlockIssueFoundTotalCommand + dataBlockIssueFoundCounterMAX;
                                    if (dataBlockIssueFoundWithInDataBlock) {
                                        dataBlockIssueFoundWithInDataBlock = false;
                                        isEraseCommandNeedToSend = false;
                                        // After a window was re-sent, the first block whose end
                                        // index is past the new marker is taken and
                                        // calculate20RecordsInDataBlock continues directly, so the
                                        // startSendingBLECommandsForOTA call below is skipped.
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
                                    // When the matched window was the last, shorter one of its
                                    // block, recovery ends and normal sending resumes.
                                    if (isLastCheckSumForDataBlock) {
                                        dataBlockIssueFound = false;
                                        isEraseCommandNeedToSend = false;
                                    }
                                    isLastCheckSumForDataBlock = false;
                                } else {
                                    // A mismatching window is erased and re-sent. The next
                                    // recovery call sends the erase command first, then the
                                    // window's commands one by one.
                                    isNowSendDataCheckSumOfDataBlock = false;
                                    dataBlockIssueFoundWithInDataBlock = true;
                                    isEraseCommandNeedToSend = true;
                                }
                                if (!isMomentumFound) {
                                    // Without a direct continuation, sending resumes here. While
                                    // dataBlockIssueFound is still true, this call goes back into
                                    // calculate20RecordsInDataBlock.
                                    startSendingBLECommandsForOTA();
                                }
                            } else {
                                isSendCheckSumRequest = false;
                                // Normal flow: the reply to the first command moves the pointer to
                                // 1.
                                if (lastCommandForOTACount == 0) {
                                    lastCommandForOTACount++;
                                    startSendingBLECommandsForOTA();
                                } else if (lastCommandForOTACount >= allBLECommandsForFlashing.size() - 2) {
                                    // From the second-to-last command on, the next command is sent
                                    // and success is declared 2000 ms later without waiting for
                                    // another reply.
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
                                    // The block checksum matched. When the verified block ended at
                                    // the previous command, the next block's end index and data
                                    // checksum become the expected values. Past the last block,
                                    // ArrayList.get throws and the catch sets them to -1 and null.
                                    if (nextCheckSumDataBlock != null && nextCheckSumDataBlock.equalsIgnoreCase(Utils.swap2Characters(responseHex.substring(20)))) {
                                        if (nextCheckSumDataBlockCount != -1 && nextCheckSumDataBlockCount == lastCommandForOTACount - 1) {
                                            for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                                                if (dataBlocksIndexPairList.get(i).first == lastCommandForOTACount - 1) {
                                                    try {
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
                                        // With no further block to verify, the pointer moves on
                                        // and success follows 2000 ms later, while the next
                                        // command is still sent.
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
                                        // Block checksum mismatch: recovery starts at the first
                                        // block that ends after the current pointer, and
                                        // calculate20RecordsInDataBlock sends the first window
                                        // checksum.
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
                            // An erase reply is good only when hex characters 8 to 12 are 0000 and
                            // the last two are 01; anything else counts as a failed attempt.
                            String str1 = responseHex.substring(8, 12);
                            String str2 = responseHex.substring(responseHex.length() - 2);
                            if (str1.equals("0000") && str2.equals("01")) {
                                noOfEraseOTACommand += 1;
                                noOfEraseOTACommand = 0;
                                noOfOTACommandTry = 0;
                                // A recovery erase keeps the pointer and clears the erase flag so
                                // the window's commands follow. A normal erase moves the pointer
                                // to the next command.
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
                            // A write reply is good only when its hex from index 20 is exactly 01.
                            String str2 = responseHex.substring(20);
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
                // The device clock differs too much. The alert goes through a 500 ms delay so
                // repeated alerts collapse into one.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR")) {
                    showTimeDifferentDialogWithDelay();
                } else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("BLE_CONNECTcom.app.unito")) {

                    // On a BLE connection in direct mode the device clock is read.
                    if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_DIRECT) {
                        sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
                    }
                } else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("ACTION_HUB_CONNECTED_WITH_WS_STATUS")) {

                    // Hub mode only. The status frame is parsed like the communication reply. When
                    // HubWaterSystem reports Connected, the daily clock marker is cleared and the
                    // water system clock is read.
                    if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_HUB) {

                        byte[] byteArray = intent.getByteArrayExtra(getString(R.string.key_value));

                        Log.i(HomeActivity.class.getSimpleName(), byteArray + "  "
                                + ((byteArray != null && byteArray.length >= 7) && (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2 && byteArray[6] > 1)));
                        if ((byteArray != null && byteArray.length >= 7) && (byteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && byteArray[4] == BLEConstant.MSGID_COMMUNICATION_2 && byteArray[6] > 1)) {
                            Log.i(HomeActivity.class.getSimpleName(), "Received Step 1");
                            int[] WSStatusBytes = Utils.copyOfRangeUnsigned(byteArray, 7, 7 + (int) byteArray[6]);
                            String statusJson = ApsHubStatusService.HubStatusProtocolToJsonString(WSStatusBytes);
                            if (!TextUtils.isEmpty(statusJson)) {
                                Log.i(HomeActivity.class.getSimpleName(), "Received Step 2 String");
                                try {
                                    JSONObject jsonObject = new JSONObject(statusJson);
                                    Log.i("jsonObject", "" + jsonObject.toString());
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

        // Re-sends the same command, with the pointer unchanged, up to three times. On the fourth
        // failure isNoBLE is true, so resetAllVariableAndUpdateVersionScreen shows the
        // Bluetooth-disconnected text instead of the message passed here.
        private void retryAttemptOfOTACommand(String message) {
            if (noOfOTACommandTry < 3) {
                noOfOTACommandTry += 1;
                startSendingBLECommandsForOTA();
            } else {
                resetAllVariableAndUpdateVersionScreen(message, true);
            }
        }
    };
    /**
     * At most one clock alert is kept. A showing one is cancelled before a new one replaces it,
     * and both buttons clear this field.
     */
    private AlertDialog alertDialogTimeDelay = null;
    private final Handler timeDelayHandler = new Handler();
    private final Runnable timeDelayRunner = new Runnable() {
        @Override
        public void run() {
            try {
                // A SettingFragment waiting for its own time reading consumes the event: its flag
                // is cleared and no dialog appears.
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

    /**
     * Technical mode idle check, run every second while ISTECHNICALMODE is true. After 1,800,000
     * ms since USERLASTTOUCH, which is 30 minutes, the mode is turned off and hidden on a visible
     * SettingFragment. Clearing the flag also stops the loop, because the runnable re-posts itself
     * only while the flag is true.
     */
    final Runnable userIdleRunnable = new Runnable() {
        @Override
        public void run() {

            long lastScreenTouchTime = System.currentTimeMillis() - Unito.getInstance().getSharedPreferences().getLong("USERLASTTOUCH", 0);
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

    /**
     * Polling tick. startDirNotification sends a request and posts this runnable again 30 seconds
     * later, so polling continues until stopDirNotification removes it.
     */
    Runnable dirNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            startDirNotification();
        }

    };

    Runnable newFWVersionRunnable = new Runnable() {
        @Override
        public void run() {
            // Background check for the water system. It is a check only and not user-started, so
            // without auto update no download starts.
            lastClickedSystemType = Const.UNITO_WATER_SYSTEM;
            getFwUpdateMetadata(true, false);
            //Set runnable which will repeat after every 8 hr- 28,800,000
            handlerNewFWVersion.postDelayed(newFWVersionRunnable, 28800000);
        }
    };

    /**
     * Hub mode counterpart. Each hour a verification request refreshes the server OTA flags that
     * isNewVersionAvailable reads.
     */
    Runnable newFWVersionRunnableForHUB = new Runnable() {
        @Override
        public void run() {
            //verify call after every 1 hr and check for HUB FW updates
            performVerification(false);

            //Set runnable which will repeat after every 1hr- 3,600,000
            handlerNewFWVersionForHUB.postDelayed(newFWVersionRunnableForHUB, 3600000);
        }
    };

    /**
     * Backing list of the OTA log adapter. The same list is given to each new adapter when the
     * progress dialog is recreated.
     */
    private final ArrayList<String> otaLogArrayList = new ArrayList<>();

    /**
     * Id of the last enqueued download, -1 before any. The timeout runnable removes the download
     * by this id.
     */
    long downloadManagerId = -1;
    final Handler handlerForDownloadFile = new Handler();
    // Cancels a download that takes too long and reports the failure
    final Runnable runnableForDownloadFile = new Runnable() {
        @Override
        public void run() {
            // Runs 45 seconds after a download is enqueued, unless the direct mode
            // download-complete branch removed it first.
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.remove(downloadManagerId);
            }
            Unito.getInstance().getSharedPreferences().edit().putString("DIR_MODE_OTA_FILE_PATH", "").apply();
            resetAllVariableAndUpdateVersionScreen(getString(R.string.alert_message_slow_file), false);
        }
    };

    /**
     * Single background task that parses the downloaded command file;
     * callAsynckTaskForUploadFilesOnHub executes it.
     */
    private final AsyncTaskPutFile asyncTaskPutFile = new AsyncTaskPutFile(this);

    // Retries the flash process request up to 3 times, then starts flashing
    Runnable dirModeFlashProcessRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 1 with 500 ms spacing, the request goes out at 0, 500 and 1000 ms. At
            // 1500 ms flashing starts unless an ACK has already started it.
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
    /**
     * Index in allBLECommandsForFlashing of the command being sent. It also drives the progress
     * bar and the checksum decisions in the OTA receiver.
     */
    private int lastCommandForOTACount = 0;
    private int noOfOTARetryCommandCount = 0;
    /**
     * Set by the first checksum reply. Once true, startSendingBLECommandsForOTA no longer arms the
     * first command retry.
     */
    private boolean isDirModeRetryFlashProcessStarted = false;

    // Resends the current OTA command up to 3 times, then fails the update
    Runnable dirModeFlashRetryProcessRunnable = new Runnable() {
        @Override
        public void run() {
            // Armed with a 1000 ms delay, it re-sends at 1, 2 and 3 seconds and fails the update
            // at 4 seconds, unless a checksum reply cancels it.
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

    /**
     * End index of the block whose checksum is expected next in normal flow, or -1 when none is
     * expected. nextCheckSumDataBlock holds that block's expected checksum.
     */
    private int nextCheckSumDataBlockCount = -1;
    private String nextCheckSumDataBlock = "";
    /**
     * Expected checksum of the window being verified in recovery.
     */
    private String nextCheckSumDataBlockForIssue = "";
    /**
     * True while a block has failed its checksum and commands are being verified or re-sent in
     * windows of 20.
     */
    private boolean dataBlockIssueFound = false;
    /**
     * True when the current window is the last, shorter one of its block, so a match ends
     * recovery.
     */
    private boolean isLastCheckSumForDataBlock = false;
    /**
     * True after a window mismatched and its commands are being re-sent.
     */
    private boolean dataBlockIssueFoundWithInDataBlock = false;
    /**
     * True when the next recovery step must erase the window before re-sending it.
     */
    private boolean isEraseCommandNeedToSend = false;
    /**
     * True once a re-sent window is complete and its checksum is due.
     */
    private boolean isNowSendDataCheckSumOfDataBlock = false;
    /**
     * Recovery window marker. The window's first command is at list index marker + 2 - 20, so the
     * default 20 starts at index 2.
     */
    private int dataBlockIssueFoundTotalCommand = 20;
    private int dataBlockIssueFoundAt = 0;
    //Maximum number of commands sent before a checksum command.
    private int dataBlockIssueFoundCounterMAX = 20;
    /**
     * True when the awaited reply answers a recovery window checksum rather than a normal one.
     */
    private boolean isSendCheckSumRequest = false;

    /**
     * Fires 10 seconds after a command starting with 5502 unless an OTA reply cancels it, and
     * fails the update as if Bluetooth were lost.
     */
    Runnable dirModeOTATimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            resetAllVariableAndUpdateVersionScreen(getString(R.string.ota_update_failed), true);
        }
    };

    /**
     * Read attempts of the command file. uploadBinFileToHub reads the file again after a bad line
     * and fails once this exceeds maxOfRetryForFileCheckSum, so at most three reads are made.
     */
    int noOfRetryForFileCheckSum = 1;
    int maxOfRetryForFileCheckSum = 3;
    /**
     * Every validated line of the file without its checksum byte, in file order. The OTA pointer
     * indexes this list.
     */
    final ArrayList<String> allBLECommandsForFlashing = new ArrayList<>();
    /**
     * One pair per contiguous data block: the index of the block's last line in the command list,
     * and the concatenated data hex of its lines.
     */
    final ArrayList<Pair<Integer, String>> dataBlocksIndexPairList = new ArrayList<>();
    String allDataOfCommands = "";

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

    /**
     * Setup hook called by BaseActivity. A launch intent with is_store_open is forwarded to
     * onNewIntent. App broadcasts go through LocalBroadcastManager, while the download, Bluetooth
     * and clock receivers are registered on the context because those broadcasts come from the
     * system. initView then builds the screen.
     */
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
        // DownloadManager announces completion with a system broadcast, so the same receiver is
        // also registered on the context; onDestroy unregisters it both ways.
        registerReceiver(broadcastReceiver, intentFilterForDownload);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilterForWsTimeDiffMoreThanTwoHr);
        // Receives the clock read and update requests this activity sends through
        // sendBroadcastForWsTimeSync.
        LocalBroadcastManager.getInstance(this).registerReceiver(clockTimeDiffTwoDaysBroadcast, intentFilterForClockTimeDiffTwoDays);
        registerReceiver(bluetoothStateBroadcast, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter2.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mobileDeviceTimeChangeStateBroadcast, intentFilter2);
        initView();
    }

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


    /**
     * Opening the shop screen is posted to the root view, so it runs in a later main thread
     * message after initView has placed the dashboard fragment that handles it. The first launch
     * reaches this method from initializeComponents, before initView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("HomeActivity", "onNewIntent");
        if (intent != null && intent.hasExtra("is_store_open") && intent.getExtras().getBoolean("is_store_open", false)) {
            findViewById(R.id.homeRoot).post(() -> openUnitoShopWebviewFragment(intent.getIntExtra("shop_type", Const.TYPE_NONE)));
        }
    }

    public String getLastClickedSystemType() {
        return lastClickedSystemType;
    }

    public void setLastClickedSystemType(String lastClickedSystemType) {
        this.lastClickedSystemType = lastClickedSystemType;
    }

    /**
     * Reconnects only when the address equals the last water system in direct mode or the last hub
     * in hub mode, and keeps the returned connection in bluetoothGatt.
     */
    private void connectBLEDevice(String bleAddress) {
        if (Unito.getInstance().getBluetoothLEService() != null) {
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && !TextUtils.isEmpty(bleAddress) && bleAddress.equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""))) {
                bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(bleAddress);
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && bleAddress.equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""))) {
                bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(bleAddress);
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Technical mode and the test server are switched off whenever the home screen is created.
        Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_TEST_SERVER_ON", false).apply();
        // Default endpoints. getBaseURLFromServer later replaces BASE_URL2 with the server's
        // answer.
        Const.BASE_URL2 = "https://api-web.service.example";
        Const.MQTT_URL = "mqtt.service.example";
        tvToolbarHeader = findViewById(R.id.tvToolbarHeader);
        tvAction = findViewById(R.id.tvAction);
        tvLeftAction = findViewById(R.id.tvLeftAction);
        llBack = findViewById(R.id.llBack);
        imgLogoLeft = findViewById(R.id.imgLogoLeft);
        imgLogoRight = findViewById(R.id.imgLogoRight);
        tvDone = findViewById(R.id.tvDone);

        Unito.getInstance().setActivityContext(HomeActivity.this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        SharedPreferences sharedPreferences2 = Unito.getInstance().getSharedPreferences();
        if (sharedPreferences2.getBoolean("ISTECHNICALMODE", false)) {
            handler.postDelayed(userIdleRunnable, 1000);
        }
        // Notification polling starts at once and repeats every 30 seconds.
        startDirNotification();
        if (Unito.getInstance().getSharedPreferences().getBoolean("IS_LANGUAGE_CHANGE", false)) {
            // After a language change the BLE service is restarted, and 200 ms later the saved
            // device is reconnected. onDestroy leaves BLE running in this case.
            Unito.getInstance().startBLEService();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBLEDevice(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""));
                }
            }, 200);
        }

        // Periodic firmware version check: every 8 hours for a water system, hourly for a hub
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            handlerNewFWVersion.postDelayed(newFWVersionRunnable, 8 * 60 * 60 * 1000);
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            handlerNewFWVersionForHUB.postDelayed(newFWVersionRunnableForHUB, 60 * 60 * 1000);
        }
        // Cached versions from earlier replies, or 0 when there are none.
        versionFWHUB = sharedPreferences2.getString("VERSION_HUB_FW", "0");
        versionFWWaterSystem = sharedPreferences2.getString("VERSION_WS_FW", "0");

        llBack.setOnClickListener(this);
        tvAction.setOnClickListener(this);
        imgLogoRight.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        replaceFragment(R.id.container, fragmentManager,
                new DashboardFragment(), Boolean.FALSE, Boolean.FALSE);
        // Direct mode reads the device clock at once. Hub mode only records the page marker; the
        // clock is read when the hub later reports its water system connected.
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION",BLEConstant.APP_DIRECT)==BLEConstant.APP_DIRECT){
            sendBroadcastForWsTimeSync("ACTION_HOME_GET_WS_CLOCK");
        }
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION",BLEConstant.APP_DIRECT)==BLEConstant.APP_HUB){
            Unito.getInstance().setDailyClockSet(BLEConstant.PAGE_HOME_CHECK_HUB_CONNECTED_WS);

        }

    }

    /**
     * Does nothing unless the fragment on top is a BaseFragment.
     */
    public void openUnitoShopWebviewFragment(int type) {
        Fragment fragment = getCurrentFragmentFromStack();
        if (fragment != null && fragment instanceof BaseFragment)
            ((BaseFragment) fragment).openUnitoShopWebviewFragment(type);
    }

    /**
     * Sends a local broadcast carrying only the given action; clockTimeDiffTwoDaysBroadcast
     * handles both clock actions.
     */
    private void sendBroadcastForWsTimeSync(String actionHomeGetClock) {
        Intent intent = new Intent();
        intent.setAction(actionHomeGetClock);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Version refresh. Flags and cached versions are cleared, the periodic check is rescheduled
     * from now, and version requests are sent. Replies arrive in the VERSION branch.
     */
    public void getNewVersions(boolean isVersionChecking) {
        this.isNewFWAvailableForHub = false;
        this.isNewFWAvailableForWaterSystem = false;
        this.lastClickedSystemType = Const.UNITO_WATER_SYSTEM;
        Log.e(TAG, "getNewVersions ::: isNewFWAvailableForWaterSystem = " + isNewFWAvailableForWaterSystem);

        versionFWHUB = "0";
        versionFWWaterSystem = "0";
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            handlerNewFWVersion.removeCallbacks(newFWVersionRunnable);
            handlerNewFWVersion.postDelayed(newFWVersionRunnable, 8 * 60 * 60 * 1000);
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            handlerNewFWVersionForHUB.removeCallbacks(newFWVersionRunnableForHUB);
            handlerNewFWVersionForHUB.postDelayed(newFWVersionRunnableForHUB, 60 * 60 * 1000);
        }
        versionCheckingOnly = isVersionChecking;
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) != BLEConstant.APP_DIRECT) {
            getHubVersion();
            // The water system request follows 1000 ms after the hub request, since both overwrite
            // the same message id, page and category fields on the app singleton.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWaterSystemVersion();
                }
            }, 1000);
        } else {
            // Type 40 direct connections use their own request, sent only over local BLE.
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
        Unito.getInstance().isAppInForeground = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Unito.getInstance().isAppInForeground = true;
    }

    /**
     * Resets the mode flags, unregisters the receivers from both the local manager and the
     * context, cancels the latest request and the periodic checks, and stops BLE unless the
     * activity is being recreated after a language change.
     */
    @Override
    protected void onDestroy() {

        Log.e("HomeActivity", "onDestroy");
        Unito.getInstance().getSharedPreferences().edit().putBoolean("ISTECHNICALMODE", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_TEST_SERVER_ON", false).apply();
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps that from ending the cleanup, though the remaining calls in
        // the block are then skipped.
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
        handlerNewFWVersion.removeCallbacks(newFWVersionRunnable);
        handlerNewFWVersionForHUB.removeCallbacks(newFWVersionRunnableForHUB);
        if (!Unito.getInstance().getSharedPreferences().getBoolean("IS_LANGUAGE_CHANGE", false))
            stopBLEConnection();
    }

    /**
     * Stops the BLE service and the notification polling.
     */
    public void stopBLEConnection() {
        try {
            Unito.getInstance().stopBLEService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopDirNotification();
    }

    /**
     * Taps within one second of the previous one are ignored. Each toolbar view is routed to the
     * visible fragment on top if that fragment handles it; other fragments ignore the tap.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000L) {
            return;
        }
        lastClickedTime = SystemClock.elapsedRealtime();
        if (v == llBack) {
            Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
            if (currentFragmentFromStack != null) {
                // While the save button is enabled, back on the flavor or soda settings screens
                // opens their dialog instead of leaving.
                if (currentFragmentFromStack instanceof FlavorParametersFragment && currentFragmentFromStack.isVisible() && tvDone.isEnabled()) {
                    ((FlavorParametersFragment) currentFragmentFromStack).openAlertDialog();
                } else if (currentFragmentFromStack instanceof SetSodaSettingsFragment && currentFragmentFromStack.isVisible() && tvDone.isEnabled()) {
                    ((SetSodaSettingsFragment) currentFragmentFromStack).openAlertDialog();
                } else {
                    onBackPressed();
                }
            }
        } else if (v == tvAction) {
            Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
            if (currentFragmentFromStack != null) {
                if (currentFragmentFromStack instanceof DeviceConnectionFragment && currentFragmentFromStack.isVisible()) {
                    ((DeviceConnectionFragment) currentFragmentFromStack).refreshScanning();
                } else if (currentFragmentFromStack instanceof IntervalFragment && currentFragmentFromStack.isVisible()) {
                    ((IntervalFragment) currentFragmentFromStack).setTime();
                } else if (currentFragmentFromStack instanceof SetUpHubFragment && currentFragmentFromStack.isVisible()) {
                    ((SetUpHubFragment) currentFragmentFromStack).onResetClick();
                } else if (currentFragmentFromStack instanceof SterializationDaysFragment && currentFragmentFromStack.isVisible()) {
                    ((SterializationDaysFragment) currentFragmentFromStack).onDoneClick();
                } else if (currentFragmentFromStack instanceof SterilizationAddTimeFragment && currentFragmentFromStack.isVisible()) {
                    ((SterilizationAddTimeFragment) currentFragmentFromStack).sendDataToBack();
                } else if (currentFragmentFromStack instanceof CommunicationFragment && currentFragmentFromStack.isVisible()) {
                    ((CommunicationFragment) currentFragmentFromStack).onRefresh();
                } else if (currentFragmentFromStack instanceof TimerDaysFragment && currentFragmentFromStack.isVisible()) {
                    ((TimerDaysFragment) currentFragmentFromStack).onSaveClick();
                }
            }
        } else if (v == imgLogoRight) {
            Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
            if (currentFragmentFromStack != null) {
                if (currentFragmentFromStack instanceof DeviceConnectionFragment && currentFragmentFromStack.isVisible()) {
                    ((DeviceConnectionFragment) currentFragmentFromStack).refreshScanning();
                } else if (currentFragmentFromStack instanceof TimerFragment && currentFragmentFromStack.isVisible()) {
                    ((TimerFragment) currentFragmentFromStack).addInterval();
                } else if (currentFragmentFromStack instanceof VersionFragment && currentFragmentFromStack.isVisible()) {
                    ((VersionFragment) currentFragmentFromStack).clickOnRefreshButton();
                } else if (currentFragmentFromStack instanceof CommunicationFragment && currentFragmentFromStack.isVisible()) {
                    ((CommunicationFragment) currentFragmentFromStack).onRefresh();
                }
            }
        } else if (v == tvDone) {
            Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
            if (currentFragmentFromStack != null) {
                if (currentFragmentFromStack instanceof FlavorParametersFragment && currentFragmentFromStack.isVisible()) {
                    ((FlavorParametersFragment) currentFragmentFromStack).clickOnSaveButton();
                } else if (currentFragmentFromStack instanceof SetSodaSettingsFragment && currentFragmentFromStack.isVisible()) {
                    ((SetSodaSettingsFragment) currentFragmentFromStack).clickOnSaveButton();
                }
            }
        }
    }


    /**
     * On the version screen, back only disconnects its BLE devices and stays. On the dashboard it
     * stops BLE, marks the home screen closed and finishes. Elsewhere the unsaved-settings dialog
     * comes first; otherwise the back stack is popped, or the activity finishes when the stack is
     * empty.
     */
    @Override
    public void onBackPressed() {
        Log.e("HomeActivity", "onBackPressed ::: ");
        Fragment currentFragmentFromStack = getCurrentFragmentFromStack();

        if (currentFragmentFromStack != null && currentFragmentFromStack instanceof VersionFragment) {
            if (currentFragmentFromStack instanceof VersionFragment && currentFragmentFromStack.isVisible()) {
                ((VersionFragment) currentFragmentFromStack).disconnectBLEDevices();
            }
        } else if (currentFragmentFromStack != null && currentFragmentFromStack instanceof DashboardFragment) {
            Log.e("HomeActivity", "onBackPressed ::: stopBLEConnection");
            stopBLEConnection();
            Unito.getInstance().setHomeActivityOpen(false);
            Log.e("HomeActivity", "onBackPressed ::: " + Unito.getInstance().isHomeActivityOpen());
            finish();
        } else {
            if (currentFragmentFromStack instanceof FlavorParametersFragment && currentFragmentFromStack.isVisible() && tvDone.isEnabled()) {
                ((FlavorParametersFragment) currentFragmentFromStack).openAlertDialog();
            } else if (currentFragmentFromStack instanceof SetSodaSettingsFragment && currentFragmentFromStack.isVisible() && tvDone.isEnabled()) {
                ((SetSodaSettingsFragment) currentFragmentFromStack).openAlertDialog();
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    super.onBackPressed();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Only direct mode needs a paired water system. A missing or disconnected BLE service gives
     * false, old hardware counts as paired, and otherwise the WATER_SYSTEM_PAIRED flag decides.
     * Every other mode returns true.
     */
    public boolean checkWaterSystemPaired() {
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            if (Unito.getInstance().getBluetoothLEService() == null || !Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
                return false;
            } else {
                // ********* Check case when firmware is old then send connected.
                if (PREF.isOldHWDeviceConnected()) {
                    return true;
                }
                return Unito.getInstance().getSharedPreferences().getBoolean("WATER_SYSTEM_PAIRED", false);
            }
        } else {
            return true;
        }
    }

    /**
     * True when the connected hub's MAC equals the provisioned hub MAC, ignoring case.
     */
    public boolean compareHub() {
        return Unito.getInstance().getSharedPreferences().getString("CONNECTED_HUB_MAC_ADDRESS", "").equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("HUB_MAC_ADDRESS", ""));
    }

    /**
     * Allowed when any of three holds. First: connected (checked only in direct mode) and
     * technical mode, a matching hub in other modes, or a paired water system in direct mode.
     * Second: direct mode with a connected BLE service and pairing skipped or present. Third: an
     * MQTT connection. For example, a connected and paired direct device whose preference flag
     * makes isDeviceConnected false still passes the second test.
     */
    public boolean checkProvisioningAllowFunction(boolean isSkipPairing) {
        SharedPreferences sharedPreferences = Unito.getInstance().getSharedPreferences();
        boolean isTechnicalMode = sharedPreferences.getBoolean("ISTECHNICALMODE", false);
        boolean isDeviceConnected;
        boolean isAllowProvisioning;
        boolean isOneDirectAppMode = BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT;

        isDeviceConnected = isDeviceConnected(isSkipPairing);
        isAllowProvisioning = (isTechnicalMode || (!isOneDirectAppMode && compareHub()) || (isOneDirectAppMode && checkWaterSystemPaired()));
        return ((!isOneDirectAppMode || isDeviceConnected) && isAllowProvisioning)
                || ((BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) &&
                Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getBluetoothLEService().isDeviceConnected() && (isSkipPairing || checkWaterSystemPaired()))
                || ((Unito.getInstance().isMQTTConnect()));

    }

    /**
     * Partial checks accept a socket or a BLE connection. Otherwise cloud mode also accepts MQTT,
     * old hardware accepts socket or BLE, and the other modes also need the direct mode connected
     * flag in preferences. A null BLE service makes the unguarded calls throw, and the catch turns
     * that into false.
     */
    public boolean isDeviceConnected(boolean isPartiallyConnected) {
        try {
            if (isPartiallyConnected) {
                return Unito.getInstance().isSocketConnected() || Unito.getInstance().getBluetoothLEService().isDeviceConnected();
            } else {
                // ******** Check Dest Address to compare cloud connected.
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                    return Unito.getInstance().isSocketConnected() || Unito.getInstance().getBluetoothLEService().isDeviceConnected() || Unito.getInstance().isMQTTConnect();
                } else {
                    if (PREF.isOldHWDeviceConnected()) {
                        return Unito.getInstance().isSocketConnected() || Unito.getInstance().getBluetoothLEService().isDeviceConnected();
                    }
                    // ******** Below provisioning screen allow only in case DIR mode.
                    return (Unito.getInstance().isSocketConnected() || (Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getBluetoothLEService().isDeviceConnected())) && Unito.getInstance().getSharedPreferences().getBoolean("DIR_MODE_SMAPS_CONNECTED", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 99. On a grant with coarse location available, a visible device connection
        // screen starts scanning, or asks to enable Bluetooth first. A denial shows the location
        // alert.
        switch (requestCode) {
            case 99: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
                    if (currentFragmentFromStack != null && currentFragmentFromStack instanceof DeviceConnectionFragment && currentFragmentFromStack.isVisible()) {
                        DeviceConnectionFragment deviceConnection = (DeviceConnectionFragment) currentFragmentFromStack;
                        if (deviceConnection.isBluetoothEnable()) {
                            deviceConnection.init();
                            deviceConnection.refrshBleEveryInteral();
                        } else {
                            deviceConnection.requestBluetoothEnable();
                        }
                    }
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_location_permission), this);
                }
                break;
            }
        }
    }

    /**
     * Sends the hub IP request over local BLE or through the cloud, depending on SOURCE_ADDRESS,
     * after recording message id, page and GET category on the app singleton. The reply arrives in
     * the HUBIPADDRESS branch.
     */
    public void getHubIPAddress() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] cmdbuffer = BLEConstant.getRequestForHubIPAddress();

                Unito.getInstance().setHighMsg(cmdbuffer[3]);
                Unito.getInstance().setLowMsg(cmdbuffer[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_HUBIPADDRESS);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);

                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(cmdbuffer);

            }
        } else {
            byte[] cmdbuffer = BLEConstant.getRequestForHubIPAddress();
            Unito.getInstance().setHighMsg(cmdbuffer[3]);
            Unito.getInstance().setLowMsg(cmdbuffer[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_HUBIPADDRESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(cmdbuffer);
        }
    }

    /**
     * Non-cancelable alert whose OK button dismisses it and pops the platform fragment back stack.
     * Nothing is shown when the host activity is finishing.
     */
    public void showErrorDialog(String title, String msg, final Context context) {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setNeutralButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        Dialog dlg = builder.create();
        if (!((Activity) context).isFinishing()) {
            if (!dlg.isShowing()) {
                builder.show();
            }
        }
    }

    public void displayProgressDialog() {
        progressDialog = Utils.displayFancyProgressDialog(this, "");

    }

    /**
     * Closes both the generic progress dialog and the OTA progress dialog.
     */
    public void dismissProvisioningProgressDialog() {
        Utils.dismissFancyProgressDialog(progressDialog);
        dismissProgressDialogForDirOTA();
    }

    public void dismissProgressDialog_40() {
        Utils.dismissFancyProgressDialog(progressDialog);
        dismissProgressDialogForDirOTA();
    }


    /**
     * Restarting the 500 ms delay on each call means that a burst of alerts shows one dialog.
     */
    private void showTimeDifferentDialogWithDelay() {
        try {
            timeDelayHandler.removeCallbacks(timeDelayRunner);
            timeDelayHandler.postDelayed(timeDelayRunner, 500);
        } catch (Exception ignored) {

        }
    }



    /**
     * Finishes a successful update. The notification of the first table row with the listed
     * message code is sent, the OTA-started flag is cleared, state is reset, and a visible version
     * screen is refreshed with success.
     */
    private void successInDirModeOTA() {
        for (DirPushNotificationModel.DirPushNotificationModelItem item : Unito.getInstance().dirPushNotificationJSONTable) {
            if (item.getMessageCode().equals("0e")) {
                String body;
                try {
                    body = Utils.getStringFromResourcesByName(HomeActivity.this, item.getNotificationBodyKey().toLowerCase(), false, "");
                } catch (Exception e) {
                    body = item.getMidBody();
                    e.printStackTrace();
                }
                String title = item.getNotificationTitle();
                NotificationUtils.INSTANCE.sendAlertNotification(this, title, body, item.getNotificationAction());
                break;
            }
        }
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DIR_MODE_OTA_STARTED", false).apply();
        resetAllVariablesAfterOTA();
        if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment) {
            ((VersionFragment) getCurrentFragmentFromStack()).callEntryFunctionOfVersionScreen(true);
        }
    }


    private void resetAllVariableAndUpdateVersionScreen(String message, boolean isNoBLE) {
        // Without a BLE service, with Bluetooth off, or when the caller reports a BLE failure, the
        // shown text is replaced by the disconnected message.
        if (Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable() || isNoBLE) {
            message = getString(R.string.alert_ble_disconnected, getString(R.string.ota_update_failed));
        }
        AlertDialog alertDialog = Utils.displayDialogNormalMessage(getString(R.string.app_name), message, this);

        if (alertDialog != null)
            alertDialogForOTAError = alertDialog;
        dismissProvisioningProgressDialog();
        resetAllVariablesAfterOTA();
        if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment) {
            ((VersionFragment) getCurrentFragmentFromStack()).callEntryFunctionOfVersionScreen(false);
        }
    }

    public void resetAllVariable() {
        dismissProvisioningProgressDialog();
        resetAllVariablesAfterOTA();
    }

    /**
     * Restores the flashing state to its starting values, schedules the next water system check in
     * eight hours, and restarts the notification polling that startFlashingCommandsForOTA stopped.
     */
    private void resetAllVariablesAfterOTA() {
        // *********  Eight hours delay for new firmware check  ********* //
        handlerNewFWVersion.postDelayed(newFWVersionRunnable, 28800000L);

        // *********  Reset variables with default  ********* //
        dismissProgressDialogForDirOTA();
        isTestEnabled = true;
        versionCheckingOnly = true;

        allBLECommandsForFlashing.clear();
        dataBlocksIndexPairList.clear();
        allDataOfCommands = "";
        noOfRetryForFileCheckSum = 1;
        noOfOTACommandTry = 0;
        lastCommandForOTACount = 0;
        isStartedFlashingWithCommands = false;

        nextCheckSumDataBlockCount = -1;
        nextCheckSumDataBlockForIssue = "";
        dataBlockIssueFound = false;
        isLastCheckSumForDataBlock = false;
        dataBlockIssueFoundWithInDataBlock = false;
        isEraseCommandNeedToSend = false;
        isNowSendDataCheckSumOfDataBlock = false;

        dataBlockIssueFoundTotalCommand = 20;
        dataBlockIssueFoundAt = 0;
        dataBlockIssueFoundCounterMAX = 20;


        // *********  Start again DIR notification  ********* //
        startDirNotification();
    }

    /**
     * The touch time is saved only in technical mode, where userIdleRunnable compares against it.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)) {
            Unito.getInstance().getSharedPreferences().edit().putLong("USERLASTTOUCH", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Writes the touch time before the first tick, so the idle check does not measure from a stale
     * value.
     */
    public void startTimer() {
        Unito.getInstance().getSharedPreferences().edit().putLong("USERLASTTOUCH", System.currentTimeMillis()).apply();
        handler.postDelayed(userIdleRunnable, 1000);
    }

    public void stopTimer() {
        handler.removeCallbacks(userIdleRunnable);
    }

    /**
     * Only the device connection and version screens receive forwarded activity results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(HomeActivity.class.getSimpleName(), "inside onActivityResult");
        Fragment currentFragment = getCurrentFragmentFromStack();
        if (currentFragment != null && (currentFragment instanceof DeviceConnectionFragment
                || currentFragment instanceof VersionFragment)) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Old hardware gets no polling.
     */
    public void startDirNotification() {
        if (PREF.isOldHWDeviceConnected()) {
            stopDirNotification();
        } else {

            dirPushNotificationCount = 1;
            getDirNotification();
            handlerDirNotification.postDelayed(dirNotificationRunnable, 30000);
        }
    }

    public void stopDirNotification() {
        handlerDirNotification.removeCallbacks(dirNotificationRunnable);
    }

    /**
     * Sends only in direct mode with a BLE service and a paired water system; otherwise the call
     * does nothing.
     */
    public void getDirNotification() {

        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && Unito.getInstance().getBluetoothLEService() != null && checkWaterSystemPaired()) {
            byte[] getWaterSystemVersion = BLEConstant.getRequestForDIRNotification();
            Utils.bytesToHex(getWaterSystemVersion);
            Unito.getInstance().setHighMsg(getWaterSystemVersion[3]);
            Unito.getInstance().setLowMsg(getWaterSystemVersion[4]);

            Unito.getInstance().setPagename(BLEConstant.PAGE_HOME);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(getWaterSystemVersion);
        }
    }

    /**
     * Tells the version or connection setup screen that a check finished, at most once per setting
     * of versionCheckingOnly, and returns whether it acted.
     */
    private boolean sendDownloadFinishDataToNeededFragment() {
        if (versionCheckingOnly) {
            versionCheckingOnly = false;

            dismissProvisioningProgressDialog();
            if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment) {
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

    /**
     * Whatever fragment currently occupies R.id.container, or null.
     */
    private Fragment getCurrentFragmentFromStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.container);
    }

    /**
     * Decides whether to offer a firmware update. Cloud mode never offers one. Hub mode needs
     * technical mode, both server OTA flags equal to 1, a connection that allows provisioning, and
     * a matching hub. Direct mode needs matching product names, a cached version below the
     * metadata version, and a saved OTA file path.
     */
    public boolean isNewVersionAvailable() {
        BluetoothLEService bluetoothLEService = Unito.getInstance().getBluetoothLEService();
        boolean isNewVersionAvailable = false;
        // A null service skips this test, so only an existing but disconnected service returns
        // false here.
        if (bluetoothLEService != null && !Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
            return false;
        } else {
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                return false;
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {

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
                try {
                    // A version too large for int, such as a ten-digit value above 2147483647, is
                    // retried without its first two characters. A value that still fails stays 0.
                    currentWaterSystemVersion = Integer.parseInt(getVersionFWWaterSystem());
                } catch (NumberFormatException nfe) {
                    try {
                        currentWaterSystemVersion = Integer.parseInt(getVersionFWWaterSystem().substring(2));
                    } catch (NumberFormatException nfee) {
                        nfee.printStackTrace();
                    }
                    nfe.printStackTrace();
                }

                int versionFromPageWithoutModelNo = 0;
                try {
                    // The metadata version uses the same two-character fallback.
                    versionFromPageWithoutModelNo = Integer.parseInt(versionFromPageMetaData);
                } catch (NumberFormatException nfe) {
                    versionFromPageWithoutModelNo = Integer.parseInt(versionFromPageMetaData.substring(2));
                    nfe.printStackTrace();
                }

                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    if (!bleNames.isEmpty() && productMetaDataWithoutFile.equalsIgnoreCase(bleNames)) {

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

    /**
     * Hub version request, sent by local BLE or through the cloud depending on SOURCE_ADDRESS. The
     * reply updates versionFWHUB in the VERSION branch.
     */
    private void getHubVersion() {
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
            Unito.getInstance().sendMessageToCloud(getHubVersion);
        }
    }

    /**
     * Water system version request over local BLE or the cloud; both paths record the same message
     * id and page first.
     */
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
            Unito.getInstance().sendMessageToCloud(getWaterSystemVersion);
        }
    }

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

    /**
     * Closes the generic progress dialog and shows the OTA dialog with its log list; if one is
     * already showing, its bar is reset to 0. The bar starts with a maximum of 100 until
     * startSendingBLECommandsForOTA sets it to the command count.
     */
    private void displayProgressDialogForDirOTA() {
        Utils.dismissFancyProgressDialog(progressDialog);

        if (this.progressDialogForDirOTA == null || !this.progressDialogForDirOTA.isShowing()) {
            this.progressDialogForDirOTA = new Dialog(this);
            progressDialogForDirOTA.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
            progressBarForDirOTA.setMax(100);
            progressBarForDirOTA.setKeepScreenOn(true);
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
        if (this.progressDialogForDirOTA != null && this.progressDialogForDirOTA.isShowing()) {
            // Progress equals the command pointer, against a maximum of the command count.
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

    /**
     * The field is nulled in finally, even when dismissing throws, so the next display creates a
     * new dialog.
     */
    private void dismissProgressDialogForDirOTA() {
        try {
            if (this.progressDialogForDirOTA != null && this.progressDialogForDirOTA.isShowing()) {
                otaLogAdapter.clear();
                this.progressDialogForDirOTA.dismiss();
            }
        } catch (final Exception e) {
            // ignored
        } finally {
            this.progressDialogForDirOTA = null;
        }
    }

    /**
     * First step of a direct mode firmware check: the service's base URL is requested. On code 200
     * it replaces BASE_URL2, the Retrofit client is reset, the URL is saved, and
     * getFwUpdateMetadata runs again to reach the metadata request.
     */
    private void getBaseURLFromServer(final boolean isVersionChecking) {
        if (Utils.isNetworkAvailable(this)) {

            GetBaseURLModel getBaseURLModel = new GetBaseURLModel();
            getBaseURLModel.setAction("getBaseUrl");
            getBaseURLModel.setUserAppType("android");
            getBaseURLModel.setMySelf("app");
            getBaseURLModel.setHubToken(Const.UNITO_HUB_TOKEN_FIXED);

            int isTestServerOn = 0;
            // The test server is asked for only when technical mode and the test server switch are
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
                            disposable = d;
                            if (isUserClickedOnRefreshButton) {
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
                            if (newGetBaseURLModel != null && newGetBaseURLModel.getCode() == 200) {

                                String base_url = newGetBaseURLModel.getData().getLinuxBaseUrl();
                                Const.BASE_URL2 = base_url;
                                RetrofitClient.resetRetrofit();
                                Unito.getInstance().getSharedPreferences().edit().putString("BASE_URL", base_url).apply();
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
            if (isUserClickedOnRefreshButton) {
                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_version_no_internet), this);
            }
        }
    }

    /**
     * Hub mode verification request with source Home. A 200 reply stores the server flags through
     * parseJSONResponseForVerificationAPI. The hourly hub check calls it without the user flag, so
     * it shows no progress dialog and no network error dialog.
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
     * Accepts the response as a JSON object, or as an array whose first element is used. Tokens,
     * product name, test flags and the two OTA button flags are stored, then the fragments are
     * notified. Returns false only for an empty response or a parse failure.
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

                if (jsonObject.has("WsProductName")) {
                    // The product name also sets the BLE connection type for the hub.
                    BLEConstant.setConnectionTypeBasedOnHub(jsonObject.optString("WsProductName"));
                    Unito.getInstance().getSharedPreferences().edit().putString("PRODUCTNAME", jsonObject.optString("WsProductName")).apply();
                }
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

    /**
     * True only when technical mode and the test server switch are both on.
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
     * Entry point of every firmware check. It records whether this is a check only and who started
     * it, clears the pending download path, cancels the previous request and closes dialogs; old
     * hardware stops here. Cloud mode is refused. Direct mode fetches a base URL first unless that
     * has just happened, and hub mode goes straight to the metadata request.
     */
    public void getFwUpdateMetadata(final boolean versionCheckingOnly, final boolean isUserPerformedThis) {
        this.versionCheckingOnly = versionCheckingOnly;
        this.isUserClickedOnRefreshButton = isUserPerformedThis;

        // A water system check clears both availability flags before new metadata arrives.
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
     * Builds the metadata request. Hub mode identifies with the stored hub token and serial id.
     * Direct mode uses the fixed token, requests a manual OTA and may allow test versions. The
     * firmware version sent is the cached one for the selected subsystem.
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

            if (isTestEnabled) {
                Inmodel.setDeleteAppReg(isTestEnabled ? "0" : "1");
                Inmodel.setAllowTestVersion(isTestEnabled ? "1" : "0");
            }
        }

        Inmodel.setUserAppType("android");
        Inmodel.setSubSystem(lastClickedSystemType.isEmpty() ? Const.UNITO_WATER_SYSTEM : lastClickedSystemType);
        Inmodel.setFwVersion((lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM) ? versionFWWaterSystem : versionFWHUB));
        Inmodel.setProductName(PREF.getBLENames());
        Inmodel.setMySelf("app");

        // A water system check through a hub sends an empty product name.
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM)) {
            Inmodel.setProductName("");
        }


        // The request goes to BASE_URL2, so in direct mode it uses the base URL just fetched.
        UtilsApi.getAPIServiceWithTimeout().getOTAFile(Const.BASE_URL2 + "/unito/ota/getFirmware", Inmodel, hubId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<GetFirmwareModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;

                if (isUserPerformedThis) {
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
                    // Type 40 updates keep their progress UI open across the metadata reply.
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

    /**
     * Handles metadata. For a water system check in hub mode, a second check for the sub system is
     * scheduled 1000 ms later. When the server version is above the cached one, availability flags
     * are set. A background check without auto update then only saves the metadata; other checks
     * save it and download the file.
     */
    private boolean parseFwUpdateMetadataResponse(String response) {

        // After the water system check on a hub, also check the sub system
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM) && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                    lastClickedSystemType = Const.UNITO_SUB_SYSTEM;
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

                // A non-numeric wsFwVersion throws here; the catch notifies the fragments and
                // returns false.
                int firmwareVersionNumber = Integer.parseInt(jsonObject.optString("wsFwVersion"));
                String productName = PREF.getBLENames();
                String firmwareUrl = jsonObject.optString("wsFwUrl");
                // The download URL is made to contain .txt.
                if (!firmwareUrl.contains(".txt"))
                    firmwareUrl = firmwareUrl + ".txt";
                downloadedBinFileLength = jsonObject.optLong("wsFwSize");
                downloadedBinFileHash = jsonObject.optString("wsFwHash");

                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("OTA_FILE_BASE_URL", Const.BASE_URL2);
                editor.apply();

                if (lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM)) {
                    if (versionFWWaterSystem.equals("")) {
                        versionFWWaterSystem = "0";
                    }
                } else {
                    if (versionFWHUB.equals("")) {
                        versionFWHUB = "0";
                    }
                }

                // An empty cached version counts as 0, so any positive server version is newer.
                // For example, cached 100 and server 105 take the update path.
                int wsFWVersion = Integer.parseInt(lastClickedSystemType.equalsIgnoreCase(Const.UNITO_WATER_SYSTEM) ? versionFWWaterSystem : versionFWHUB);
                if ((wsFWVersion < firmwareVersionNumber) && PREF.getBLENames().equalsIgnoreCase(productName)) {

                    // In hub mode the availability flag of the checked subsystem is set and the
                    // fragments are notified at once.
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

                    // Background checks without auto update stop after saving the version and
                    // product name under the metadata-without-file keys, which
                    // isNewVersionAvailable reads.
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
                    // The file is named after the URL's last path segment in the external
                    // directory; a name that escapes that directory throws here and lands in the
                    // catch below, which only notifies the fragments and returns false.
                    File firmwareFile = resolveInsideDirectory(unitoDiskFile, Uri.parse(firmwareUrl).getLastPathSegment());
                    Log.d("Environment", "Environment extraData=" + firmwareFile.getPath());

                    // An earlier copy at the same path is deleted before the new download is
                    // requested.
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
                    // The path is recorded for the download-complete check.
                    downloadedBinFilePath = firmwareFile.getAbsolutePath();

                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (null != manager) {
                        Log.e(TAG, "manager.enqueue");
                        downloadManagerId = manager.enqueue(request);
                    }

                    // A previous timeout is cancelled before the new 45 second one is posted.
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

    /**
     * Canonical paths resolve dot segments and links before the prefix test, and the base gets a
     * trailing separator. So a name like ../x, a sibling directory that shares the base's prefix,
     * or the base itself is refused with IOException. A null name makes the File constructor throw
     * NullPointerException, which also ends in the caller's catch.
     */
    private static File resolveInsideDirectory(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Firmware file path outside of directory: " + name);
        }
        return target;
    }

    /*
     * start of the Directly mode OTA flashing process
     * */
    public void startFlashingCommandsForOTA() {
        // Starts an update. It shows the OTA dialog and stops notification polling and the
        // periodic check, which stops their BLE requests during flashing.
        displayProgressDialogForDirOTA();
        stopDirNotification();
        handlerNewFWVersion.removeCallbacks(newFWVersionRunnable);
        isStartedFlashingWithCommands = false;

        //when user forcefully cancel old OTA procedure and again try to upgrade latest fw.
        if (!Unito.getInstance().getSharedPreferences().getBoolean("IS_DIR_MODE_OTA_STARTED", false)) {
            // A fresh attempt saves IS_DIR_MODE_OTA_STARTED and sends the flash process request
            // with re-sends. When the flag is already saved from an earlier attempt, that request
            // is skipped and commands start after the usual delay.
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DIR_MODE_OTA_STARTED", true).apply();
            startDirModeFlashProcess(); // Sending a dir flash command to version of sensor  to check sensor is eligible or not  for dir flashing.
        } else {
            startFlashingWithCommands();
        }
    }

    /*
     * start of the Directly mode OTA flashing process for 40 boards
     * */
    public void startFlashingCommandsForOTA_40() {
        displayProgressDialogForDirOTA();
    }

    /*
     * checking for existing OTA firmware file on device and start FW flashing if file is exist.
     * */
    public void checkForExistingOTAFile() {
        // Reuses the file path saved by an earlier successful parse. A missing file reports no
        // file and notifies the fragments.
        versionCheckingOnly = true;
        downloadedBinFilePath = Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", "");
        if (new File(downloadedBinFilePath).exists()) {
            callAsynckTaskForUploadFilesOnHub();
        } else {
            versionCheckingOnly = true;
            sendDownloadFinishDataToNeededFragment();
            dismissProvisioningProgressDialog();
            Utils.displayDialogWithoutTitle(getString(R.string.alert_file_not_found), this);
        }
    }

    /**
     * To call asynctask for upload the files.
     */
    private void callAsynckTaskForUploadFilesOnHub() {
        boolean isNetAvailable = Utils.isNetworkAvailable(this);
        if (isNetAvailable) {
            // No block checksum is expected when a new parse starts.
            nextCheckSumDataBlockCount = -1;
            asyncTaskPutFile.execute();
        } else {
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_version_no_internet), this);
            versionCheckingOnly = true;
            sendDownloadFinishDataToNeededFragment();
            dismissProvisioningProgressDialog();
        }
    }

    /**
     * Starts sending the dir mode flashing commands once, after a delay of 10 seconds,
     * or without delay for connection type 40.
     */
    private void startFlashingWithCommands() {
        // Connections other than type 40 wait 10 seconds before the first command.
        int timeDelayToStartOTA = 0;
        if (BLEConstant.connectionVerType != 40) {
            timeDelayToStartOTA = 10000;
        }

        if (!isStartedFlashingWithCommands) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastCommandForOTACount = 0;
                    startSendingBLECommandsForOTA();
                }
            }, timeDelayToStartOTA);
        }
        // The started flag is set before the delay ends, so ACKs and the re-send timer that arrive
        // meanwhile do not schedule a second start.
        isStartedFlashingWithCommands = true;
    }

    /**
     * Builds and sends the next command of the retry flow for the data block that holds
     * dataBlockIssueFoundTotalCommand. Each data line is 64 bytes, that is 128 hex characters.
     */
    private void calculate20RecordsInDataBlock() {

        // Runs only in recovery with a valid block position. The first block ending after the
        // window start is taken, and exactly one command is sent per call: the window checksum,
        // the erase, one re-sent line, or the checksum of the re-sent window.
        if (dataBlockIssueFound && dataBlockIssueFoundAt < dataBlocksIndexPairList.size()) {
            for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                Pair<Integer, String> dataBlockPair = dataBlocksIndexPairList.get(i);

                if (dataBlockPair.first > dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX) {

                    if (!dataBlockIssueFoundWithInDataBlock) {
                        // The window's first command is at list index marker + 2 - 20. Its hex
                        // characters 12 to 16, which uploadBinFileToHub reads as the line offset,
                        // go into the checksum command.
                        String data = allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX).substring(12, 16);

                        int noOfCommandForChecksum = dataBlockIssueFoundCounterMAX;

                        if (dataBlockPair.first < dataBlockIssueFoundTotalCommand) {
                            // A block ending inside the window shortens it. For example, block end
                            // 30 and window start 20 give |30 - 20| - 1 = 9 lines, 576 bytes, and
                            // mark this as the block's last window.
                            noOfCommandForChecksum = Math.abs(dataBlockPair.first - (dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX)) - 1;
                            isLastCheckSumForDataBlock = true;
                        }
                        //total bytes of the checked lines, 64 bytes per line, as 2 byte little endian hex
                        int dataBlockTotalBytesInDecimal = noOfCommandForChecksum * 64;
                        String dataBlockTotalBytesInHexString = Utils.decimalToHexString(dataBlockTotalBytesInDecimal);
                        String dataBlockTotalBytesInHexStringInEndiance = Utils.swap2Characters(append0InString(dataBlockTotalBytesInHexString));
                        String emptytwobyte = "0000";   //empty 2 bytes
                        String checkSumCommand = "5508" + dataBlockTotalBytesInHexStringInEndiance + emptytwobyte + data + "0000";
                        int startFrom = dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX;

                        int endTo = startFrom + noOfCommandForChecksum;
                        // Each line holds 128 hex characters of data, so a window starting at 20
                        // with 9 lines takes characters 2560 to 3712 of the block data.
                        String dataCommandsForChecksum = dataBlockPair.second.substring(startFrom * 128, endTo * 128);
                        nextCheckSumDataBlockForIssue = calculateChecksumOfAllData(dataCommandsForChecksum);
                        isSendCheckSumRequest = true;
                        sendDirModeOTACommand(checkSumCommand);
                        return;
                    } else if (!isNowSendDataCheckSumOfDataBlock) {
                        if (isEraseCommandNeedToSend) {
                            String data = allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX).substring(12, 16);

                            //size field of the erase command, as 2 byte little endian hex
                            int dataBlockTotalBytesInDecimal = dataBlockIssueFoundCounterMAX * 2;
                            // The erase size field is twice the window length, 40 for 20 lines.
                            String dataBlockTotalBytesInHexString = Utils.decimalToHexString(dataBlockTotalBytesInDecimal);
                            String dataBlockTotalBytesInHexStringInEndiance = Utils.swap2Characters(append0InString(dataBlockTotalBytesInHexString));
                            String checksumCommand = "5503" + dataBlockTotalBytesInHexStringInEndiance + "55AA" + data + "0000";
                            sendDirModeOTACommand(checksumCommand);
                            return;
                        }
                        // One line is re-sent per call and the marker advances. After 20 lines,
                        // for example from 40 to 60, the marker is a multiple of 20 and the next
                        // call sends the window checksum.
                        sendDirModeOTACommand(allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX));
                        dataBlockIssueFoundTotalCommand = dataBlockIssueFoundTotalCommand + 1;

                        isNowSendDataCheckSumOfDataBlock = (dataBlockIssueFoundTotalCommand) % dataBlockIssueFoundCounterMAX == 0;
                        return;
                    } else {
                        // Stepping back by 20 returns the marker to the re-sent window, for
                        // example from 60 to 40, whose checksum is then requested.
                        dataBlockIssueFoundTotalCommand = dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX;

                        if (dataBlockPair.first > dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX) {
                            String data = allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX).substring(12, 16);

                            int noOfCommandForChecksum = dataBlockIssueFoundCounterMAX;

                            if (dataBlockPair.first < dataBlockIssueFoundTotalCommand) {
                                noOfCommandForChecksum = Math.abs(dataBlockPair.first - (dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX)) - 1;
                                isLastCheckSumForDataBlock = true;
                            }
                            //total bytes of the checked lines, 64 bytes per line, as 2 byte little endian hex
                            int dataBlockTotalBytesInDecimal = noOfCommandForChecksum * 64;
                            String dataBlockTotalBytesInHexString = Utils.decimalToHexString(dataBlockTotalBytesInDecimal);
                            String dataBlockTotalBytesInHexStringInEndiance = Utils.swap2Characters(append0InString(dataBlockTotalBytesInHexString));
                            String emptytwobyte = "0000";   //empty 2 bytes
                            String checkSumCommand = "5508" + dataBlockTotalBytesInHexStringInEndiance + emptytwobyte + data + "0000";
                            int startFrom = dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX;

                            int endTo = startFrom + noOfCommandForChecksum;
                            String dataCommandsForChecksum = dataBlockPair.second.substring(startFrom * 128, endTo * 128);
                            nextCheckSumDataBlockForIssue = calculateChecksumOfAllData(dataCommandsForChecksum);
                            isSendCheckSumRequest = true;
                            sendDirModeOTACommand(checkSumCommand);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the next BLE command from the command list, or a checksum command when the
     * previous command closed a data block.
     */
    private void startSendingBLECommandsForOTA() {
        if (BLEConstant.connectionVerType != 40) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                // The BLE write queue is cleared before every send.
                Unito.getInstance().getBluetoothLEService().resetBLEQueue();
            }
            // Without BLE the update fails. The reset empties the command list, so the empty check
            // below then ends this call.
            if (Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) {
                String errorText = getString(R.string.ota_update_failed);
                resetAllVariableAndUpdateVersionScreen(errorText, true);
            }
        }

        if (allBLECommandsForFlashing.isEmpty()) {
            return;
        }

        // Recovery takes precedence over normal sending.
        if (dataBlockIssueFound) {
            calculate20RecordsInDataBlock();
            return;
        } else {
            // Outside recovery every recovery field goes back to its default, so a new recovery
            // starts from the first window.
            dataBlockIssueFound = false;
            isLastCheckSumForDataBlock = false;
            dataBlockIssueFoundWithInDataBlock = false;
            isEraseCommandNeedToSend = false;
            isNowSendDataCheckSumOfDataBlock = false;
            dataBlockIssueFoundTotalCommand = 20;
            dataBlockIssueFoundAt = 0;
            dataBlockIssueFoundCounterMAX = 20;
        }

        Log.i("DIR OTA", "executing command no " + lastCommandForOTACount);

        if (progressBarForDirOTA != null) {
            progressBarForDirOTA.setMax(allBLECommandsForFlashing.size());
        }
        setProgressBarForDirOTA();


        boolean canSendCheckSumData = false;
        if (nextCheckSumDataBlockCount != -1) {
            // When the pointer has just passed a block's last line, that block's checksum is
            // requested instead of the next line.
            if (nextCheckSumDataBlockCount == lastCommandForOTACount - 1) {
                for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                    Pair<Integer, String> dataBlock = dataBlocksIndexPairList.get(i);
                    if (dataBlock.first == lastCommandForOTACount - 1) {
                        Log.e("DIR OTA", "Data block found at " + (lastCommandForOTACount - 1));
                        Log.e("DIR OTA", "Command is " + allBLECommandsForFlashing.get(lastCommandForOTACount - 1));
                        nextCheckSumDataBlock = calculateChecksumOfAllData(dataBlock.second);
                        if (Unito.getInstance().getBluetoothLEService() != null || BLEConstant.connectionVerType == 40) {
                            //5508740000002F6000000000
                            canSendCheckSumData = true;
                            int startFrom = 0;
                            if (i != 0) {
                                // The address comes from the command at the previous block's end
                                // index, or from index 0 for the first block.
                                startFrom = dataBlocksIndexPairList.get(i - 1).first;
                            }

                            String data = allBLECommandsForFlashing.get(startFrom).substring(12, 16);
                            int index = i;
                            if (index != 0)
                                index = i - 1;
                            // Size in bytes is (end index - 1) * 64 for the block at index, which
                            // is the previous block unless this is the first. For a first block
                            // ending at 101 that gives 100 lines, 6400 bytes.
                            int dataBlockTotalBytesInDecimal = (dataBlocksIndexPairList.get(index).first + 1 - 2) * 64;
                            String dataBlockTotalBytesInHexString = Utils.decimalToHexString(dataBlockTotalBytesInDecimal);
                            String dataBlockTotalBytesInHexStringInEndiance = Utils.swap2Characters(append0InString(dataBlockTotalBytesInHexString));
                            String emptytwobyte = "0000";   //empty 2 bytes
                            String checkSumCommand = "5508" + dataBlockTotalBytesInHexStringInEndiance + emptytwobyte + data + "0000";
                            Log.e("DIR OTA", "checksum command is = " + checkSumCommand);
                            isSendCheckSumRequest = false;
                            sendDirModeOTACommand(checkSumCommand);
                            break;
                        } else {
                            String errorText = getString(R.string.ota_update_failed);
                            resetAllVariableAndUpdateVersionScreen(errorText, true);
                            canSendCheckSumData = true;
                        }
                    }
                }
            }
        }
        if (!canSendCheckSumData) {
            // While the pointer is at 0 or 1 of a started update and no checksum reply has
            // arrived, the queue is cleared, the pointer returns to 0, and
            // dirModeFlashRetryProcessRunnable re-sends the first command every second.
            if (lastCommandForOTACount <= 1 && Unito.getInstance().getSharedPreferences().getBoolean("IS_DIR_MODE_OTA_STARTED", false)) {
                if (!isDirModeRetryFlashProcessStarted) {
                    Unito.getInstance().getBluetoothLEService().resetBLEQueue();
                    lastCommandForOTACount = 0;
                    handlerDirModeRetryFlashProcess.postDelayed(dirModeFlashRetryProcessRunnable, 1000);
                }
            }
            isSendCheckSumRequest = false;
            // Sends the command at the pointer; the pointer moves only when its reply arrives.
            sendDirModeOTACommand(allBLECommandsForFlashing.get(lastCommandForOTACount));
        }
    }

    /**
     * To send the command to ble node and check for the node response.
     *
     * @param command hex string of the command that we have to send to node.
     */
    private void sendDirModeOTACommand(final String command) {
        // Near the end of the list in recovery, a command starting with 5509 is not sent; the
        // recovery window search restarts instead.
        if (dataBlockIssueFound) {
            if (dataBlockIssueFoundTotalCommand >= allBLECommandsForFlashing.size() - 2) {
                if (command.startsWith("5509")) {
                    dataBlockIssueFoundAt = 0;
                    calculate20RecordsInDataBlock();
                    return;
                }
            }
        }
        // Flashing works only over local BLE; any other source fails the update.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_INTERNAL) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, false);
        } else if ((Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) && BLEConstant.connectionVerType != 40) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, true);
        } else {
            byte[] request = Utils.hexStringToByteArray(command);
            // OTA frames carry their message id in bytes 2 and 3, one byte earlier than the other
            // requests in this class.
            Unito.getInstance().setHighMsg(request[2]);
            Unito.getInstance().setLowMsg(request[3]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);


            // Type 40 frames go through the VersionFragment on top instead of the BLE service.
            if (BLEConstant.connectionVerType == 40) {
                ((VersionFragment) getCurrentFragmentFromStack()).sendOtaData(request);
            } else {
                //noinspection ConstantConditions
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request);
            }
            Log.i("OTA_SMAP", Utils.bytesToHex(request));

            // Only checksum and erase requests are added to the visible log.
            if (request[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1 || (request[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_ERASE_1)) {
                if (otaLogAdapter != null)
                    otaLogAdapter.addLog(Utils.getOtaLogTime() + " Send: " + Utils.bytesToHex(request));
            }
            // Each send cancels any pending OTA timeout; a write arms a new one for its reply.
            handlerDirModeOTATimeOut.removeCallbacks(dirModeOTATimeOutRunnable);
            if (command.startsWith("5502"))
                handlerDirModeOTATimeOut.postDelayed(dirModeOTATimeOutRunnable, 10000);
        }

    }

    /**
     * First flash process request; dirModeFlashProcessRunnable re-sends it every 500 ms.
     */
    public void startDirModeFlashProcess() {
        dirModeFlashProcessCount = 1;
        getDirModeFlashProcess();
        handlerDirModeFlashProcess.postDelayed(dirModeFlashProcessRunnable, 500);
    }

    //Check for local bluetooth is ON or OFF:
    public boolean isBluetoothEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    public void getDirModeFlashProcess() {
        // Over an external source only the dialogs close, with no error shown.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_INTERNAL) {
            dismissProvisioningProgressDialog();
        } else if ((Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) && BLEConstant.connectionVerType != 40) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, true);
        } else {
            // Flash process request; the reply arrives in the DIR_MODE_FLASH_PROCESS branch.
            byte[] request = BLEConstant.getRequestForDirModeFlashProcess();
            Unito.getInstance().setHighMsg(request[3]);
            Unito.getInstance().setLowMsg(request[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_DIR_MODE_FLASH_PROCESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);

            if (BLEConstant.connectionVerType == 40) {
                ((VersionFragment) getCurrentFragmentFromStack()).sendOtaData(request);
            } else {
                //noinspection ConstantConditions
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request);
            }
        }
    }

    /**
     * Sends the HUB mode flash process request to the node.
     */
    public void getHUbModeFlashProcess() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_INTERNAL) {
            dismissProvisioningProgressDialog();
        } else if ((Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) && BLEConstant.connectionVerType != 40) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, true);
        } else {
            // Sent on the first flash ACK, just before flashing starts. Unlike the direct request,
            // it has no type 40 path.
            byte[] request = BLEConstant.getRequestForHUBModeFlashProcess();
            Unito.getInstance().setHighMsg(request[3]);
            Unito.getInstance().setLowMsg(request[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_DIR_MODE_FLASH_PROCESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            //noinspection ConstantConditions
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request);
        }
    }

    @Override
    public int defineLayoutResource() {
        return R.layout.activity_home;
    }


    /**
     *
     * @return - TRUE if file upload is success , FALSE if not success.
     */
    private boolean uploadBinFileToHub() {
        // Runs on the background task's thread, so failures are reported through runOnUiThread.
        // Each line is command hex followed by a two-character checksum. A line whose recomputed
        // checksum differs makes the whole file be read again, with at most three reads in all.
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

                        // The line without its last two characters is recomputed with
                        // Utils.addSingleLineCheckSum. The line is valid only when the result
                        // equals it, ignoring case.
                        String updatedCommand = Utils.addSingleLineCheckSum(commandAfterRemodingCheckSum);

                        if (command.equalsIgnoreCase(updatedCommand)) {
                            //mean checksum is added correctly and correct bin file is been downloaded .

                            indexOfCommandsForSequence++;
                            allBLECommandsForFlashing.add(commandAfterRemodingCheckSum);

                            String commandID = updatedCommand.substring(4, 8);
                            // Data lines carry 4000 at hex 4 to 8 and 55AA at hex 8 to 12. Other
                            // lines are kept as commands but add nothing to checksums or blocks.
                            if (commandID.equalsIgnoreCase("4000")) {
                                String headerID = updatedCommand.substring(8, 12);
                                if (headerID.equalsIgnoreCase("55AA")) {
                                    //command is valid for calculation....
                                    if (isFirstDataCommand) {
                                        // The data of the first data line, from hex 20, starts
                                        // totalChecksum.
                                        String checkSum = commandAfterRemodingCheckSum;

                                        Log.e("Checksum", ": " + checkSum.substring(20) + " : : " + UtilsKt.totalChecksum(checkSum.substring(20)) % 65536);

                                        checkSum = checkSum.substring(20);
                                        totalChecksum = (totalChecksum + UtilsKt.totalChecksum(checkSum)) % 65536;

                                    } else {
                                        //checking index contagious
                                        try {
                                            // The list already holds the current line, so the
                                            // previous one is at size minus 2. Its length and
                                            // offset are two-byte fields read with their bytes
                                            // swapped.
                                            String lastCommand = allBLECommandsForFlashing.get(allBLECommandsForFlashing.size() - 2);
                                            String lengthFofLastCommand = lastCommand.substring(14, 16) + lastCommand.substring(12, 14);
                                            int lengthOfLastCommandInDecimal = Integer.parseInt(Utils.hexToBin(lengthFofLastCommand));

                                            String indexOfLastCommand = lastCommand.substring(6, 8) + lastCommand.substring(4, 6);
                                            int indexOfLastCommandInDecimal = Integer.parseInt(Utils.hexToBin(indexOfLastCommand));

                                            String indexOfCurrentCommand = updatedCommand.substring(14, 16) + updatedCommand.substring(12, 14);
                                            int indexOfCurrentCommandInDecimal = Integer.parseInt(Utils.hexToBin(indexOfCurrentCommand));

                                            // Lines are contiguous when the previous offset plus
                                            // its length equals this offset. For example, offset
                                            // 256 with length 64 must be followed by 320.
                                            if (((indexOfLastCommandInDecimal + lengthOfLastCommandInDecimal) == indexOfCurrentCommandInDecimal)) {
                                                //mean contagious data.

                                                //checking for last packet
                                                if ((indexOfCurrentCommandInDecimal + 64) == 65536 ||
                                                        !commands[indexOfCommandsForSequence + 1].startsWith("5508")) {

                                                    // Only this line is added when it ends exactly at
                                                    // 65536, or when the next line does not start with
                                                    // 5508.
                                                    String checkSum = commandAfterRemodingCheckSum;

                                                    checkSum = checkSum.substring(20);

                                                    totalChecksum = (totalChecksum + UtilsKt.totalChecksum(checkSum)) % 65536;

                                                } else {
                                                    //last packet, filling the remaining blank blocks.
                                                    String checkSum = commandAfterRemodingCheckSum;

                                                    checkSum = checkSum.substring(20);

                                                    totalChecksum = (totalChecksum + UtilsKt.totalChecksum(checkSum)) % 65536;

                                                    // Filler blocks up to 65536 are added to the
                                                    // checksum. Offset 65280 leaves 256 bytes, 4 blocks,
                                                    // and the loop adds 3 of them.
                                                    int numberOfBlankBlock = (65536 - indexOfCurrentCommandInDecimal) / 64;
                                                    for (int inx = 1; inx <= numberOfBlankBlock - 1; inx++) {
                                                        totalChecksum = (totalChecksum + UtilsKt.totalChecksum(UtilsKt.getHolsData())) % 65536;
                                                    }


                                                }

                                            } else {
                                                //not contagious, adding blank blocks for the gap.
                                                Pair<Integer, String> blackData = new Pair<>(indexOfCommandsForSequence - 1, allDataOfCommands);
                                                // A gap closes the current block at the previous
                                                // line's index and starts collecting a new one.
                                                dataBlocksIndexPairList.add(blackData);
                                                allDataOfCommands = "";

                                                // Filler count for the gap, for example ((512 - 64)
                                                // / 64) - 1 = 6.
                                                int numberOfBlackSection = ((indexOfCurrentCommandInDecimal - lengthOfLastCommandInDecimal) / 64) - 1;
                                                for (int index = 1; index <= numberOfBlackSection; index++) {
                                                    totalChecksum = (totalChecksum + UtilsKt.totalChecksum(UtilsKt.getHolsData())) % 65536;
                                                }

                                                totalChecksum = (totalChecksum + UtilsKt.totalChecksum(commandAfterRemodingCheckSum.substring(20))) % 65536;

                                                Log.e("DIR OTA", "is contagious = 1 at " + (indexOfCommandsForSequence - 1) +
                                                        " lastCommand is " + lastCommand);
                                            }
                                        } catch (Exception e) {
                                            // Any failure while reading these fields counts as a
                                            // bad read, and the file is read again.
                                            noOfRetryForFileCheckSum++;
                                            return uploadBinFileToHub();
                                        }
                                    }

                                    // The data hex between header and checksum is collected into
                                    // the current block.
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
                            return uploadBinFileToHub();
                        }
                    }

                    // The last block ends at the index of the final line.
                    Pair<Integer, String> blackData = new Pair<>(indexOfCommandsForSequence, allDataOfCommands);
                    dataBlocksIndexPairList.add(blackData);

                     Log.e("DIR OTA", "data block size = " + dataBlocksIndexPairList.size());

                    Log.e("Total Checksum", "::" + totalChecksum + " : : " + Utils.getLongDecimalToHexString(totalChecksum));


                    //bin file checksum of every data block.
                    for (int index = 0; index < dataBlocksIndexPairList.size(); index++) {
                        try {
                            String dataToBeWriteInBLE = calculateChecksumOfAllData(dataBlocksIndexPairList.get(index).second);

                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false));
                            return false;
                        }
                    }

                    return true;

                } else {
                    // Too many bad reads fail the update.
                    runOnUiThread(() -> resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false));
                    return false;
                }


            }
        } else {
            // A missing file fails the update. An empty file returns false here without a dialog
            // of its own.
            runOnUiThread(() -> resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_file_not_found):getString(R.string.ota_update_failed),false));
        }
        return false;
    }


    /**
     * Sums the data as 16-bit words read low byte first. Each 4 hex characters form two bytes, the
     * second weighted by 256, and the running sum wraps at 65536. Pairs that parse to 52 and 18
     * give 52 + 18 * 256 = 4660, and a sum of 65000 plus 1000 wraps to 464. The result is hex,
     * uppercased and padded to four characters. A malformed pair posts a failure reset, but the
     * loop continues.
     */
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
                runOnUiThread(() -> resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false));
            }catch (StringIndexOutOfBoundsException nfe){
                nfe.printStackTrace();
                runOnUiThread(() -> resetAllVariableAndUpdateVersionScreen(isTestMSGEnabled?getString(R.string.alert_checksum_error):getString(R.string.ota_update_failed),false));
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
        // For example, 2F becomes 002F, and an empty input or one longer than four characters
        // gives 0000.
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


    /**
     * Stores the callback, then needs storage permission, a saved record for the MAC and a
     * network. Verification runs only when a hub token is stored for that same MAC.
     */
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

    /**
     * Returns true only when write storage permission is already granted. Otherwise it requests
     * the permission with code 100, after an explanation dialog when the system suggests one, and
     * returns false at once.
     */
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

    /**
     * Copies the saved record for this hub into preferences and returns true. An empty record
     * reports false to the callback; a record that fails to parse returns false without calling
     * it.
     */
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

    /**
     * Verification for provisioning with source Splash. It shows progress and reports the parse
     * result, or false on error, to the stored callback.
     */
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
                        // A null data field becomes the JSON text null, which neither JSONObject
                        // nor JSONArray accepts, so the result is false.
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

    /**
     * Download for type 40 updates. A URL containing .bin is saved under a fixed hub file name and
     * any other URL under a fixed water system name. The path is recorded for the
     * download-complete handling.
     */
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

    /**
     * Cancels only the latest network request.
     */
    public void disposeFwUpdateApi() {
        if (disposable != null)
            disposable.dispose();
    }

    /**
     * Parses the command file off the main thread and reports the result on the main thread.
     */
    final class AsyncTaskPutFile extends CustomAsyncTask<Void, Void, Boolean> {

        public AsyncTaskPutFile(LifecycleOwner lifecycleOwner) {
            super(lifecycleOwner);
        }

        @Override
        protected Object doInBackground(Void[] params, Continuation<? super Boolean> continuation) {
            // Each run starts with a fresh read counter.
            noOfRetryForFileCheckSum = 1;
            return uploadBinFileToHub();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                // In direct mode a successful parse saves the file path for later updates and
                // marks a water system update as available.
                if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_DIRECT) {
                    //we need to save bin file detail for next usage.
                    if (!TextUtils.isEmpty(downloadedBinFilePath)) {
                        String oldPreviousBinFilePath = Unito.getInstance().getSharedPreferences().getString("DIR_MODE_OTA_FILE_PATH", "");
                        // An older file at a different path is deleted, so only the current file
                        // is kept.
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
                // A failed parse deletes the file and shows the failure dialog.
                File file = new File(downloadedBinFilePath);
                file.delete();

                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.version_update_failed),HomeActivity.this);
                dismissProvisioningProgressDialog();
            }
        }

    }
}
