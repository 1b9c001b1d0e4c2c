/*
 * Handles the answer to the verification-code request on the main thread. When
 * AlexaFragment.parseResponse judges the response successful, the email and password fields are
 * locked and the code field and tvSendCode are revealed, which moves the fragment's Done button
 * into its second step. A failed response or an error shows the failure dialog instead, and
 * tapping its OK leaves the screen.
 */
package com.app.unito.view.fragment

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import com.app.unito.R
import com.app.unito.apiservice.model.AlexaResponseModel
import com.app.unito.utils.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

internal class PasswordCodeObserver(private val task: PasswordCodeTask) :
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
            // Disabling both fields keeps the email and password that PasswordSetTask reads later
            // equal to the ones the code was requested with.
            task.fragment.requireView().findViewById<TextInputLayout>(R.id.tilUsername).isEnabled = false
            task.fragment.requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).isEnabled = false

            task.fragment.requireView().findViewById<AppCompatTextView>(R.id.tvSendCode).visibility = View.VISIBLE
            task.fragment.requireView().findViewById<TextInputLayout>(R.id.tilCode).visibility = View.VISIBLE
            // Focus moves to the code field while the soft keyboard is hidden, using that field's
            // window token.
            task.fragment.requireView().findViewById<TextInputLayout>(R.id.tilCode).editText!!.requestFocus()
            val inputMethodManager: InputMethodManager =
                task.fragment.homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                task.fragment.requireView().findViewById<TextInputLayout>(R.id.tilCode).editText!!.windowToken,
                0
            )

        } else {
            task.fragment.displayDialog(
                task.fragment.getString(R.string.alert_passwordset_fail),
                task.fragment.homeActivity
            )
        }
    }

    /**
     * Errors close the HUD and show the same failure dialog as an unsuccessful response.
     */
    override fun onError(e: Throwable) {
        Utils.dismissFancyProgressDialog(task.fragment.progressDialog)
        task.fragment.displayDialog(
            task.fragment.getString(R.string.alert_passwordset_fail),
            task.fragment.homeActivity
        )
    }
}
