package com.app.unito.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.unito.R;
import com.app.unito.view.base.BaseActivity;

public class ActivityUtils {

    /**
     * Forward pair slides the new fragment in from the right, back-stack pair reverses it; a null
     * transaction is ignored.
     */
    private static void setDefaultFragmentAnimation(final FragmentTransaction transaction) {
        if (transaction != null) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    /**
     * Add the next fragment on top of the current one and hide the current one
     *
     * @param activity                    The hosting activity
     * @param fragmentContainerResourceId The fragment container view id
     * @param currentFragment             The currently shown fragment
     * @param nextFragment                The next added fragment
     * @param requiredAnimation           Indication whether we need to add animation or not
     * @param commitAllowingStateLoss     Indication whether the commit may lose state
     * @return true if the transaction was committed
     */
    public static boolean addFragment(final BaseActivity activity, final int fragmentContainerResourceId, final Fragment currentFragment,
            final Fragment nextFragment, final boolean requiredAnimation, final boolean commitAllowingStateLoss) throws IllegalStateException {
        // All three of activity, current and next fragment are required; with any one null nothing
        // is committed and false is returned.
        if (activity != null && currentFragment != null && nextFragment != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The shared Utils flag forces the animation even when the caller passes false.
            if (requiredAnimation || Utils.isFragmentAnimationApplied) {
                setDefaultFragmentAnimation(transaction);
            }
            // The simple class name is both the tag and the back-stack name, so two instances of
            // one class share a tag and findFragmentByTag returns only one of them.
            transaction.add(fragmentContainerResourceId, nextFragment, nextFragment.getClass().getSimpleName());
            transaction.addToBackStack(nextFragment.getClass().getSimpleName());
            // A nested fragment is hidden through its parent, so the whole parent stays out of
            // view under the new one rather than only the child.
            Fragment parentFragment = currentFragment.getParentFragment();
            transaction.hide(parentFragment != null ? parentFragment : currentFragment);
            // Plain commit throws IllegalStateException after the activity saved its state;
            // commitAllowingStateLoss avoids that but the change can be lost if the activity is
            // restored.
            if (!commitAllowingStateLoss) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replace the existing fragment in activity
     *
     * @param activity                    The hosting activity
     * @param fragmentContainerResourceId The fragment container view id
     * @param fragmentManager             The fragment manager
     * @param nextFragment                The next added fragment
     * @param requiredAnimation           Indication whether we need to add animation or not
     * @param commitAllowingStateLoss     Indication whether the commit may lose state
     * @return true if the transaction was committed
     */
    public static boolean replaceFragment(final BaseActivity activity, final int fragmentContainerResourceId, final FragmentManager fragmentManager,
            final Fragment nextFragment, final boolean requiredAnimation, final boolean commitAllowingStateLoss) throws IllegalStateException {
        // The transaction goes through the given manager, not the activity's, so a child manager
        // can be passed; the activity only has to be non-null.
        if (activity != null && nextFragment != null && fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Unlike addFragment, the shared Utils animation flag is not consulted here.
            if (requiredAnimation) {
                setDefaultFragmentAnimation(transaction);
            }
            // Replace is not added to the back stack, so Back does not return to the removed
            // fragment.
            transaction.replace(fragmentContainerResourceId, nextFragment, nextFragment.getClass().getSimpleName());
            if (!commitAllowingStateLoss) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
            return true;
        } else {
            return false;
        }
    }
}
