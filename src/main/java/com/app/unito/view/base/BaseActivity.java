package com.app.unito.view.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.app.unito.utils.ActivityUtils;
import com.app.unito.utils.LocaleHelper;

/**
 * Represents base class for Activity: sets the layout from defineLayoutResource(), then calls
 * initializeComponents(), and runs fragment transactions through ActivityUtils.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag, the simple name of the concrete activity class
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * The locale has to be applied here rather than in onCreate, because resources are read from
     * this context before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Applies the saved app language, as Unito does for the application context.
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initializeComponents so subclasses can look up their views
        // there; in the other order they would find an empty content view.
        setContentView(defineLayoutResource());
        initializeComponents();
    }

    /**
     * Defines layout for activity initialization
     *
     * @return layout resource Id
     */
    @LayoutRes
    public abstract int defineLayoutResource();

    /**
     * Initialize components of the activity, after its layout is set
     */
    protected abstract void initializeComponents();

    /**
     * Subclasses handle their own views and call super first.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Add the next fragment over the current one (hidden) and put it on the back stack.
     *
     * @param containerId     Container view to where fragment is to be added.
     * @param currentFragment Currently loaded fragment into container view.
     * @param nextFragment    Fragment to add.
     * @param addToBackstack  Unused: ActivityUtils puts every added fragment on the back stack.
     * @param animate         Animate fragment transaction.
     * @return if fragment was added successfully, otherwise false.
     */
    public boolean addFragment(int containerId, Fragment currentFragment, Fragment nextFragment, boolean addToBackstack, boolean animate) {
        // Only animate is passed on. The trailing argument is always false, whatever the caller
        // gives as addToBackstack.
        return ActivityUtils.addFragment(this, containerId, currentFragment, nextFragment, animate, false);
    }

    /**
     * Replace fragment in a given container.
     *
     * @param containerId     Container view to where fragment is to be added.
     * @param fragmentManager FragmentManager used for the replacement.
     * @param nextFragment    Fragment to replace with existing fragment.
     * @param addToBackstack  Unused: ActivityUtils keeps a replace off the back stack.
     * @param animate         Able to animate change.
     */
    public void replaceFragment(int containerId, FragmentManager fragmentManager, Fragment nextFragment, boolean addToBackstack, boolean animate) {
        // As in addFragment, addToBackstack is dropped and the trailing argument is always false.
        ActivityUtils.replaceFragment(this, containerId, fragmentManager, nextFragment, animate, false);
    }
}
