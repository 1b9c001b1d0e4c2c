/*
 * Shows the filter or CO2 replacement history as a list. A boolean argument set by newInstance
 * picks which consumables are read from the database and which toolbar title is shown. The rows
 * are then sorted newest first by DateDescendingComparator and handed to FilterCOHistoryAdapter.
 * initializeComponent runs from BaseFragment.onViewCreated after homeActivity is set, so it can
 * reach the shared toolbar views.
 */
package com.app.unito.view.fragment

import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.model.ConsumableModel
import com.app.unito.utils.Utils
import com.app.unito.view.adapter.FilterCOHistoryAdapter
import com.app.unito.view.base.BaseFragment
import com.google.gson.Gson

import java.util.ArrayList

import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

/**
 * [FilterCOHistoryFragment] used to display filter or CO2 replacement history.
 */
class FilterCOHistoryFragment : BaseFragment() {

    companion object {
        var BUNDLE_IS_FILTER_VISIBLE = "BUNDLE_IS_FILTER_VISIBLE"
            private set
        /**
         * The flag travels in the arguments bundle, so it survives re-creation of the fragment;
         * true selects the filter history.
         */
        fun newInstance(isFilterVisible: Boolean): FilterCOHistoryFragment {
            val filterCOHistoryFragment = FilterCOHistoryFragment()
            val args = Bundle()
            args.putBoolean(BUNDLE_IS_FILTER_VISIBLE, isFilterVisible)
            filterCOHistoryFragment.arguments = args
            return filterCOHistoryFragment
        }
    }

    /**
     * Initialize component of activity
     *
     * @param parent parent view holding activity
     */
    override fun initializeComponent(parent: View) {
        setupActionbar()

        //add underline
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).apply {
            // Assigning paintFlags replaces any existing flags with only the underline flag.
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvStatus).apply {
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvFilterName).apply {
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
        }

        arguments?.let {
            var mData: List<ConsumableModel>
            // A missing flag defaults to true, so the filter history is shown.
            if (it.getBoolean(BUNDLE_IS_FILTER_VISIBLE, true)) {
                homeActivity.tvToolbarHeader!!.text = getString(R.string.lbl_filter_replacement_history)
                mData = Unito.getInstance().database!!.consumableDao().getAllFilterConsumables()
            } else {
                homeActivity.tvToolbarHeader!!.text = getString(R.string.lbl_co2_replacement_history)
                mData = Unito.getInstance().database!!.consumableDao().getAllCOConsumables()
            }

            // With no records, one placeholder row of dashes is shown instead of an empty list.
            if (mData.isEmpty()) {
                mData = generateEmptyData()
            }


            val gson = Gson()
            val json = gson.toJson(mData)
            Log.e("Before Sort", json)


            val array = ArrayList<ConsumableModel>()
            // If any date fails to parse, the exception is swallowed and array stays empty, so the
            // adapter gets no rows.
            try {
                val formatter = DateTimeFormatter.ofPattern(Utils.DATE_FORMAT_DD_MM_YYYY)
                // A one-row list, such as the placeholder, is returned without calling the
                // comparator, so its dash date is never parsed; with two or more rows every date
                // must match the day-month-year pattern.
                array.addAll(mData.sortedWith(DateDescendingComparator(formatter)))
            } catch (e: DateTimeParseException) {
            }

            val jsonOutput = gson.toJson(mData)
            Log.e("After Sort", jsonOutput)

            //setup list adapter view
            requireView().findViewById<RecyclerView>(R.id.fragment_filter_co_history_rvList).layoutManager = LinearLayoutManager(homeActivity)
            // The same flag tells the adapter which kind of history it renders.
            val coHistoryAdapter = FilterCOHistoryAdapter(array, it.getBoolean(BUNDLE_IS_FILTER_VISIBLE, true))

            requireView().findViewById<RecyclerView>(R.id.fragment_filter_co_history_rvList).adapter = coHistoryAdapter
            Utils.runLayoutAnimation(requireView().findViewById<RecyclerView>(R.id.fragment_filter_co_history_rvList))
        }
    }

    /**
     * setup action bar dynamically
     */
    private fun setupActionbar() {
        homeActivity.imgLogoLeft!!.visibility = View.GONE
        homeActivity.tvAction!!.visibility = View.GONE
        homeActivity.llBack!!.visibility = View.VISIBLE
        homeActivity.imgLogoRight!!.visibility = View.GONE
        // The header size is set in pixels because getDimension returns a pixel value.
        homeActivity.tvToolbarHeader!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._11ssp))
    }

    /**
     * Returns a new one-element list whose text fields are dashes.
     */
    private fun generateEmptyData(): List<ConsumableModel> {
        val mData = ArrayList<ConsumableModel>()
        mData.add(ConsumableModel(true, "-", "-", "-"))
        return mData
    }

    /**
     * Defines layout for activity initialization
     *
     * @return layout resource Id
     */
    @LayoutRes
    protected override fun defineLayoutResources(): Int {
        // BaseFragment.onCreateView inflates this layout, which must contain tvDate, tvStatus,
        // tvFilterName and the RecyclerView looked up above.
        return R.layout.fragment_filter_co_history
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
