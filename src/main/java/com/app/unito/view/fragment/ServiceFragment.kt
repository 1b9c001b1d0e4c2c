/*
 * Collects a service request form with first and last name, country, mobile number and email,
 * validates it, and posts it with device details to a service endpoint. A submit click passes a
 * one-second debounce, copies the fields into member strings, runs checkValidation and then
 * callServiceAPI. callServiceAPI builds a ServiceModel from those strings and shared preferences,
 * runs the request on the io scheduler and handles the result on the main thread. parseResponse
 * turns the server's JSON into a success flag and the shared message field, which the response
 * handler then shows in a dialog. One disposable is kept, and it is disposed before each new
 * request and when the view is destroyed.
 */
package com.app.unito.view.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextUtils
import android.util.Patterns
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.app.unito.BuildConfig
import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.apiservice.UtilsApi
import com.app.unito.apiservice.model.ResponseModel
import com.app.unito.apiservice.model.ServiceModel
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.common.PREF
import com.app.unito.custom.kprogresshud.KProgressHUD
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ServiceFragment : BaseFragment() {

    /**
     * Created only when null and set back to null by dismissProgressDialog, so a request made
     * while one is still showing reuses it.
     */
    private var progressDialog: KProgressHUD? = null

    /**
     * Subscription of the latest request, set in onSubscribe.
     */
    private var disposable: Disposable? = null
    /**
     * Elapsed-realtime time of the last accepted click, 0 until the first one.
     */
    private var lastClickedTime: Long = 0

    /**
     * Dialog text written by parseResponse; when it is empty, the generic retry text is shown
     * instead.
     */
    private var message: String = ""
    /**
     * Form values are copied here in onClick before validation, and callServiceAPI reads them from
     * here, so onClick must set them first.
     */
    private var firstName: String = ""
    private var lastName: String = ""
    private var countryName: String = ""
    private var mobileNumber: String = ""
    private var emailAddress: String = ""

    /**
     * Bound in initializeComponent; onClick and callServiceAPI assume that has already run.
     */
    private lateinit var ccpCountry: CountryCodePicker

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_service
    }

    override fun initializeComponent(view: View) {

        setupActionBar()

        ccpCountry = view.findViewById(R.id.fragment_service_ccpCountry)
        // The same font is used on the picker and on its country list dialog.
        val face: Typeface? = ResourcesCompat.getFont(ccpCountry.context, R.font.avant_garde_lt)
        ccpCountry.setTypeFace(face)
        ccpCountry.setDialogTypeFace(face)
        ccpCountry.setDialogEventsListener(object : CountryCodePicker.DialogEventsListener {
            override fun onCcpDialogOpen(dialog: Dialog?) {
                // Hides the soft keyboard each time the country list opens.
                Utils.hideSoftKeyBoard(activity, view)
            }

            override fun onCcpDialogDismiss(di: DialogInterface?) {

            }

            override fun onCcpDialogCancel(di: DialogInterface?) {

            }
        })

        val btnSubmit: MaterialButton =
            view.findViewById<View>(R.id.fragment_service_btnSubmit) as MaterialButton
        // Clicks go to this fragment's onClick, which checks the view id.
        btnSubmit.setOnClickListener(this)
    }

    private fun setupActionBar() {
        // Any failure, such as a null toolbar view hit by !!, is printed, and the toolbar may then
        // be left partly updated.
        try {
            homeActivity.llBack!!.visibility = View.VISIBLE
            homeActivity.tvAction!!.visibility = View.GONE
            homeActivity.imgLogoLeft!!.visibility = View.GONE
            homeActivity.imgLogoRight!!.visibility = View.GONE
            homeActivity.tvToolbarHeader.setText(R.string.header_service)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onHiddenChanged(isHide: Boolean) {
        super.onHiddenChanged(isHide)
        // Re-applies this screen's toolbar each time the fragment becomes visible again after
        // being hidden.
        if (!isHide) {
            setupActionBar()
        }
    }

    override fun onClick(v: View) {

        super.onClick(v)
        // Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000) {
            return;
        }
        // Only accepted clicks update the time. With clicks at 5000, 5600 and 6100 ms, the second
        // is dropped and the third passes because 6100 - 5000 >= 1000.
        lastClickedTime = SystemClock.elapsedRealtime();

        when (v.id) {
            R.id.fragment_service_btnSubmit -> {

                // Text is read without trimming, so a field holding only spaces counts as filled.
                firstName = requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilFirstName).editText!!.text.toString()
                lastName = requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilLastName).editText!!.text.toString()
                countryName = ccpCountry.selectedCountryName
                mobileNumber = requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilMobile).editText!!.text.toString()
                emailAddress = requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilEmail).editText!!.text.toString()

                if (checkValidation(firstName, lastName, mobileNumber, emailAddress))
                    callServiceAPI()

            }
        }
    }

    private fun callServiceAPI() {

        //checkNetwork
        if (Utils.isNetworkAvailable(homeActivity)) {
            if (progressDialog == null) {
                progressDialog = Utils.displayFancyProgressDialog(activity, "")
            }

            var version: String = ""
            // The firmware version sent depends on the destination, using one preference key for
            // APP_DIRECT and another otherwise; both default to empty.
            if (BLEConstant.getDestinationAddressForIdentification() === BLEConstant.APP_DIRECT) {
                //App
                version = Unito.getInstance().getSharedPreferences()
                    .getString("VERSION_WS_FW", "")!!
            } else {
                //Hub
                version = Unito.getInstance().getSharedPreferences()
                    .getString("VERSION_HUB_FW", "")!!
            }

            var token = ""
            // A token is sent only when the destination is not APP_DIRECT; otherwise it stays
            // empty.
            if (BLEConstant.getDestinationAddressForIdentification() !== BLEConstant.APP_DIRECT) {
                token =
                    Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa")!!
            }

            // Cancels an earlier request still in flight, so only the newest request's result is
            // handled.
            if (disposable != null) {
                disposable!!.dispose()
            }

            // Picks a two-letter code from the application id, compared without regard to case;
            // any id not listed gets "de".
            val identifier: String =
                if (BuildConfig.APPLICATION_ID.equals("com.app.unito", ignoreCase = true))
                    "nl"
                else if (BuildConfig.APPLICATION_ID.equals("com.app.unito_il", ignoreCase = true))
                    "iw"
                else if (BuildConfig.APPLICATION_ID.equals("com.app.unito_dk", ignoreCase = true))
                    "dk"
                else
                    "de"

            // Arguments are positional and must follow the ServiceModel constructor order. The
            // paired state is sent as 1 or 0, and the language defaults to "en".
            val serviceModel =
                ServiceModel(
                    "ServiceCall",
                    firstName,
                    lastName,
                    mobileNumber,
                    countryName,
                    emailAddress,
                    token,
                    "android",
                    Unito.getInstance().getAndroidId(),
                    if (homeActivity.checkWaterSystemPaired()) 1 else 0,
                    PREF.getBLENames(),
                    version,
                    Unito.getInstance().getSharedPreferences()
                        .getString("LANGUAGE_CODE", "en")!!,
                    identifier
                )

            var strWsUrl: String = ""
            var strWsAuthKey: String = ""
            // The test-server flag picks the URL and the key together, so both always come from
            // the same server pair.
            if (Unito.getInstance().getSharedPreferences()
                    .getBoolean("IS_TEST_SERVER_ON", false)
            ) {
                strWsUrl = Const.SERVICE_URL_TEST_API
                strWsAuthKey = Const.SERVICE_URL_TEST_AUTHENTICATION_KEY
            } else {
                strWsUrl = Const.SERVICE_URL_REGULAR_API
                strWsAuthKey = Const.SERVICE_URL_REGULAR_AUTHENTICATION_KEY
            }

            println("request---->" + serviceModel.helpdeskCode)

            // The call runs on the io scheduler, and its callbacks arrive on the main thread,
            // where views and dialogs are changed.
            UtilsApi.getAPIService().serviceCall(strWsUrl, serviceModel, strWsAuthKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseModel> {
                    override fun onSubscribe(d: Disposable) {
                        // Kept so that a new request or onDestroyView can cancel this one.
                        disposable = d
                    }

                    override fun onNext(verificationResponseModel: ResponseModel) {
                        dismissProgressDialog()
                        // parseResponse also sets message, which is read below whatever the
                        // outcome.
                        if (parseResponse(verificationResponseModel.d)) {
                            // The form is cleared and focus returns to the first name only on
                            // success; after a failure the input stays for editing.
                            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilFirstName).editText!!.setText("")
                            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilLastName).editText!!.setText("")
                            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilMobile).editText!!.setText("")
                            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilEmail).editText!!.setText("")
                            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilFirstName).editText!!.requestFocus()
                        }

                        if (!TextUtils.isEmpty(message))
                            Utils.displayDialogNormalMessage(
                                getString(R.string.app_name),
                                message,
                                homeActivity
                            )
                        else
                            Utils.displayDialogNormalMessage(
                                getString(R.string.app_name),
                                getString(R.string.alert_actionfail_retry),
                                homeActivity
                            )
                    }

                    // Transport or parsing errors always show the generic retry text and leave
                    // message untouched.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        Utils.displayDialogNormalMessage(
                            getString(R.string.app_name),
                            getString(R.string.alert_actionfail_retry),
                            homeActivity
                        )
                    }

                    override fun onComplete() {

                    }
                })
        } else {
            // Without a network nothing is sent and no progress dialog is created.
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.alert_version_no_internet), homeActivity
            )
        }
    }

    private fun dismissProgressDialog() {
        Utils.dismissFancyProgressDialog(progressDialog)
        // Clearing the reference makes the next request create a new progress dialog.
        progressDialog = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (disposable != null)
            // Stops a pending response from reaching onNext, which calls requireView, after the
            // view is gone.
            disposable!!.dispose()
    }

    /**
     * Returns true only when the result value equals "Ok", ignoring case; empty, malformed or
     * failed responses return false. For example, {"Result":"OK","ServiceCallId":"42"} returns
     * true and puts the accepted text with 42 into message. [{"result":"Fail","ErrorCode":"E1"}]
     * uses the first array element, returns false and passes E1 to the Utils resource lookup.
     */
    fun parseResponse(response: String): Boolean {
        // Drop the message of an earlier request so it is not shown again
        message = ""
        try {
            if (!TextUtils.isEmpty(response)) {
                // Tries a JSON object first and then the first element of a JSON array; if both
                // fail, the outer catch leaves the result false.
                val jsonVal = try {
                   JSONObject(response)
                } catch (e: JSONException) {
                   JSONArray(response).getJSONObject(0)
                }
                var result: String = ""

                // The lowercase key wins when present; otherwise the capitalised key is used, and
                // optString gives an empty string if neither exists.
                if (jsonVal.has("result")) {
                    result = jsonVal.optString("result")
                } else {
                    result = jsonVal.optString("Result")
                }
                //ResultVal
                if (result.equals("Ok", ignoreCase = true)) {
                    message =
                        getString(R.string.alert_service_accepted, jsonVal.optString("ServiceCallId"))
                    return true
                } else {
                    // An empty code, or one the lookup rejects, leaves message empty, so onNext
                    // shows the retry text.
                    val serviceCode: String = jsonVal.optString("ErrorCode")
                    try {
                        if (!TextUtils.isEmpty(serviceCode)) {
                            if (Utils.isStringFromResourcesByName(homeActivity, serviceCode)) {
                                message = Utils.getStringFromResourcesByName(homeActivity, serviceCode, false, "")
                            }
                        }
                    } catch (e: Exception) {
                        // Fall back to the error text sent by the server
                        if (jsonVal.has("ErrorMsg")) {
                            // ErrorMsg is preferred over ErrMsg, and optString gives an empty
                            // string when neither is present.
                            message = jsonVal.optString("ErrorMsg")
                        } else {
                            message = jsonVal.optString("ErrMsg")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The failure is only printed; message stays empty and false is returned.
            e.printStackTrace()
        }
        return false
    }

    private fun checkValidation(
        firstName: String,
        lastName: String,
        mobileNumber: String,
        emailAddress: String
    ): Boolean {

        // Empty fields are checked before the email format, so at most one dialog appears per
        // submit.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(
                mobileNumber
            ) || TextUtils.isEmpty(emailAddress)
        ) {
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name), getString(
                    R.string.alert_service_all_fields_mandatory
                ), homeActivity
            )
            return false
        } else if (!isEmailValid(emailAddress)) {
            Utils.displayDialogNormalMessage(
                getString(R.string.app_name),
                getString(R.string.error_invalidemail),
                homeActivity
            )
            // Besides the dialog, the email field itself shows the same error text.
            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilEmail).isErrorEnabled =
                true
            requireView().findViewById<TextInputLayout>(R.id.fragment_service_tilEmail).error =
                getString(R.string.error_invalidemail)
            return false
        }
        return true
    }

    private fun isEmailValid(email: String): Boolean {
        // The whole string must match Android's built-in email pattern; a partial match is
        // rejected.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
