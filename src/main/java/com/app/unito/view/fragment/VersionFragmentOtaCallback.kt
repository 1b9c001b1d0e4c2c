package com.app.unito.view.fragment

import androidx.appcompat.app.AlertDialog

import com.app.unito.R
import com.app.unito.utils.Utils

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the firmware download; alertDialog holds the progress dialog so it can be
 * dismissed later.
 */
class VersionFragmentOtaCallback(val fragment: VersionFragment, val alertDialog: Ref.ObjectRef<*>) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The number of bytes the server sends (-1 when it does not say).
        val length = response.body()?.contentLength()
        // A missing or too short response is treated as an error
        if (length == null || length < 50) {
            // On this path the progress dialog is dismissed, and OK pops the screen.
            Utils.dismissAlertDialog(this.alertDialog.element as AlertDialog?)
            Utils.displayDialogNormalMessage(
                this.fragment.getString(R.string.app_name),
                this.fragment.getString(R.string.CLD00150),
                this.fragment.activity,
                this.fragment.getString(R.string.label_ok),
                VersionFragmentPopBackListener(this),
                "",
                null
            )
        } else {
            // The file is written on a new thread so the callback thread is not blocked by disk
            // I/O.
            Thread(VersionFragmentOtaResponseRunnable(this, response)).start()
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Utils.dismissAlertDialog(this.alertDialog.element as AlertDialog?)
        Utils.displayDialogNormalMessage(
            this.fragment.getString(R.string.app_name),
            this.fragment.getString(R.string.alert_message_slow_file),
            this.fragment.activity
        )
    }
}
