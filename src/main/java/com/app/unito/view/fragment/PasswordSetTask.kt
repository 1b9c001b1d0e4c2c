/*
 * Runs on the Timer thread one second after a second-step click with a non-empty code. It reads
 * the email, password and code fields plus the stored hub token, builds a RequestPasswordSetModel
 * and posts it to the register endpoint on the io scheduler. PasswordSetObserver receives the
 * response on the main thread.
 */
package com.app.unito.view.fragment

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.apiservice.BaseApiService
import com.app.unito.apiservice.UtilsApi
import com.app.unito.apiservice.model.RequestPasswordSetModel
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.TimerTask

internal class PasswordSetTask(val fragment: AlexaFragment) : TimerTask() {

    override fun run() {
        val uniqueId = Unito.getInstance().androidId
        // The email and password read here are the values PasswordCodeObserver locked when the
        // code was issued, since both fields stay disabled during the second step.
        val email = fragment.requireView().findViewById<TextInputLayout>(R.id.tilUsername).editText!!.text.toString()
        val password = fragment.requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).editText!!.text.toString()
        val hubToken: String = Unito.getInstance().sharedPreferences.getString("HUB_TOKEN", "Defa")!!
        // The code is sent as typed; AlexaFragment.onClick only checked that it is not empty.
        val code = fragment.requireView().findViewById<TextInputLayout>(R.id.tilCode).editText!!.text.toString()

        val requestPasswordSetModel = RequestPasswordSetModel(
            "UserPasswordSet", "1234", uniqueId, "android",
            "app", "0", email, password, hubToken, code
        )

        // When this condition fails, no request is sent and the HUD is closed.
        if (BLEConstant.connectionVerType != 40 || BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) return fragment.homeActivity.runOnUiThread { Utils.dismissFancyProgressDialog(fragment.progressDialog) }
        if (BLEConstant.connectionVerType == 40) {
            if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                val apiService: BaseApiService = UtilsApi.getAPIService()

                // HUB_SERIAL_ID is passed with the request and defaults to "Defa" when the key is
                // absent.
                apiService.alexaPasswordSet(
                    Const.BASE_URL2 + "/unito/email/register",
                    requestPasswordSetModel,
                    Unito.getInstance().sharedPreferences.getString("HUB_SERIAL_ID", "Defa")!!
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(PasswordSetObserver(this))
            }
        }
    }
}
