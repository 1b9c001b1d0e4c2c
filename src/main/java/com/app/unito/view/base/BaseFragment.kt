package com.app.unito.view.base

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.app.unito.R
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.app.unito.view.activity.HomeActivity
import com.app.unito.view.fragment.UnitoShopWebViewFragment

/**
 * Represents base class for Fragment
 */
abstract class BaseFragment : Fragment(), View.OnClickListener {

    private var lastClickedTime: Long = 0

    /**
     * Log tag, the simple name of the concrete fragment class
     */
    val TAG: String = javaClass.simpleName

    /**
     * Get context from HomeActivity
     *
     * @return HomeActivity
     */
    lateinit var homeActivity: HomeActivity
        protected set

    /**
     * Called to have the fragment instantiate its user interface view
     *
     * @param inflater           The LayoutInflater object that can be used to
     * inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     * UI should be attached to. The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     * @return Return the View for the fragment's UI
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(defineLayoutResources(), container, false)
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.
     * <p>
     * The fragment's view hierarchy is not however attached
     * to its parent at this point.
     *
     * @param view               view
     * @param savedInstanceState if the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every subclass must be hosted by HomeActivity; any other host throws ClassCastException
        // here, before initializeComponent runs.
        this.homeActivity = activity as HomeActivity
        // Runs after homeActivity is set, so subclasses may use homeActivity inside
        // initializeComponent.
        initializeComponent(view)
    }

    /**
     * Add fragment.
     *
     * @param containerId       Container view to where fragment is to be added.
     * @param currentFragment   Currently loaded fragment into container view.
     * @param nextFragment      Fragment to add.
     * @param addToBackstack    Add to current fragment to backstack.
     * @param animate           Animate fragment transaction.
     * @return if fragment was added successfully, otherwise false.
     */
    @Throws(ClassCastException::class, IllegalStateException::class)
    protected fun addFragment(containerId: Int, currentFragment: Fragment, nextFragment: Fragment, addToBackstack: Boolean, animate: Boolean): Boolean {
        var loaded = false
        // With no host activity nothing is added and false is returned, with no exception.
        if (activity != null) {
            if (activity is BaseActivity) {
                loaded = (activity as BaseActivity).addFragment(containerId, currentFragment, nextFragment, addToBackstack, animate)
            } else {
                // Thrown when the host exists but is not a BaseActivity.
                throw ClassCastException(BaseActivity::class.java.name + " can not be cast into " + requireActivity()!!.javaClass.simpleName)
            }
        }
        return loaded
    }

    /**
     * Replace fragment in a given container.
     *
     * @param containerId     Container view to where fragment is to be added.
     * @param fragmentManager FragmentManager used for the replacement.
     * @param nextFragment    Fragment to replace with existing fragment.
     * @param addToBackstack  Add to backstack.
     * @param animate         Able to animate change.
     */
    @Throws(ClassCastException::class, IllegalStateException::class)
    protected fun replaceFragment(containerId: Int, fragmentManager: FragmentManager, nextFragment: Fragment, addToBackstack: Boolean, animate: Boolean) {
        // Without a host activity the call silently does nothing.
        if (activity != null) {
            if (activity is BaseActivity) {
                (activity as BaseActivity).replaceFragment(containerId, fragmentManager, nextFragment, addToBackstack, animate)
            } else {
                throw ClassCastException(BaseActivity::class.java.name + " can not be cast into " + requireActivity()!!.javaClass.simpleName)
            }
        }
    }

    /**
     * Check for the next fragment to be added to backstack.
     *
     * @param containerId  Container view to where fragment is to be added.
     * @param nextFragment Next Fragment to be added.
     * @return if fragment already exists at top of backstack, otherwise false.
     */
    @Throws(ClassCastException::class, IllegalStateException::class)
    protected fun isAddedToBackstack(containerId: Int, nextFragment: Fragment): Boolean {
        var addedToBackstack = false
        if (activity != null) {
            if (activity is BaseActivity) {
                val manager = (activity as BaseActivity).supportFragmentManager
                // The !! on the found fragment throws if the container is empty, so callers need a
                // fragment already in containerId.
                val currentFragment = manager!!.findFragmentById(containerId)
                // Compares classes only, so a different instance of the same fragment class still
                // counts as already added.
                addedToBackstack = currentFragment!!.javaClass == nextFragment.javaClass
            } else {
                throw ClassCastException(BaseActivity::class.java.name + " can not be cast into " + requireActivity()!!.javaClass.simpleName)
            }
        }
        return addedToBackstack
    }

    /**
     * Defines layout for activity initialization
     *
     * @return layout resource Id
     */
    @LayoutRes
    protected abstract fun defineLayoutResources(): Int

    /**
     * Initialize component of activity
     *
     * @param parent parent view holding activity
     */
    protected abstract fun initializeComponent(parent: View)

    override fun onClick(v: View) {
        // The keyboard is hidden before the debounce check, so even dropped clicks close it.
        Utils.hideSoftKeyBoard(activity, v)
        //prevent multiple click feature
        if (SystemClock.elapsedRealtime() - lastClickedTime < 200) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Only the three tab ids are forwarded to HomeActivity; every other id is ignored here.
        when (v.id) {
            R.id.tvHome -> {
                homeActivity.onClick(v)
            }
            R.id.tvDashboard -> {
                homeActivity.onClick(v)
            }
            R.id.tvShop -> {
                homeActivity.onClick(v)
            }
            else -> {
            }
        }
    }

    fun openUnitoShopWebviewFragment(pageType: Int) {
        // The web view fragment is looked up by its class simple name as tag.
        val sessoionFragment = homeActivity.supportFragmentManager.findFragmentByTag(UnitoShopWebViewFragment::class.java.simpleName)
        // When no web view fragment exists yet, a new one is added without back stack entry or
        // animation, carrying pageType in its arguments.
        if (sessoionFragment == null) {
            val sessoionFragment = UnitoShopWebViewFragment()
            val bundle = Bundle()

            bundle.putInt(Const.SHOP_PAGE_TYPE, pageType)

            sessoionFragment.arguments = bundle
            addFragment(R.id.container, this, sessoionFragment, false, false)
        } else {
            Log.e(TAG, "UnitoShop WebView Fragment already open")
            // An existing fragment is reused and just told to open the new pageType rather than
            // being added twice.
            val openFragment = sessoionFragment as? UnitoShopWebViewFragment
            openFragment?.openUrl(pageType)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
