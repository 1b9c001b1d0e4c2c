/*
 * Runs a two-step form: the first Done press checks the email and password and asks the server for
 * a verification code, and the second sends that code to finish registration. Each request method
 * shows a progress HUD in progressDialog and schedules a TimerTask one second later. The task
 * builds the request off the main thread and subscribes an observer. The observer stores its
 * Disposable in disposable, closes the HUD and reports back through parseJSONResponse,
 * parseResponse and displayDialog. Which step a click runs depends only on whether tvSendCode is
 * visible, and PasswordCodeObserver makes it visible after a successful code request.
 */
package com.app.unito.view.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.custom.kprogresshud.KProgressHUD
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.disposables.Disposable

import java.util.Timer
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

class AlexaFragment : BaseFragment() {

    /**
     * Time of the last accepted click in elapsedRealtime milliseconds; starting at zero lets the
     * first click through.
     */
    private var lastClickedTime: Long = 0
    /**
     * Replaced by every request method and dismissed by the matching observer or by the task's
     * early return, so this field always refers to the HUD of the latest request.
     */
    lateinit var progressDialog: KProgressHUD
    /**
     * Set by each observer's onSubscribe and left uninitialized until a request is actually
     * subscribed, which is why onDestroy checks isInitialized before disposing.
     */
    lateinit var disposable: Disposable

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_alexa
    }

    override fun initializeComponent(view: View) {
        setupActionBar()
        requireView().findViewById<MaterialButton>(R.id.btnDone).setOnClickListener(this)
        // Hiding tvSendCode and the code field puts onClick into the first step, requesting a
        // code; both become visible only after PasswordCodeObserver sees a successful response.
        requireView().findViewById<AppCompatTextView>(R.id.tvSendCode).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(R.id.tilCode).visibility = View.GONE
        // The username is prefilled only when online; otherwise a dialog is shown and the field is
        // left for the user to fill.
        if (Utils.isNetworkAvailable(homeActivity)) {
            getAlexaUserName()
        } else {
            Utils.displayDialogWithoutTitle(
                getString(R.string.alert_no_internet),
                activity
            )
        }
        // Pressing the keyboard's Done action on the password field acts like tapping btnDone, so
        // it passes through the same debounce and validation in onClick.
        requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).editText!!.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    var handled = false
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        requireView().findViewById<MaterialButton>(R.id.btnDone).performClick()
                        handled = true
                    }
                    return handled
                }
            })

        requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).editText!!.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.toString().isNotEmpty()) {
                        // Only the last character is checked on each change, so the error
                        // describes that character alone. For example, typing "Ab" and then a
                        // space shows the invalid-character error for the space, and typing
                        // another allowed character after it clears the error. An empty field
                        // leaves the error state as it was.
                        val lastCharacter = s.toString().substring(s.toString().length - 1)
                        if (!isContainValidCharacter(lastCharacter)) {
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).error = getString(R.string.error_invalid_character, lastCharacter)
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).isErrorEnabled = true
                        } else {
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).error = ""
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).isErrorEnabled = false
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
            })

        // Done on the code field also goes through btnDone; by then tvSendCode is visible, so
        // onClick takes the second step.
        requireView().findViewById<TextInputLayout>(R.id.tilCode).editText!!.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var handled = false
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        requireView().findViewById<MaterialButton>(R.id.btnDone).performClick()
                        handled = true
                    }
                    return handled
                }
            })

    }

    /**
     * Configures the host activity's shared toolbar: the back control is shown, the action text
     * and both logos are hidden, and this screen's title is sized in pixels from the _11sdp
     * dimension.
     */
    private fun setupActionBar() {
        homeActivity.llBack.visibility = View.VISIBLE
        homeActivity.tvAction.visibility = View.GONE
        homeActivity.imgLogoLeft.visibility = View.GONE
        homeActivity.imgLogoRight.visibility = View.GONE
        homeActivity.tvToolbarHeader.setText(R.string.header_alexa)
        homeActivity.tvToolbarHeader.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen._11sdp)
        )
    }

    /**
     * The shared toolbar is configured only here and in initializeComponent, so it is set again
     * whenever this fragment becomes visible after being hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setupActionBar()
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)

        // Clicks within 1000 ms of the last accepted click are dropped. For example, after an
        // accepted click at 5000 ms, a click at 5600 ms (600 ms later) is ignored and one at 6100
        // ms (1100 ms later) runs. Ignored clicks do not move lastClickedTime.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        if (Utils.isNetworkAvailable(activity)) {
            when (view.id) {
                R.id.btnDone -> {
                    Utils.hideSoftKeyBoard(activity, getView())
                    // While tvSendCode is still hidden, no code has been granted, so this branch
                    // validates the email and password and then requests a code.
                    if (requireView().findViewById<AppCompatTextView>(R.id.tvSendCode).visibility == View.GONE) {
                        // The password is checked only when the email passes, so each click sets
                        // at most one new field error.
                        if (!isEmailValid(
                                requireView().findViewById<TextInputLayout>(
                                    R.id.tilUsername
                                ).editText!!.text.toString()
                            )
                        ) {
                            requireView().findViewById<TextInputLayout>(R.id.tilUsername).isErrorEnabled =
                                true
                            requireView().findViewById<TextInputLayout>(R.id.tilUsername).error =
                                getString(R.string.error_invalidemail)
                        } else if (!isPasswordValid(
                                requireView().findViewById<TextInputLayout>(
                                    R.id.tilUserPassword
                                ).editText!!.text.toString()
                            )
                        ) {
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).isErrorEnabled =
                                true
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).error =
                                getString(R.string.error_invalidpassword)
                        } else {
                            // Both errors are turned off before sending, so no earlier message
                            // stays on fields that now pass.
                            requireView().findViewById<TextInputLayout>(R.id.tilUsername).isErrorEnabled =
                                false
                            requireView().findViewById<TextInputLayout>(R.id.tilUserPassword).isErrorEnabled =
                                false

                            if (Utils.isNetworkAvailable(homeActivity)) {
                                requestUserPasswordCode()
                            } else {
                                Utils.displayDialogWithoutTitle(
                                    getString(R.string.alert_no_internet),
                                    activity
                                )
                            }
                        }

                    } else {
                        // Second step: the code must not be empty; no other check is made on its
                        // content here.
                        if (!TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.tilCode).editText!!.text.toString())) {
                            if (Utils.isNetworkAvailable(homeActivity)) {
                                requestUserPasswordSet()
                            } else {
                                Utils.displayDialogWithoutTitle(
                                    getString(R.string.alert_no_internet),
                                    activity
                                )
                            }
                        } else {
                            Utils.displayDialogWithoutTitle(
                                getString(R.string.error_requestcode),
                                activity
                            )
                        }
                    }
                }

            }
        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_no_internet), activity)
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Requires at least 6 characters, every one taken from letters, digits and !@#$%^&*+<>?, with
     * at least one lowercase letter, one uppercase letter and one digit. For example, "Abc123"
     * passes, "abc123" fails (no uppercase), "Abc12" fails (only 5 characters) and "Abc 123" fails
     * (a space is not allowed).
     */
    private fun isPasswordValid(password: String): Boolean {
        val pattern = "^(?=[a-zA-Z0-9!@#$%^&*+<>?]{6,}$)(?=.*?[a-z])(?=.*?[A-Z])(?=.*?[0-9]).*"
        return Pattern.matches(pattern, password)
    }

    /**
     * Tests a single character against the same set the password lookahead allows; a string of any
     * other length never matches.
     */
    private fun isContainValidCharacter(character: String): Boolean {
        val pattern = "[a-zA-Z0-9!@#$%^&*+<>?]"
        return Pattern.matches(pattern, character)
    }

    /**
     * Shows the HUD and runs AlexaUserNameTask on a new Timer thread after one second; the task or
     * its observer closes the HUD.
     */
    private fun getAlexaUserName() {
        progressDialog = Utils.displayFancyProgressDialog(homeActivity, "")
        val timer = Timer()
        timer.schedule(AlexaUserNameTask(this), 1000)
    }

    /**
     * Returns the "data" field as the username only when connectionVerType is 40, the destination
     * is not APP_HUB and the object's code is 200. In every other case, including an empty
     * response or a parse error, it returns an empty string, which AlexaUserNameObserver treats as
     * nothing to fill in.
     */
    fun parseJSONResponse(response: String): String {
        var tempResponse = ""
        try {

            if (!(TextUtils.isEmpty(response))) {
                if (BLEConstant.connectionVerType == 40) {
                    if(BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB){
                        val responseObject = JSONObject(response)
                        if (responseObject.getInt("code") == 200) {
                            tempResponse = responseObject.getString("data")

                            // On success, each of the three update-related keys that is present in
                            // the response is copied into the app's shared preferences as a
                            // string; absent keys keep their stored values.
                            val unitoPref = Unito.getInstance()
                            val editor: SharedPreferences.Editor = unitoPref.sharedPreferences.edit()

                            if (responseObject.has("HubOtaUpdateButtonEnable")) {
                                editor.putString(
                                    "HubOtaUpdateButtonEnable",
                                    responseObject.optString("HubOtaUpdateButtonEnable")
                                )
                            }
                            if (responseObject.has("WsOtaUpdateButtonEnable")) {
                                editor.putString(
                                    "WsOtaUpdateButtonEnable",
                                    responseObject.optString("WsOtaUpdateButtonEnable")
                                )
                            }
                            if (responseObject.has("LastConnectedToMyProvisionedSystem")) {
                                editor.putString(
                                    "LastConnectedToMyProvisionedSystem",
                                    responseObject.optString("LastConnectedToMyProvisionedSystem")
                                )
                            }

                            // apply() makes the new values visible to later reads of the same
                            // preferences at once and writes them to disk in the background.
                            editor.apply()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return tempResponse
    }

    /**
     * First step: shows the HUD and runs PasswordCodeTask one second later on a Timer thread.
     */
    private fun requestUserPasswordCode() {
        progressDialog = Utils.displayFancyProgressDialog(activity, "")
        val timer = Timer()
        timer.schedule(PasswordCodeTask(this), 1000)
    }

    /**
     * Returns true on a 200 code for the object format, and for the array format when element 0's
     * Result is "Ok". Any other result, an empty response or any exception gives false.
     */
    fun parseResponse(response: String): Boolean {
        try {
            if (!(TextUtils.isEmpty(response))) {
                if (BLEConstant.connectionVerType == 40 &&
                    BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                    // In the object format, success is a code of 200 alone; this branch saves
                    // nothing to preferences.
                    val responseObject = JSONObject(response)
                    return if (responseObject.getInt("code") == 200) {
                        true
                    } else
                        false
                } else {
                    // In the array format, only element 0 is read; an empty array or a missing
                    // Result throws, lands in the catch and gives false.
                    val jsonArray = JSONArray(response)
                    val completeJson = jsonArray.getJSONObject(0)

                    if ((completeJson.getString("Result")).equals("Ok", ignoreCase = true)) {
                        // As in parseJSONResponse, any update keys that are present are stored
                        // before returning true.
                        val unitoPref = Unito.getInstance()
                        val editor: SharedPreferences.Editor =
                            unitoPref.sharedPreferences.edit()

                        if (completeJson.has("HubOtaUpdateButtonEnable")) {
                            editor.putString(
                                "HubOtaUpdateButtonEnable",
                                completeJson.optString("HubOtaUpdateButtonEnable")
                            )
                        }
                        if (completeJson.has("WsOtaUpdateButtonEnable")) {
                            editor.putString(
                                "WsOtaUpdateButtonEnable",
                                completeJson.optString("WsOtaUpdateButtonEnable")
                            )
                        }
                        if (completeJson.has("LastConnectedToMyProvisionedSystem")) {
                            editor.putString(
                                "LastConnectedToMyProvisionedSystem",
                                completeJson.optString("LastConnectedToMyProvisionedSystem")
                            )
                        }

                        editor.apply()
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Second step: shows the HUD and runs PasswordSetTask one second later, which reads the email,
     * password and code fields as they are at that time.
     */
    private fun requestUserPasswordSet() {
        progressDialog = Utils.displayFancyProgressDialog(activity, "")
        val timer = Timer()
        timer.schedule(PasswordSetTask(this), 1000)

    }

    /**
     * Shows a non-cancelable message whose OK button also pops the fragment back stack, so every
     * use leaves this screen once the user taps OK. The context must be an Activity because of the
     * cast, and nothing is shown while that activity is finishing.
     */
    fun displayDialog(msg: String, context: Context) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setMessage(msg)
        builder.setNeutralButton(
            context.getString(android.R.string.ok),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dialog!!.dismiss()
                    fragmentManager!!.popBackStack()
                }

            })
        val dialog: AlertDialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (!(context as Activity).isFinishing) {
            if (!dialog.isShowing) {
                builder.show()
            }
        }
    }

    /**
     * Disposes the most recently stored subscription if any request was subscribed, which stops
     * further callbacks to that observer.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(::disposable.isInitialized){
            disposable.dispose()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
