/*
 * Shows a regional shop page in a WebView that supports pull-to-refresh. The refreshState LiveData
 * drives the spinner: it is set true whenever a load starts, from the arguments or from openUrl.
 * It is set false in onPageFinished, and an observer passes each non-null value on to
 * swipeRefreshLayout. getUrl chooses the address first by the build's application id and then by a
 * Const product type. canSwipeRefreshChildScrollUp tells the refresh layout whether the page is
 * scrolled down, and the toolbar is set up on creation and whenever the fragment is shown again.
 */
package com.app.unito.view.fragment

import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.app.unito.BuildConfig
import com.app.unito.R
import com.app.unito.common.Const
import com.app.unito.custom.CustomSwipeRefreshLayout
import com.app.unito.utils.showSnackBar
import com.app.unito.view.base.BaseFragment

import kotlinx.android.synthetic.main.fragment_unito_shop_webview.*

class UnitoShopWebViewFragment : BaseFragment(), CustomSwipeRefreshLayout.CanChildScrollUpCallback {

    override fun defineLayoutResources(): Int {
        return R.layout.fragment_unito_shop_webview
    }

    // This is the only place the spinner state is written. It is assigned with value, so writes
    // must happen on the main thread, where WebViewClient callbacks also run.
    private val refreshState: MutableLiveData<Boolean> = MutableLiveData()

    override fun initializeComponent(view: View) {
        /** Setup Action Bar Header & Back Arrow */
        setupActionBar()

        /** Enable Javascript */
        webView.settings.javaScriptEnabled = true

        /***
         * 1. Setup CanChildScrollUpCallback
         * 2. Setup Custom WebViewClient
         * 3. Setup Observer
         * 4. Setup setOnRefreshListener
         */
        swipeRefreshLayout.setCanChildScrollUpCallback(this)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e(TAG, "onPageFinished url ::: $url")
                // Stops the spinner after every finished load, whether it came from loadUrl or
                // from a pull-to-refresh reload.
                refreshState.value = false
            }

            // This overload can report failures for any resource on the page, not only the main
            // document. The snackbar appears only above API 23, and refreshState is left unchanged
            // here.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    this@UnitoShopWebViewFragment.showSnackBar(
                            view,
                            rerr.description.toString())
                }
            }
        }

        // The observer is tied to viewLifecycleOwner, so updates stop once the view is destroyed;
        // null values are ignored.
        refreshState.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(b: Boolean?) {
                if (b != null) {
                    swipeRefreshLayout.setRefreshing(b)
                }
            }
        })

        // A reload starts from the layout's own gesture, and its spinner is cleared by
        // onPageFinished.
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }

        /** Load the shop page passed in the arguments */
        val shopPageType = arguments?.getInt(Const.SHOP_PAGE_TYPE, Const.TYPE_NONE)
        // shopPageType is null only when there are no arguments at all, and then nothing is loaded
        // and the spinner stays off. With arguments but no key, Const.TYPE_NONE is passed to
        // getUrl like any other type.
        shopPageType?.let {
            webView.loadUrl(getUrl(shopPageType))
            // The spinner is set after loadUrl and stays on until onPageFinished sets it to false.
            refreshState.value = true
        }
    }

    /**
     * Restore the action bar when the fragment is shown again
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) setupActionBar()
    }

    /**
     * Setup Action Bar Header & Back Arrow
     */
    private fun setupActionBar() {
        // Any exception thrown while changing the homeActivity views is printed, and the remaining
        // toolbar steps are skipped.
        try {
            /** Setup BackPress Image Enable */
            homeActivity.llBack.visibility = View.VISIBLE

            /** Setup Action Visibility */
            homeActivity.tvAction.visibility = View.GONE

            /** Setup Logo */
            homeActivity.imgLogoLeft.visibility = View.GONE
            homeActivity.imgLogoRight.visibility = View.GONE

            // tvSave is hidden here as well, since this screen has no save action.
            homeActivity.tvSave.visibility = View.GONE

            homeActivity.tvLeftAction.setText(R.string.lbl_back)

            homeActivity.tvToolbarHeader.setText(R.string.dashboard_unito_shop)

            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            homeActivity.tvToolbarHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._15ssp))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The WebView can scroll up while it is not at its top, so swipe refresh stays off then.
     */
    override fun canSwipeRefreshChildScrollUp(): Boolean {
        // getScrollY is 0 only at the very top, so a page scrolled 120 px returns true.
        return webView.getScrollY() > 0
    }

    /**
     * Open the shop page for the given type
     */
    fun openUrl(i: Int) {
        // This follows the same load-then-spinner order as the initial load, so the page in an
        // existing view can be swapped for another shop type.
        webView.loadUrl(getUrl(i))
        refreshState.value = true
    }

    // Every branch below assigns urlShop, so its initial value is never returned as it stands.
    // TYPE_FILTER and TYPE_DIS_INFECTION always share a page, and in two of the regions every type
    // maps to the same site.
    private fun getUrl(i: Int): String {

        var urlShop = "https://www.store-d.example/filter-und-sanit-r"

        /** Package id selecting the regional shop */
        val packageUnito = BuildConfig.APPLICATION_ID

        // The application id is compared ignoring case. For example, "com.app.unito" with
        // TYPE_FLAVORED selects that shop's juice-bar collection.
        if (packageUnito.equals("com.app.unito", ignoreCase = true)) {

            /** Intent To url From Country */
            when (i) {

                Const.TYPE_CO2 -> {
                    urlShop = "https://www.store-a.example/collections/co2-cylinders"
                }

                Const.TYPE_FILTER,
                Const.TYPE_DIS_INFECTION -> {
                    urlShop = "https://www.store-a.example/collections/filters-and-cleaning-kits"
                }

                Const.TYPE_FLAVORED -> {
                    urlShop = "https://www.store-a.example/collections/juice-bar"
                }

                Const.TYPE_FLAVORED_DIS_INFECTION -> {
                    urlShop = "https://www.store-a.example/collections/filters-and-cleaning-kits/products/flavor"
                }

                else -> {
                    urlShop = "https://www.store-a.example"
                }
            }

        }
        else if (packageUnito.equals("com.app.unito_il", ignoreCase = true)) {

            /** Intent To url From Country */
            when (i) {

                Const.TYPE_CO2 -> {
                    urlShop = "https://www.store-b.example"
                }

                Const.TYPE_FILTER,
                Const.TYPE_DIS_INFECTION -> {
                    urlShop = "https://www.store-b.example"
                }

                Const.TYPE_FLAVORED -> {
                    urlShop = "https://www.store-b.example"
                }

                Const.TYPE_FLAVORED_DIS_INFECTION -> {
                    urlShop = "https://www.store-b.example"
                }

                else -> {
                    urlShop = "https://www.store-b.example"
                }
            }

        }
        else if (packageUnito.equals("com.app.unito_dk", ignoreCase = true)) {

            /** Intent To url From Country */
            when (i) {

                Const.TYPE_CO2 -> {
                    urlShop = "https://www.store-c.example"
                }

                Const.TYPE_FILTER,
                Const.TYPE_DIS_INFECTION -> {
                    urlShop = "https://www.store-c.example"
                }

                Const.TYPE_FLAVORED -> {
                    urlShop = "https://www.store-c.example"
                }

                Const.TYPE_FLAVORED_DIS_INFECTION -> {
                    urlShop = "https://www.store-c.example"
                }

                else -> {
                    urlShop = "https://www.store-c.example"
                }
            }

        }

        /** GERMANY */

        else {
            // Any application id not matched above lands here, as do all types not listed in this
            // when.
            when (i) {

                Const.TYPE_CO2 -> {
                    urlShop = "https://www.store-d.example/co2-zylinder"
                }

                Const.TYPE_FILTER,
                Const.TYPE_DIS_INFECTION -> {
                    urlShop = "https://www.store-d.example/filter-und-sanit-r"
                }

                Const.TYPE_FLAVORED -> {
                    urlShop = "https://www.store-d.example/juice-bar-1"
                }

                Const.TYPE_FLAVORED_DIS_INFECTION -> {
                    urlShop = "https://www.store-d.example/product-page/flavor-desinfektionsbeutel"
                }

                else -> {
                    urlShop = "https://www.store-d.example"
                }
            }
        }

        return urlShop
    }

    /**
     * onDestroyView Fragment
     */
    override fun onDestroyView() {
        // This only delegates to the base class.
        super.onDestroyView()
    }

}
