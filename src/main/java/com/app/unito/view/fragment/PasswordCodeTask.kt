/*
 * Runs one second after a valid first-step click, on the Timer thread started by
 * AlexaFragment.requestUserPasswordCode. It reads the email and password fields and the stored
 * language and hub token, builds a UserPasswordCodeRequestModel and posts it to the
 * getVerificationCode endpoint on the io scheduler. PasswordCodeObserver receives the result on
 * the main thread.
 */
package com.app.unito.view.fragment

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.apiservice.BaseApiService
import com.app.unito.apiservice.UtilsApi
import com.app.unito.apiservice.model.UserPasswordCodeRequestModel
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.TimerTask

internal class PasswordCodeTask(val fragment: AlexaFragment) : TimerTask() {

    override fun run() {
        val uniqueId = Unito.getInstance().androidId
        // Field text is read when the task runs, not when the button was pressed, so any edits
        // made during the one-second delay are what get sent.
        val email = fragment.requireView().findViewById<TextInputLayout>(R.id.tilUsername).editText!!.text.toString()
        val password = fragment.requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).editText!!.text.toString()
        // LANGUAGE_CODE falls back to "en" and HUB_TOKEN to "Defa" when the key is absent.
        val language: String =
            Unito.getInstance().sharedPreferences.getString("LANGUAGE_CODE", "en")!!
        val hubToken: String = Unito.getInstance().sharedPreferences.getString("HUB_TOKEN", "Defa")!!

        val userPasswordCodeRequestModel = UserPasswordCodeRequestModel(
            "UserPasswordCodeRequest", "1234", uniqueId, "android",
            "app", "0", email, password, hubToken, language
        )

        // The request is only made under the same condition as the username lookup. Otherwise the
        // HUD is closed and the code step is never shown.
        if (BLEConstant.connectionVerType != 40 || BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) return fragment.homeActivity.runOnUiThread { Utils.dismissFancyProgressDialog(fragment.progressDialog) }
        if (BLEConstant.connectionVerType == 40) {
            if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                val apiService: BaseApiService = UtilsApi.getAPIService()

                // PasswordCodeObserver.onSubscribe hands the subscription's Disposable to the
                // fragment, so AlexaFragment.onDestroy can dispose it.
                apiService.alexaPaswordCode(
                    Const.BASE_URL2 + "/unito/email/getVerificationCode",
                    userPasswordCodeRequestModel,
                    Unito.getInstance().sharedPreferences.getString("HUB_SERIAL_ID", "Defa")!!
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(PasswordCodeObserver(this))
            }
        }
    }
}
