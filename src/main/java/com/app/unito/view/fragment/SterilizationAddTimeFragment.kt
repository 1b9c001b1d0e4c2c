/*
 * A time-selection screen that lets the user pick one 15-minute slot, either from 00:00 to 05:00
 * or from 22:00 to 23:45. newInstance stores the starting hour and minute in the arguments, and
 * initializeComponent reads them back and points the wheel picker at the matching slot.
 * onValueChange keeps hh and mm in step with the wheel. sendDataToBack returns them to the target
 * fragment through onActivityResult, using the same two bundle keys, and then pops the back stack.
 * The shared toolbar is set up on creation and again each time the fragment is shown.
 */
package com.app.unito.view.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.app.unito.R
import com.app.unito.custom.custom_numberpicker.OnValueChangeListener
import com.app.unito.custom.custom_numberpicker.WheelPicker
import com.app.unito.view.adapter.IntervalTimeAdapter
import com.app.unito.view.base.BaseFragment

import kotlinx.android.synthetic.main.fragment_sterilization_add_time.*

class SterilizationAddTimeFragment : BaseFragment(), OnValueChangeListener {
    // Holds the selected hour and minute. It is seeded from the arguments, overwritten on each
    // wheel change, and read by sendDataToBack.
    private var hh: Int = 0
    private var mm: Int = 0

    /**
     * NumberPicker Interval on 15 Minutes
     * From : 00:00 To 05:00 Interval Time
     * From : 22:00 To 23:45 Interval Time
     */
    private val interval = arrayOf(
            "00:00",
            "00:15",
            "00:30",
            "00:45",
            "01:00",
            "01:15",
            "01:30",
            "01:45",
            "02:00",
            "02:15",
            "02:30",
            "02:45",
            "03:00",
            "03:15",
            "03:30",
            "03:45",
            "04:00",
            "04:15",
            "04:30",
            "04:45",
            "05:00",
            "22:00",
            "22:15",
            "22:30",
            "22:45",
            "23:00",
            "23:15",
            "23:30",
            "23:45")

    // newVal is one of the interval labels, so "22:15" splits into ["22", "15"] and gives hh = 22
    // and mm = 15; leading zeros drop out, so "00:45" gives 0 and 45.
    override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
        val ss = newVal.split(Regex(":")).toTypedArray()
        if (ss.isNotEmpty()){
            hh = ss[0].toInt()
            mm = ss[1].toInt()
        }
    }

    // The same keys name both the arguments and the result extras, so a caller can read the
    // returned time with these constants.
    companion object {
        val BUNDLE_TIME_HH = "BUNDLE_TIME_HH"
        val BUNDLE_TIME_MM = "BUNDLE_TIME_MM"
        fun newInstance(
                hh : Int,
                mm : Int) = SterilizationAddTimeFragment().apply {
            val bundle = Bundle()
            bundle.putInt(BUNDLE_TIME_HH, hh)
            bundle.putInt(BUNDLE_TIME_MM, mm)
            arguments = bundle
        }
    }

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_sterilization_add_time
    }

    override fun initializeComponent(view: View) {
        /** Setup Action Bar Header & Back Arrow */
        setupActionBar()

        /** Read the initial time passed in the arguments */
        arguments?.let {
            // A missing key falls back to 0, so a fragment created without these values starts at
            // 00:00.
            hh = it.getInt(BUNDLE_TIME_HH, 0)
            mm = it.getInt(BUNDLE_TIME_MM, 0)
        }

        getStringBasedOnHHMM(hh, mm)
        fragment_sterilization_add_time_np.wrapSelectorWheel = true
        fragment_sterilization_add_time_np.minValue = 0
        // The interval holds 21 early slots and 8 late ones, 29 in all, so the valid index range
        // is 0 to 28.
        fragment_sterilization_add_time_np.maxValue = interval.size - 1
        fragment_sterilization_add_time_np.setAdapter(IntervalTimeAdapter(interval), true)
        // The selection is set by label, so hh = 22 and mm = 30 select "22:30"; the starting time
        // must be written in the same zero-padded form as the interval entries.
        fragment_sterilization_add_time_np.value = getStringBasedOnHHMM(
                hh,
                mm)
        // The listener is registered last, after the starting value is in place.
        fragment_sterilization_add_time_np.setOnValueChangedListener(this)
    }

    /**
     * Pass Hours And Minutes
     * convert it to String eg : 10(Hours) & 2(Minutes) -> String : 10:02
     */
    private fun getStringBasedOnHHMM(hh: Int, mm: Int): String {
        // Pads single digits to two places, so 5 becomes "05" and 10 stays "10", which matches the
        // format of the interval labels.
        var hhString = hh.toString()
        var mmString = mm.toString()

        hhString = if (hh < 10) "0" + hh else hhString
        mmString = if (mm < 10) "0" + mm else mmString

        val time = StringBuilder().append(hhString).append(":").append(mmString)
        return time.toString()
    }

    /**
     * Restore the action bar when the fragment is shown again
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The toolbar belongs to homeActivity, so it is set up again each time this fragment
        // becomes visible.
        if (!hidden) setupActionBar()
    }

    /**
     * Setup Action Bar Header & Back Arrow
     */
    private fun setupActionBar() {
        /** Setup BackPress Image Enable */
        homeActivity.llBack.visibility = View.VISIBLE

        /** Setup Action Visibility */
        homeActivity.tvAction.visibility = View.VISIBLE

        // The right-hand action is made visible and labelled Save, while both logos are hidden.
        homeActivity.tvLeftAction.setText(R.string.lbl_back)

        /** Setup Logo */
        homeActivity.imgLogoLeft.visibility = View.GONE
        homeActivity.imgLogoRight.visibility = View.GONE

        homeActivity.tvAction.text = getString(R.string.lbl_save)

        /** Setup Header Title */
        homeActivity.tvToolbarHeader.setText(R.string.lbl_add_time)

    }

    // Sends the current hh and mm as RESULT_OK with the request code this fragment was given, then
    // leaves the screen.
    fun sendDataToBack() {
        val intent = Intent()
        intent.putExtra(BUNDLE_TIME_HH, hh)
        intent.putExtra(BUNDLE_TIME_MM, mm)
        val targetFragment = targetFragment
        val fragmentManager = fragmentManager
        // If there is no target fragment or no fragment manager, nothing is sent and the screen
        // stays open.
        if (targetFragment != null && fragmentManager != null) {
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            fragmentManager.popBackStack()
        }
    }

    // This only delegates to the base class.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
