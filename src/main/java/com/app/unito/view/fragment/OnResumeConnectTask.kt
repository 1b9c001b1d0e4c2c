/*
 * Runs a firmware update for the version screen over a TCP socket to a fixed local endpoint,
 * driven by the device's replies. Invoking it connects with a 500 ms timeout, starts a reader loop
 * on the fragment's executor that posts each received block to the fragment's handler, and then
 * posts a first start command chosen from otaType. The reply handler uses versionFragment.flag as
 * a state machine: it sends commands, streams the update file in chunks, and finishes by deleting
 * the stored file and showing a completion dialog. Unito's isUpdateStart_40 keeps the reader
 * alive, and clearing it and closing the streams ends the session. A failed connect instead offers
 * a dialog that opens the system Wi-Fi picker.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.utils.Utils
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Holds only the fragment: the socket, streams, flag, counters and file all live on
 * versionFragment, which this task and the fragment share.
 */
internal class OnResumeConnectTask(
    private val versionFragment: VersionFragment
) : () -> Unit {

    /**
     * The connect call blocks the calling thread for up to 500 ms and throws on failure or
     * timeout, which sends control to the outer catch.
     */
    override fun invoke() {
        try {
            // A new Socket replaces any earlier one on each invoke.
            versionFragment.socket = Socket()
            versionFragment.socket.connect(
                InetSocketAddress("192.168.4.1", 9008),
                500
            )
            if (versionFragment.socket.isConnected) {
                versionFragment.inputStream = versionFragment.socket.getInputStream()
                versionFragment.outputStream = versionFragment.socket.getOutputStream()
                // The loop checks isUpdateStart_40 only between reads, so clearing it ends the
                // loop once the current read returns or fails.
                versionFragment.executor.execute {
                    while (Unito.getInstance().isUpdateStart_40) {
                        // A fresh 64-byte buffer per read is handed to the posted lambda, so a
                        // later read cannot overwrite bytes before the lambda runs.
                        val buffer = ByteArray(64)
                        try {
                            val count = versionFragment.inputStream.read(buffer)
                            // A negative count means end of stream; throwing sends it to the same
                            // cleanup as a read failure. A zero count posts nothing.
                            if (count < 0) throw IOException("Connection closed")
                            if (count > 0) {
                                // Parsing runs on the handler's thread, so flag and the other
                                // fragment fields change there and not on the executor thread.
                                versionFragment.handler.post {
                                    // Byte 7 splits the replies. Values other than 6 and 3 are
                                    // forwarded as broadcasts, chosen by byte 1. A 6 or a 3
                                    // advances the flag state machine in the else branch.
                                    if (buffer[7].toInt() != 6 && buffer[7].toInt() != 3) {
                                        Log.d("socket-->", "sendBroadcastForResponse")
                                        // Byte 1 sets how much of the buffer is broadcast: 12
                                        // bytes for 8, 11 bytes for 3, 2 and 9, and the whole
                                        // 64-byte buffer for anything else.
                                        when {
                                            buffer[1].toInt() == 8 -> {
                                                Unito.getInstance().sendBroadcastForResponse_40(buffer.sliceArray(0..11))
                                                Log.d("socket-->", Utils.bytesToHex(buffer.sliceArray(0..11)))
                                            }
                                            buffer[1].toInt() == 3 -> {
                                                Unito.getInstance().sendBroadcastForResponse_40(buffer.sliceArray(0..10))
                                                Log.d("socket-->", Utils.bytesToHex(buffer.sliceArray(0..10)))
                                            }
                                            buffer[1].toInt() == 2 -> {
                                                Unito.getInstance().sendBroadcastForResponse_40(buffer.sliceArray(0..10))
                                                Log.d("socket-->", Utils.bytesToHex(buffer.sliceArray(0..10)))
                                            }
                                            buffer[1].toInt() == 9 -> {
                                                Unito.getInstance().sendBroadcastForResponse_40(buffer.sliceArray(0..10))
                                                Log.d("socket-->", Utils.bytesToHex(buffer.sliceArray(0..10)))
                                                // When otaType holds fewer than two entries, this
                                                // reply ends the socket session. It sends two
                                                // commands, schedules DelayedOtaRunnable for 2 s
                                                // later, stops the loop and closes the streams.
                                                if (versionFragment.otaType.size < 2) {
                                                    versionFragment.flag
                                                    versionFragment.writeWaterSys(BLEConstant.setESPOTA5(5))
                                                    // Keeps 300 ms between the two writes; the sleep
                                                    // holds the handler's thread for that time.
                                                    Thread.sleep(300)
                                                    versionFragment.writeWaterSys(
                                                        BLEConstant.openWifi(
                                                            10,
                                                            Unito.getInstance().androidId.encodeToByteArray()
                                                        )
                                                    )
                                                    versionFragment.handler.postDelayed(DelayedOtaRunnable(), 2000)
                                                    // isUpdateStart_40 is cleared before the close, so
                                                    // an IOException the reader may then hit shows no
                                                    // failure dialog.
                                                    Unito.getInstance().isUpdateStart_40 = false
                                                    versionFragment.inputStream.close()
                                                    versionFragment.outputStream.close()
                                                    versionFragment.socket.close()
                                                } else {
                                                    // With two or more entries, only flag 1 moves to 2
                                                    // here, so the next 6-or-3 reply takes the flag 2
                                                    // branch.
                                                    if (versionFragment.flag == 1) {
                                                        versionFragment.flag = 2
                                                        versionFragment.writeWaterSys(BLEConstant.setESPOTA5(5))
                                                    }
                                                }
                                            }
                                            else -> {
                                                Unito.getInstance().sendBroadcastForResponse_40(buffer)
                                            }
                                        }
                                    } else {
                                        Log.d("socket-->1", Utils.bytesToHex(buffer.sliceArray(0..30)))
                                        // At flag 1 the process starts only when isWS is false,
                                        // and the flag stays at 1.
                                        if (versionFragment.flag == 1) {
                                            if (!versionFragment.isWS) {
                                                Log.e("flag-->", "水系统开始  1")
                                                versionFragment.startOtaProcess_40()
                                            }
                                        } else {
                                            if (versionFragment.flag == 2) {
                                                // Removing the runnable before posting it keeps a
                                                // single pending runnableForflitterSmaps, so each
                                                // flag 2 reply pushes its run another 4 s out.
                                                versionFragment.handler.removeCallbacks(versionFragment.runnableForflitterSmaps)
                                                versionFragment.handler.postDelayed(
                                                    versionFragment.runnableForflitterSmaps,
                                                    4000
                                                )
                                                Log.e("flag-->", "准备hub升级——2")
                                            } else {
                                                if (versionFragment.flag == 3) {
                                                    Log.e("flag-->", "hub系统开始升级——3")
                                                    // flag becomes 4 before the hub process starts, so
                                                    // the next reply streams the first chunk.
                                                    versionFragment.flag = 4
                                                    versionFragment.startOtaHubProcess_40()
                                                    versionFragment.homeActivity.setOtaLog("Updating...")
                                                } else {
                                                    if (versionFragment.flag == 4) {
                                                        Log.e("flag-->", "升级hub 4...")
                                                        // Each reply at flag 4 sends exactly one chunk from
                                                        // fis, so the device's replies pace the upload.
                                                        val read = versionFragment.fis.read(versionFragment.buffer)
                                                        if (read != -1) {
                                                            versionFragment.len++
                                                            // The last chunk may be short; only the bytes read are sent.
                                                            versionFragment.writeEsp(versionFragment.buffer.copyOf(read))
                                                            // Progress counts every chunk as 1024 bytes. For
                                                            // example, len 5 and length 10240 give 5 * 1024 /
                                                            // 10240 * 100 = 50.
                                                            versionFragment.homeActivity.setProgressBarForDirOTA_40(
                                                                ((versionFragment.len * 1024).toDouble() / versionFragment.length * 100).toInt()
                                                            )
                                                            Log.e(
                                                                "进度 ：",
                                                                String.format(
                                                                    "%.1f",
                                                                    (versionFragment.len * 1024).toDouble() / versionFragment.length * 100
                                                                ) + "%"
                                                            )
                                                        } else {
                                                            // read returns -1 at end of file. flag moves to 5
                                                            // and a closing command is sent, and its reply leads
                                                            // to the flag 5 branch.
                                                            Log.e("flag-->", "hub升级完成")
                                                            versionFragment.isComplete = true
                                                            versionFragment.flag = 5
                                                            versionFragment.writeEsp(BLEConstant.setESPOTA5(5))
                                                        }
                                                    } else {
                                                        if (versionFragment.flag == 5) {
                                                            // Flag 6 is set before sending, so the reply to this
                                                            // command completes the session.
                                                            versionFragment.flag = 6
                                                            Log.e("升级", "结束指令")
                                                            versionFragment.writeWaterSys(
                                                                BLEConstant.openWifi(
                                                                    10,
                                                                    Unito.getInstance().androidId.encodeToByteArray()
                                                                )
                                                            )
                                                        } else {
                                                            if (versionFragment.flag == 6) {
                                                                versionFragment.homeActivity.dismissProgressDialog_40()
                                                                // If no path is stored, deletion is skipped; the
                                                                // file is removed only if it still exists.
                                                                val lastFile =
                                                                    Unito.getInstance().sharedPreferences.getString("DIR_MODE_OTA_FILE_PATH", "")
                                                                if (!TextUtils.isEmpty(lastFile)) {
                                                                    val file = File(lastFile)
                                                                    if (file.exists()) {
                                                                        file.delete()
                                                                        Log.e(versionFragment.TAG, "lastFile 升级完成删除文件")
                                                                    }
                                                                }
                                                                Utils.displayDialogNormalMessage(
                                                                    versionFragment.getString(R.string.app_name),
                                                                    versionFragment.getString(R.string.alert_updating_finished),
                                                                    versionFragment.getActivity(),
                                                                    versionFragment.getString(R.string.label_ok),
                                                                    DialogInterface.OnClickListener { dialog, which -> versionFragment.reload() },
                                                                    "",
                                                                    null
                                                                )
                                                                // Clearing isUpdateStart_40 first ends the reader
                                                                // loop and keeps the close that follows from raising
                                                                // the failure dialog.
                                                                Unito.getInstance().isUpdateStart_40 = false
                                                                versionFragment.inputStream.close()
                                                                versionFragment.outputStream.close()
                                                                versionFragment.socket.close()
                                                            } else {
                                                                // Any other flag value is only logged.
                                                                Log.e("升级", "else")
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: IOException) {
                            // Any read failure, including the end of stream thrown above, resets
                            // isComplete and BLEConstant.isOTA_40 and cancels the pending
                            // runnableWifiOTA.
                            versionFragment.isComplete = false
                            BLEConstant.isOTA_40 = false
                            versionFragment.handler.removeCallbacks(versionFragment.runnableWifiOTA)
                            // The failure dialog appears only while isUpdateStart_40 is still set,
                            // so a socket closed after a deliberate finish ends without it.
                            if (Unito.getInstance().isUpdateStart_40) {
                                versionFragment.handler.post {
                                    versionFragment.homeActivity.dismissProgressDialog_40()
                                }
                                Utils.displayDialogNormalMessage(
                                    versionFragment.getString(R.string.app_name),
                                    "WIFI connection failed",
                                    versionFragment.getActivity(),
                                    versionFragment.getString(R.string.label_ok),
                                    DialogInterface.OnClickListener { dialog, which -> versionFragment.reload() },
                                    "",
                                    null
                                )
                            }
                            e.printStackTrace()
                            // Clearing the flag ends the reader loop after this iteration.
                            Unito.getInstance().isUpdateStart_40 = false
                            if (versionFragment.inputStream != null) {
                                versionFragment.inputStream.close()
                            }
                            if (versionFragment.inputStream != null) {
                                versionFragment.outputStream.close()
                            }
                            if (versionFragment.socket != null) {
                                versionFragment.socket.close()
                            }
                        }
                    }
                }
            }
            // The first command is posted only after the reader is running, so its reply is read.
            // runnableWifiOTA runs after 300000 ms (5 minutes) unless the read-failure path
            // removes it.
            if (versionFragment.socket.isConnected) {
                versionFragment.handler.post {
                    versionFragment.handler.postDelayed(versionFragment.runnableWifiOTA, 300000)
                    // Type 1 takes priority: it sets flag 1 and sends startESPOTA(1). Only when
                    // type 1 is absent does type 2 start at flag 3 with startESPOTA(0), which
                    // skips the flag 1 and 2 steps. If neither type is present, no command is
                    // sent.
                    if (versionFragment.otaType.contains(1)) {
                        versionFragment.flag = 1
                        versionFragment.writeWaterSys(versionFragment.startESPOTA(1))
                    } else {
                        if (versionFragment.otaType.contains(2)) {
                            versionFragment.flag = 3
                            versionFragment.writeWaterSys(versionFragment.startESPOTA(0))
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A failed or timed-out connect ends up here. The new socket is closed and a dialog is
            // posted to the handler.
            versionFragment.socket.close()
            try {
                versionFragment.handler.post {
                    Utils.displayDialogNormalMessage(
                        versionFragment.getString(R.string.app_name),
                        "water system hotspot not connected",
                        versionFragment.getActivity(),
                        versionFragment.getString(R.string.label_ok),
                        DialogInterface.OnClickListener { dialog, which ->
                            Unito.getInstance().isUpdateStart_40 = true
                            // OK sets isUpdateStart_40 and then opens the system Wi-Fi picker for
                            // a result with request code MY_REQUEST_OTA.
                            val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
                            intent.putExtra("only_access_points", true)
                            intent.putExtra("extra_prefs_show_button_bar", true)
                            versionFragment.startActivityForResult(intent, versionFragment.MY_REQUEST_OTA)
                        },
                        versionFragment.getString(R.string.label_cancel),
                        DialogInterface.OnClickListener { dialog, which ->
                            if (versionFragment.fragmentManager != null) {
                                versionFragment.fragmentManager!!.popBackStack()
                            }
                        }
                    )
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
            e.printStackTrace()
        }
    }
}
