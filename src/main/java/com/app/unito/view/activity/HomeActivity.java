package com.app.unito.view.activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.app.unito.alarm.broadcast.ClockTimeDiffTwoDaysBroadcast;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.view.adapter.OtaLogAdapter;
import com.app.unito.view.base.BaseActivity;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

    /**
     * Callback that receives a single flag saying whether provisioning succeeded.
     */
    public interface ProvisioningStatus {
        void provisioning(boolean isProvisionOK);
    }

    // Progress Dialog
    private ProgressBar progressBarForDirOTA;
    private Dialog progressDialogForDirOTA;
    private AlertDialog alertDialogTimeDelay;
    public AlertDialog alertDialogForOTAError;
    public boolean isESPOTA;
    public boolean fromResetProvision = false;
    private LinearLayout llBack;
    private TextView tvToolbarHeader, tvDone, tvLeftAction;
    private ImageView imgLogoLeft, imgLogoRight;
    /**
     * Each no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    private final Handler handlerDirNotification = new Handler();
    private final Handler handlerNewFWVersion = new Handler();
    private final Handler handlerNewFWVersionForHUB = new Handler();

    /**
     * Flash, timeout and retry each have their own Handler, so clearing the callbacks on one
     * leaves the runnables queued on the others untouched.
     */
    private final Handler handlerDirModeFlashProcess = new Handler();
    private final Handler handlerDirModeOTATimeOut = new Handler();
    private final Handler handlerDirModeRetryFlashProcess = new Handler();
    private int dirModeFlashProcessCount = 0;

    public boolean isTestEnabled = true;
    public boolean isTestMSGEnabled = true;
    /**
     * This counter starts at 1, not 0.
     */
    private int dirPushNotificationCount = 1;
    /**
     * These final fields have no initializer here, so Java requires every constructor to assign
     * each one exactly once.
     */
    private final Handler timeDelayHandler;
    private final ClockTimeDiffTwoDaysBroadcast clockTimeDiffTwoDaysBroadcast;
    private BluetoothAdapter mBluetoothAdapter;
    private RecyclerView otaLogRecyclerView;
    private OtaLogAdapter otaLogAdapter;
    /**
     * Both click timestamps start at zero, so any comparison against the current time treats the
     * first click as long after the previous one.
     */
    private long mLastClickTime = 0;
    /**
     * Both versions start as "0" until a real value is stored, so they are never null.
     */
    private String versionFWHUB = "0", versionFWWaterSystem = "0";
    private long lastClickedTime = 0L;
    private String lastClickedSystemType;
    private String message;
    private TextView tvAction;
    private KProgressHUD progressDialog;
    private final Runnable timeDelayRunner;
    private boolean isNewFWAvailableForWaterSystem;
    private boolean isNewFWAvailableForHub;
    private ProvisioningStatus provisioningStatus;
    private boolean versionCheckingOnly, isUserClickedOnRefreshButton;

    private final BroadcastReceiver mobileDeviceTimeChangeStateBroadcast;

    private final BroadcastReceiver bluetoothStateBroadcast;
    final BroadcastReceiver broadcastReceiver;
    final Runnable userIdleRunnable;
    Runnable dirNotificationRunnable;
    Runnable newFWVersionRunnable;
    Runnable newFWVersionRunnableForHUB;

    private Disposable disposable;


    /**
     * The list reference is final and cannot be replaced, but its contents can still change.
     */
    private final ArrayList<String> otaLogArrayList;

    private BluetoothGatt bluetoothGatt;

    String downloadedBinFilePath;
    long downloadedBinFileLength;
    String downloadedBinFileHash;

    private int noOfOTACommandTry;
    private int noOfEraseOTACommand;
    private boolean isGetBaseURLCalledInDIRMode;

    private long totalChecksum;

    final Handler handlerForDownloadFile;
    final Runnable runnableForDownloadFile;
    private final AsyncTaskPutFile asyncTaskPutFile;

    long downloadManagerId;

    Runnable dirModeFlashProcessRunnable;
    private boolean isStartedFlashingWithCommands;
    private int lastCommandForOTACount;
    private int noOfOTARetryCommandCount;
    private boolean isDirModeRetryFlashProcessStarted;
    Runnable dirModeFlashRetryProcessRunnable;
    private int nextCheckSumDataBlockCount;
    private String nextCheckSumDataBlock;
    private String nextCheckSumDataBlockForIssue;
    private boolean dataBlockIssueFound;
    private boolean isLastCheckSumForDataBlock;
    private boolean dataBlockIssueFoundWithInDataBlock;
    private boolean isEraseCommandNeedToSend;
    private boolean isNowSendDataCheckSumOfDataBlock;
    private int dataBlockIssueFoundTotalCommand;
    private int dataBlockIssueFoundAt;
    private int dataBlockIssueFoundCounterMAX;
    private boolean isSendCheckSumRequest;
    Runnable dirModeOTATimeOutRunnable;
    int noOfRetryForFileCheckSum;
    int maxOfRetryForFileCheckSum;

    final ArrayList<String> allBLECommandsForFlashing;
    /**
     * Each entry pairs an Integer with a String, so the index stays next to the data block it
     * belongs to.
     */
    final ArrayList<Pair<Integer, String>> dataBlocksIndexPairList;
    String allDataOfCommands;

}
