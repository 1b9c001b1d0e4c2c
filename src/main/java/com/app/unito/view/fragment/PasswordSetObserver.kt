/*
 * Handles the answer to the final registration request on the main thread. parseResponse decides
 * the outcome, then the HUD is closed and a success or failure dialog is shown; either dialog pops
 * the back stack when the user taps OK.
 */
package com.app.unito.view.fragment

import com.app.unito.R
import com.app.unito.apiservice.model.AlexaResponseModel
import com.app.unito.utils.Utils
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

internal class PasswordSetObserver(private val task: PasswordSetTask) :
    Observer<AlexaResponseModel> {
    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {
        task.fragment.disposable = d
    }

    override fun onNext(verificationResponseModel: AlexaResponseModel) {
        val response = Gson().toJson(verificationResponseModel)
        val isSuccessful: Boolean = task.fragment.parseResponse(response)

        Thread.sleep(1000)
        Utils.dismissFancyProgressDialog(task.fragment.progressDialog)

        if (isSuccessful) {
            task.fragment.displayDialog(
                task.fragment.getString(R.string.alert_passwordset_success),
                task.fragment.homeActivity
            )
        } else {
            task.fragment.displayDialog(
                task.fragment.getString(R.string.alert_passwordset_fail),
                task.fragment.homeActivity
            )
        }
    }

    /**
     * An error anywhere in the request stream ends up here and shows the same failure dialog as an
     * unsuccessful response.
     */
    override fun onError(e: Throwable) {
        Utils.dismissFancyProgressDialog(task.fragment.progressDialog)
        task.fragment.displayDialog(
            task.fragment.getString(R.string.alert_passwordset_fail),
            task.fragment.homeActivity
        )
    }
}
