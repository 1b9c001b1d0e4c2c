package com.app.unito.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.NotificationUtils;
import com.app.unito.common.PREF;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.model.DirPushNotificationModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.base.BaseActivity;
import com.app.unito.view.fragment.CommunicationFragment;
import com.app.unito.view.fragment.DashboardFragment;
import com.app.unito.view.fragment.DeviceConnectionFragment;
import com.app.unito.view.fragment.FlavorParametersFragment;
import com.app.unito.view.fragment.IntervalFragment;
import com.app.unito.view.fragment.SetSodaSettingsFragment;
import com.app.unito.view.fragment.SetUpHubFragment;
import com.app.unito.view.fragment.SterializationDaysFragment;
import com.app.unito.view.fragment.SterilizationAddTimeFragment;
import com.app.unito.view.fragment.TimerDaysFragment;
import com.app.unito.view.fragment.TimerFragment;
import com.app.unito.view.fragment.VersionFragment;
import java.util.ArrayList;

/**
 * Host for the home fragments. It routes toolbar clicks to the fragment on top, decides whether
 * provisioning is allowed from the connection mode, and holds the state of a firmware update sent
 * in blocks with checksum retries.
 */
public class HomeActivity extends BaseActivity {
    private TextView tvAction, tvDone;
    private LinearLayout llBack;
    private ImageView imgLogoRight;

    private long lastClickedTime = 0L;
    private KProgressHUD progressDialog = null;
    public AlertDialog alertDialogForOTAError;

    final ArrayList<String> allBLECommandsForFlashing = new ArrayList<>();
    final ArrayList<Pair<Integer, String>> dataBlocksIndexPairList = new ArrayList<>();


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A second click within 1000 ms of the last accepted one is dropped for every view,
        // including back and toolbar actions; the timestamp is only updated when a click is
        // accepted.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000L) {
            return;
        }
        lastClickedTime = SystemClock.elapsedRealtime();
        if (v == llBack) {
            Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
            if (currentFragmentFromStack != null) {
                // With Done enabled the flavor or soda settings screen holds unsaved edits, so
                // back asks that fragment to show its confirmation dialog instead of leaving.
                if (currentFragmentFromStack instanceof FlavorParametersFragment && currentFragmentFromStack.isVisible() && tvDone.isEnabled()) {
                    ((FlavorParametersFragment) currentFragmentFromStack).openAlertDialog();
                } else if (currentFragmentFromStack instanceof SetSodaSettingsFragment && currentFragmentFromStack.isVisible() && tvDone.isEnabled()) {
                    ((SetSodaSettingsFragment) currentFragmentFromStack).openAlertDialog();
                } else {
                    onBackPressed();
                }
            }
        } else if (v == tvAction) {
            // The action text maps to a different operation per visible fragment; a fragment not
            // listed here, or one that is not visible, makes the click do nothing.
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
            // The right logo icon is dispatched the same way: refresh, add interval or version
            // refresh depending on the fragment on top.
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
            // Done saves only on the flavor or soda settings screens; other fragments ignore it.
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


    @Override
    public void onBackPressed() {
        Log.e("HomeActivity", "onBackPressed ::: ");
        Fragment currentFragmentFromStack = getCurrentFragmentFromStack();

        // On the version screen back only disconnects BLE devices and never pops or finishes here.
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
                // With an empty back stack the default handling would not pop a fragment, so the
                // activity is finished directly.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    super.onBackPressed();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Outside direct app mode the water system always counts as paired. In direct mode a missing
     * or disconnected BLE service means not paired, old hardware always counts as paired, and
     * otherwise the stored pairing flag decides, false when unset.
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
     * Both addresses fall back to an empty string, so when neither is stored they compare equal
     * and this returns true.
     */
    public boolean compareHub() {
        return Unito.getInstance().getSharedPreferences().getString("CONNECTED_HUB_MAC_ADDRESS", "").equalsIgnoreCase(Unito.getInstance().getSharedPreferences().getString("HUB_MAC_ADDRESS", ""));
    }

    /**
     * Provisioning is allowed in three cases: the device is connected (or the mode is not direct)
     * and technical mode, a matching hub or a paired water system permits it; or, in direct mode,
     * BLE is connected and pairing is skipped or present; or MQTT is connected.
     */
    public boolean checkProvisioningAllowFunction(boolean isSkipPairing) {
        SharedPreferences sharedPreferences = Unito.getInstance().getSharedPreferences();
        boolean isTechnicalMode = sharedPreferences.getBoolean("ISTECHNICALMODE", false);
        boolean isDeviceConnected;
        boolean isAllowProvisioning;
        boolean isOneDirectAppMode = BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT;

        isDeviceConnected = isDeviceConnected(isSkipPairing);
        isAllowProvisioning = (isTechnicalMode || (!isOneDirectAppMode && compareHub()) || (isOneDirectAppMode && checkWaterSystemPaired()));
        // The second clause calls the BLE service without a null check, so in direct mode a
        // missing service throws here rather than returning false.
        return ((!isOneDirectAppMode || isDeviceConnected) && isAllowProvisioning)
                || ((BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) &&
                Unito.getInstance().getBluetoothLEService().isDeviceConnected() && (isSkipPairing || checkWaterSystemPaired()))
                || ((Unito.getInstance().isMQTTConnect()));

    }

    /**
     * With the partial flag a socket or BLE link is enough. Cloud mode also accepts MQTT. Other
     * modes accept socket or BLE for old hardware, but otherwise also need the stored SMAPS
     * connected flag. Any exception, such as a missing BLE service, yields false.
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
        switch (requestCode) {
            // Request code 99 is the location permission request; coarse location is checked again
            // before scanning starts, and a denial shows an alert instead.
            case 99: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Fragment currentFragmentFromStack = getCurrentFragmentFromStack();
                    if (currentFragmentFromStack != null && currentFragmentFromStack instanceof DeviceConnectionFragment && currentFragmentFromStack.isVisible()) {
                        DeviceConnectionFragment deviceConnection = (DeviceConnectionFragment) currentFragmentFromStack;
                        // Scanning needs Bluetooth on, so it is initialised and refreshed
                        // periodically only then; otherwise the user is asked to enable it.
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
     * The same request goes over BLE when the stored source is internal (the default) and to the
     * cloud otherwise. Bytes 3 and 4 of the command and the page and category are stored first so
     * the reply can be matched to this request.
     */
    public void getHubIPAddress() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // With no BLE service in internal mode nothing is sent and no state is set.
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

    public void showErrorDialog(String title, String msg, final Context context) {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);
        // Pressing OK also pops the fragment back stack, so the error closes the screen that
        // raised it.
        builder.setNeutralButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        Dialog dlg = builder.create();
        // The context is cast to Activity, so it must be one; no dialog is shown once it is
        // finishing.
        if (!((Activity) context).isFinishing()) {
            if (!dlg.isShowing()) {
                builder.show();
            }
        }
    }

    public void displayProgressDialog() {
        progressDialog = Utils.displayFancyProgressDialog(this, "");

    }

    public void dismissProvisioningProgressDialog() {
        Utils.dismissFancyProgressDialog(progressDialog);
        dismissProgressDialogForDirOTA();
    }

    /**
     * Does the same as dismissProvisioningProgressDialog.
     */
    public void dismissProgressDialog_40() {
        Utils.dismissFancyProgressDialog(progressDialog);
        dismissProgressDialogForDirOTA();
    }


    /**
     * Removing any pending run before posting means repeated calls within 500 ms show the time
     * dialog once.
     */
    private void showTimeDifferentDialogWithDelay() {
        try {
            timeDelayHandler.removeCallbacks(timeDelayRunner);
            timeDelayHandler.postDelayed(timeDelayRunner, 500);
        } catch (Exception ignored) {

        }
    }


    int noOfRetryForFileCheckSum = 1;
    private boolean versionCheckingOnly = true;
    private int noOfOTACommandTry = 0;
    private int lastCommandForOTACount = 0;

    Runnable newFWVersionRunnable;
    private boolean isStartedFlashingWithCommands = false;

    private int nextCheckSumDataBlockCount;
    private String nextCheckSumDataBlockForIssue = "";
    private boolean dataBlockIssueFound = false;
    private boolean isLastCheckSumForDataBlock = false;
    private boolean dataBlockIssueFoundWithInDataBlock = false;
    private boolean isEraseCommandNeedToSend = false;
    private boolean isNowSendDataCheckSumOfDataBlock = false;

    private int dataBlockIssueFoundTotalCommand = 20;
    private int dataBlockIssueFoundAt = 0;
    private int dataBlockIssueFoundCounterMAX = 20;

    private final Handler handlerNewFWVersion = new Handler();
    private final Handler timeDelayHandler;
    private final Runnable timeDelayRunner;


    public boolean isTestEnabled = true;

    /**
     * Only the first notification entry with message code "0e" is sent. Its body comes from a
     * string resource named by the lowercased key, falling back to the entry's mid body if that
     * lookup throws.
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
        // The stored flag is cleared before the reset, so the update is no longer treated as
        // running when the version screen reloads.
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_DIR_MODE_OTA_STARTED", false).apply();
        resetAllVariablesAfterOTA();
        if (getCurrentFragmentFromStack() != null && getCurrentFragmentFromStack() instanceof VersionFragment) {
            ((VersionFragment) getCurrentFragmentFromStack()).callEntryFunctionOfVersionScreen(true);
        }
    }


    private void resetAllVariableAndUpdateVersionScreen(String message, boolean isNoBLE) {
        // Without a BLE service, with Bluetooth off, or when isNoBLE is set, the given message is
        // replaced by the BLE disconnected text.
        if (Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable() || isNoBLE) {
            message = getString(R.string.alert_ble_disconnected, getString(R.string.ota_update_failed));
        }
        AlertDialog alertDialog = Utils.displayDialogNormalMessage(getString(R.string.app_name), message, this);

        // The dialog is kept so it can be closed later; a null result leaves the previous
        // reference in place.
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
     * Puts every flashing field back to its start value and restarts DIR notifications. A later
     * call posts another delayed check without removing the earlier one.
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

        // -1 means no checksum data block is pending yet.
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

    String allDataOfCommands = "";
}
