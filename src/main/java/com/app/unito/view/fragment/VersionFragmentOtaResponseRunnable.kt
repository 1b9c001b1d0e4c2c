package com.app.unito.view.fragment

import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.app.unito.R
import com.app.unito.utils.Utils
import com.app.unito.utils.getExtDir

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Writes the downloaded firmware body to a file on a background thread.
 */
internal class VersionFragmentOtaResponseRunnable(
    private val callback: VersionFragmentOtaCallback,
    private val response: Response<ResponseBody>
) : Runnable {
    override fun run() {
        try {
            // This throws if the fragment has lost its activity; the exception is caught below.
            val extDir = this.callback.fragment.activity!!.getExtDir()
            if (!extDir.exists()) {
                extDir.mkdirs()
                Log.e(this.callback.fragment.TAG, "unitoDiskFile created ::: " + extDir.absolutePath)
            }
            val unitoDiskFile = File(extDir, "unito_hub_idf.bin")
            Log.d("Environment", "Environment extraData=" + unitoDiskFile.path.toString())
            // Any earlier image is deleted so the new download never mixes with old bytes.
            if (unitoDiskFile.exists()) {
                unitoDiskFile.delete()
                Log.e(this.callback.fragment.TAG, "firmwareFile deleted ::: " + unitoDiskFile.absolutePath)
            }
            val fileOutputStream = FileOutputStream(unitoDiskFile)
            // bytes() reads the whole body into memory at once; a null body throws a
            // NullPointerException, which is caught below.
            fileOutputStream.write(this.response.body()!!.bytes())
            fileOutputStream.close()
            Log.d(this.callback.fragment.TAG, "File was downloaded successfully")
            // Dialog work goes through the fragment's handler because this code runs off the main
            // thread.
            this.callback.fragment.mHandler.post {
                Utils.dismissAlertDialog(this.callback.alertDialog.element as AlertDialog?)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.callback.fragment.mHandler.post {
                try {
                    // This dismisses and shows dialogs on the main thread, with any
                    // resulting exception caught and only logged.
                    Utils.dismissAlertDialog(this.callback.alertDialog.element as AlertDialog?)
                    Utils.displayDialogNormalMessage(
                        this.callback.fragment.getString(R.string.app_name),
                        this.callback.fragment.getString(R.string.alert_message_slow_file),
                        this.callback.fragment.activity
                    )
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            }
        }
    }
}
