/*
 * Receives the username lookup result on the main thread and turns the model back into JSON so
 * that AlexaFragment.parseJSONResponse can extract the username and store the update flags. It
 * then closes the HUD and fills the username field when a name came back.
 */
package com.app.unito.view.fragment

import android.text.TextUtils
import com.app.unito.R
import com.app.unito.apiservice.model.AlexaResponseModel
import com.app.unito.utils.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

internal class AlexaUserNameObserver(private val task: AlexaUserNameTask) :
    Observer<AlexaResponseModel> {
    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {
        task.fragment.disposable = d
    }

    override fun onNext(verificationResponseModel: AlexaResponseModel) {
        val response = Gson().toJson(verificationResponseModel)
        val username: String = task.fragment.parseJSONResponse(response)
        Thread.sleep(1000)
        Utils.dismissFancyProgressDialog(task.fragment.progressDialog)

        // The view is read with safe calls, so nothing is filled in if the fragment's view no
        // longer exists.
        if (!TextUtils.isEmpty(username))
            task.fragment.view
                ?.findViewById<TextInputLayout>(R.id.tilUsername)?.editText?.setText(username)
    }

    override fun onError(e: Throwable) {
        Utils.dismissFancyProgressDialog(task.fragment.progressDialog)
    }
}
