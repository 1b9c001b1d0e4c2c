package com.app.unito.view.activity;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.widget.ProgressBar;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.OtaLogAdapter;
import com.app.unito.view.base.BaseActivity;
import com.app.unito.view.fragment.VersionFragment;

import java.io.File;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

    private final Handler handlerNewFWVersion = new Handler();
    private final Handler handlerDirModeFlashProcess = new Handler();
    private final Handler handlerDirModeOTATimeOut = new Handler();
    private final Handler handlerDirModeRetryFlashProcess = new Handler();
    Runnable newFWVersionRunnable;
    private int dirModeFlashProcessCount = 0;
    Runnable dirModeFlashProcessRunnable;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isStartedFlashingWithCommands;
    private int lastCommandForOTACount;
    private boolean isDirModeRetryFlashProcessStarted;
    Runnable dirModeFlashRetryProcessRunnable;
    private boolean dataBlockIssueFound;
    private String nextCheckSumDataBlock;
    private String nextCheckSumDataBlockForIssue;
    private boolean isLastCheckSumForDataBlock;
    private boolean dataBlockIssueFoundWithInDataBlock;
    private boolean isEraseCommandNeedToSend;
    private boolean isNowSendDataCheckSumOfDataBlock;
    private int dataBlockIssueFoundTotalCommand;
    private int dataBlockIssueFoundAt;
    private int dataBlockIssueFoundCounterMAX; //Maximum number of commands sent before a checksum command.
    private boolean isSendCheckSumRequest;
    private boolean versionCheckingOnly;
    String downloadedBinFilePath;
    private int nextCheckSumDataBlockCount;
    Runnable dirModeOTATimeOutRunnable;
    final ArrayList<String> allBLECommandsForFlashing;
    final ArrayList<Pair<Integer, String>> dataBlocksIndexPairList;
    private ProgressBar progressBarForDirOTA;
    private final AsyncTaskPutFile asyncTaskPutFile;
    private OtaLogAdapter otaLogAdapter;

    /*
     * start of the Directly mode OTA flashing process
     * */
    public void startFlashingCommandsForOTA() {
        displayProgressDialogForDirOTA();
        stopDirNotification();
        handlerNewFWVersion.removeCallbacks(newFWVersionRunnable);
        isStartedFlashingWithCommands = false;

        //when user forcefully cancel old OTA procedure and again try to upgrade latest fw.
        if (!Unito.getInstance().getSharedPreferences().getBoolean("IS_DIR_MODE_OTA_STARTED", false)) {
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
            // A value of -1 means no block checksum is expected until it is set again, so a new
            // upload never reuses an old block position.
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
        int timeDelayToStartOTA = 0;
        // Non-40 connections wait 10 seconds before the first command so the node can get ready.
        // Type 40 starts at once.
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
        // The flag is set even while the delayed start is still pending, so repeated calls within
        // the delay never schedule a second run.
        isStartedFlashingWithCommands = true;
    }

    /**
     * Builds and sends the next command of the retry flow for the data block that holds
     * dataBlockIssueFoundTotalCommand. Each data line is 64 bytes, that is 128 hex characters.
     */
    private void calculate20RecordsInDataBlock() {

        // The retry flow works only while a checksum issue is flagged, and it scans for the first
        // block that ends after the current window start.
        if (dataBlockIssueFound && dataBlockIssueFoundAt < dataBlocksIndexPairList.size()) {
            for (int i = 0; i < dataBlocksIndexPairList.size(); i++) {
                Pair<Integer, String> dataBlockPair = dataBlocksIndexPairList.get(i);

                if (dataBlockPair.first > dataBlockIssueFoundTotalCommand - dataBlockIssueFoundCounterMAX) {

                    if (!dataBlockIssueFoundWithInDataBlock) {
                        // The line at index (TotalCommand + 2 - CounterMAX) supplies the 2 byte
                        // address field, hex characters 12 to 16, of the first line in the window
                        // being rechecked; the +2 skips the two commands that precede the data
                        // lines in the list.
                        String data = allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX).substring(12, 16);

                        int noOfCommandForChecksum = dataBlockIssueFoundCounterMAX;

                        if (dataBlockPair.first < dataBlockIssueFoundTotalCommand) {
                            // A block that ends inside the window is checked only up to its end.
                            // For example, with TotalCommand 40, CounterMAX 20 and a block ending
                            // at 35, the count is |35 - 20| - 1 = 14 lines, and this is marked as
                            // the block's last checksum.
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
                        // Each data line is 128 hex characters, so the window from startFrom to
                        // endTo is cut straight out of the block's joined hex string. The block
                        // string must be long enough, or substring throws.
                        String dataCommandsForChecksum = dataBlockPair.second.substring(startFrom * 128, endTo * 128);
                        nextCheckSumDataBlockForIssue = calculateChecksumOfAllData(dataCommandsForChecksum);
                        // This flag marks the checksum as belonging to the retry flow, so the
                        // reply is compared against nextCheckSumDataBlockForIssue and not against
                        // nextCheckSumDataBlock.
                        isSendCheckSumRequest = true;
                        sendDirModeOTACommand(checkSumCommand);
                        return;
                    } else if (!isNowSendDataCheckSumOfDataBlock) {
                        if (isEraseCommandNeedToSend) {
                            String data = allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX).substring(12, 16);

                            //size field of the erase command, as 2 byte little endian hex
                            int dataBlockTotalBytesInDecimal = dataBlockIssueFoundCounterMAX * 2;
                            String dataBlockTotalBytesInHexString = Utils.decimalToHexString(dataBlockTotalBytesInDecimal);
                            String dataBlockTotalBytesInHexStringInEndiance = Utils.swap2Characters(append0InString(dataBlockTotalBytesInHexString));
                            String checksumCommand = "5503" + dataBlockTotalBytesInHexStringInEndiance + "55AA" + data + "0000";
                            sendDirModeOTACommand(checksumCommand);
                            return;
                        }
                        sendDirModeOTACommand(allBLECommandsForFlashing.get(dataBlockIssueFoundTotalCommand + 2 - dataBlockIssueFoundCounterMAX));
                        // Resending advances one line at a time. After each multiple of
                        // CounterMAX, the next call takes the checksum branch below.
                        dataBlockIssueFoundTotalCommand = dataBlockIssueFoundTotalCommand + 1;

                        // The check is true only when the counter lands exactly on a multiple of
                        // CounterMAX, for example at 20, 40 or 60.
                        isNowSendDataCheckSumOfDataBlock = (dataBlockIssueFoundTotalCommand) % dataBlockIssueFoundCounterMAX == 0;
                        return;
                    } else {
                        // This steps back one window so that the checksum covers the lines that
                        // were just resent.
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
                Unito.getInstance().getBluetoothLEService().resetBLEQueue();
            }
            if (Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) {
                String errorText = getString(R.string.ota_update_failed);
                resetAllVariableAndUpdateVersionScreen(errorText, true);
            }
        }

        if (allBLECommandsForFlashing.isEmpty()) {
            return;
        }

        if (dataBlockIssueFound) {
            calculate20RecordsInDataBlock();
            return;
        } else {
            // These resets run only when no retry is in progress and restore the retry defaults: a
            // window of 20 lines, starting after the first 20 commands.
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
            // A block checksum is sent only right after the command recorded as the end of a block
            // has been sent, that is, when the block's last index equals lastCommandForOTACount -
            // 1.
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
                                // The address is taken from the line where the previous block
                                // ended; the first block starts at command 0.
                                startFrom = dataBlocksIndexPairList.get(i - 1).first;
                            }

                            String data = allBLECommandsForFlashing.get(startFrom).substring(12, 16);
                            int index = i;
                            if (index != 0)
                                index = i - 1;
                            // This uses the previous block's end index, or the first block's own
                            // end when i is 0. It counts (end + 1 - 2) lines of 64 bytes, which
                            // leaves out the two commands that come before the data. For example,
                            // end 21 gives 20 * 64 = 1280 bytes.
                            int dataBlockTotalBytesInDecimal = (dataBlocksIndexPairList.get(index).first + 1 - 2) * 64;
                            String dataBlockTotalBytesInHexString = Utils.decimalToHexString(dataBlockTotalBytesInDecimal);
                            // Unlike the retry flow, the value is not padded here, so a size of 1
                            // to 3 hex digits is swapped without padding.
                            String dataBlockTotalBytesInHexStringInEndiance = Utils.swap2Characters(dataBlockTotalBytesInHexString);
                            String emptytwobyte = "0000";   //empty 2 bytes
                            String checkSumCommand = "5508" + dataBlockTotalBytesInHexStringInEndiance + emptytwobyte + data + "0000";
                            Log.e("DIR OTA", "checksum command is = " + checkSumCommand);
                            isSendCheckSumRequest = false;
                            sendDirModeOTACommand(checkSumCommand);
                            break;
                        } else {
                            String errorText = getString(R.string.ota_update_failed);
                            resetAllVariableAndUpdateVersionScreen(errorText, true);
                            // This is set so that no data command is sent after the failure reset.
                            canSendCheckSumData = true;
                        }
                    }
                }
            }
        }
        if (!canSendCheckSumData) {
            // While still on the first commands of an OTA run marked as started, a single retry of
            // the flash process is scheduled for one second later. The
            // isDirModeRetryFlashProcessStarted flag keeps it from being queued again.
            if (lastCommandForOTACount <= 1 && Unito.getInstance().getSharedPreferences().getBoolean("IS_DIR_MODE_OTA_STARTED", false)) {
                if (!isDirModeRetryFlashProcessStarted) {
                    // There is no null check on the service here, unlike the one at the top of
                    // this method.
                    Unito.getInstance().getBluetoothLEService().resetBLEQueue();
                    lastCommandForOTACount = 0;
                    handlerDirModeRetryFlashProcess.postDelayed(dirModeFlashRetryProcessRunnable, 1000);
                }
            }
            isSendCheckSumRequest = false;
            sendDirModeOTACommand(allBLECommandsForFlashing.get(lastCommandForOTACount));
        }
    }

    /**
     * To send the command to ble node and check for the node response.
     *
     * @param command hex string of the command that we have to send to node.
     */
    private void sendDirModeOTACommand(final String command) {
        if (dataBlockIssueFound) {
            // Once the retry window reaches the last two commands, a 5509 command is not sent. The
            // index is reset instead, and the retry flow continues.
            if (dataBlockIssueFoundTotalCommand >= allBLECommandsForFlashing.size() - 2) {
                if (command.startsWith("5509")) {
                    dataBlockIssueFoundAt = 0;
                    calculate20RecordsInDataBlock();
                    return;
                }
            }
        }
        // The send goes ahead only when the stored source address is APP_INTERNAL; otherwise the
        // OTA is reset with an error.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_INTERNAL) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, false);
        } else if ((Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) && BLEConstant.connectionVerType != 40) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, true);
        } else {
            byte[] request = Utils.hexStringToByteArray(command);
            // Bytes 2 and 3 of the command are recorded as the message id pair that the reply is
            // matched against. The command must therefore be at least 4 bytes long.
            Unito.getInstance().setHighMsg(request[2]);
            Unito.getInstance().setLowMsg(request[3]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);


            if (BLEConstant.connectionVerType == 40) {
                ((VersionFragment) getCurrentFragmentFromStack()).sendOtaData(request);
            } else {
                //noinspection ConstantConditions
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request);
            }
            Log.i("OTA_SMAP", Utils.bytesToHex(request));

            // Only checksum and erase commands are added to the visible OTA log; data commands are
            // left out to keep the log short.
            if (request[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1 || (request[1] == BLEConstant.MSGID_DIR_MODE_OTA_PROCESS_ERASE_1)) {
                if (otaLogAdapter != null)
                    otaLogAdapter.addLog(Utils.getOtaLogTime() + " Send: " + Utils.bytesToHex(request));
            }
            command.startsWith("5502");
            // Each successful send cancels any pending OTA timeout callback.
            handlerDirModeOTATimeOut.removeCallbacks(dirModeOTATimeOutRunnable);
        }

    }

    public void startDirModeFlashProcess() {
        dirModeFlashProcessCount = 1;
        getDirModeFlashProcess();
        // The flash process request is polled again after 500 ms through
        // dirModeFlashProcessRunnable, with the count starting at 1.
        handlerDirModeFlashProcess.postDelayed(dirModeFlashProcessRunnable, 500);
    }

    //Check for local bluetooth is ON or OFF:
    public boolean isBluetoothEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    public void getDirModeFlashProcess() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_INTERNAL) {
            dismissProvisioningProgressDialog();
        } else if ((Unito.getInstance().getBluetoothLEService() == null || !isBluetoothEnable()) && BLEConstant.connectionVerType != 40) {
            String errorText = getString(R.string.ota_update_failed);
            resetAllVariableAndUpdateVersionScreen(errorText, true);
        } else {
            byte[] request = BLEConstant.getRequestForDirModeFlashProcess();
            // This request uses bytes 3 and 4 as the message id pair, unlike data commands, which
            // use bytes 2 and 3.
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
            byte[] request = BLEConstant.getRequestForHUBModeFlashProcess();
            Unito.getInstance().setHighMsg(request[3]);
            Unito.getInstance().setLowMsg(request[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_DIR_MODE_FLASH_PROCESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            //noinspection ConstantConditions
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request);
        }
    }
}
