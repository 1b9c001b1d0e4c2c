/*
 * Runs on the Timer thread started by AlexaFragment.getAlexaUserName and collects device and app
 * details into a RegisterVerificationModel. When connectionVerType is 40 and the destination is
 * not APP_HUB, it posts the model to the getAlexaUserName endpoint. The request runs on the io
 * scheduler, and its result is delivered to AlexaUserNameObserver on the main thread.
 */
package com.app.unito.view.fragment

import com.app.unito.Unito
import com.app.unito.apiservice.BaseApiService
import com.app.unito.apiservice.UtilsApi
import com.app.unito.apiservice.model.RegisterVerificationModel
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.TimerTask

internal class AlexaUserNameTask(val fragment: AlexaFragment) : TimerTask() {

    override fun run() {
        val uniqueId = Unito.getInstance().androidId
        val pushNotificationToken: String =
            Unito.getInstance().sharedPreferences.getString("PUSHNOTIFICATIONTOKEN", "")!!
        // Missing preference keys fall back to fixed defaults: an empty push token, and "Defa" for
        // the hub token and the hub serial.
        val hubToken: String = Unito.getInstance().sharedPreferences.getString("HUB_TOKEN", "Defa")!!
        val appVersion = Utils.getAppVersion(fragment.homeActivity)
        val currentTimeZone = Utils.getCurrentTimeZone().toString()
        val currentTimeZoneId = Utils.getCurrentTimeZoneId()

        // offlineLinks is 1 when AUTO_UPDATE_FW is stored as true and 0 otherwise, including when
        // the key is absent.
        val offlineLinks =
            if (Unito.getInstance().sharedPreferences.getBoolean("AUTO_UPDATE_FW", false)) 1 else 0

        val verificationModel = RegisterVerificationModel(
            "RegisterVerification", "1234", uniqueId, "android",
            "app", pushNotificationToken, "0", "1", "",
            hubToken, appVersion, currentTimeZone, currentTimeZoneId, offlineLinks, "Alexa"
        )


        // Only connectionVerType 40 outside APP_HUB has this request; otherwise no observer runs
        // and the progress HUD opened by getAlexaUserName is closed here.
        if (BLEConstant.connectionVerType != 40 || BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) return fragment.homeActivity.runOnUiThread { Utils.dismissFancyProgressDialog(fragment.progressDialog) }
        if (BLEConstant.connectionVerType == 40) {
            if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                val apiService: BaseApiService = UtilsApi.getAPIService()
                // HUB_SERIAL_ID from preferences is passed with the request alongside the model.
                apiService.alexaVerification(
                    Const.BASE_URL2 + "/unito/email/getAlexaUserName",
                    verificationModel,
                    Unito.getInstance().sharedPreferences.getString("HUB_SERIAL_ID", "Defa")!!
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(AlexaUserNameObserver(this))
            }
        }
    }
}
