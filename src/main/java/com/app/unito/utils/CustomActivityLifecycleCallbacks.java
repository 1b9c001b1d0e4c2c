/*
 * Tracks which activities currently exist, so callers can ask whether the app is starting fresh,
 * whether a home screen is alive, and how many splash screens are up. The tracking is driven only
 * by the pre-create and pre-destroy callbacks. Each of these adds the activity to, or removes it
 * from, an all-activities list and, depending on its type, a home list or a splash list. The other
 * lifecycle callbacks only log or do nothing. The home flag is kept alongside the home list and
 * can also be overwritten through its setter.
 */
package com.app.unito.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Set when a home activity is created and cleared when the last tracked one is destroyed.
     * setHomeActivityOpen can overwrite it at any time, and the next create or destroy of a home
     * activity sets it again.
     */
    private boolean isHomeActivityOpen = false;
    private List<Activity> homeActivityList = new ArrayList<>();
    private List<Activity> allActivityList = new ArrayList<>();
    private List<Activity> splashActivityList = new ArrayList<>();

    public boolean isHomeActivityOpen() {
        return isHomeActivityOpen;
    }

    public void setHomeActivityOpen(boolean homeActivityOpen) {
        isHomeActivityOpen = homeActivityOpen;
    }

    /**
     * True only when two or more splash instances are tracked, so a single splash activity gives
     * false.
     */
    public boolean isSplashActivityOpen() {
        if (splashActivityList.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True before any activity has been pre-created, or after every tracked one has been
     * pre-destroyed.
     */
    public boolean isNewLaunch() {
        return allActivityList.isEmpty();
    }

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Application.ActivityLifecycleCallbacks.super.onActivityPreCreated(activity, savedInstanceState);
        Log.e("Unito", "onActivityPreCreated ::: allActivityList.size ::: " + allActivityList.size());
        activityCreated(activity);
    }

    @Override
    public void onActivityPreDestroyed(@NonNull Activity activity) {
        Application.ActivityLifecycleCallbacks.super.onActivityPreDestroyed(activity);
        Log.e("Unito", "onActivityPreDestroyed ::: allActivityList.size ::: " + allActivityList.size());
        activityDestroyed(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Log.e("Unito", "onActivityStarted ::: allActivityList.size ::: " + allActivityList.size());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Log.e("Unito", "onActivityStopped ::: allActivityList.size ::: " + allActivityList.size());
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}

    private void activityCreated(Activity activity) {
        allActivityList.add(activity);
        if (activity instanceof HomeActivity) {
            isHomeActivityOpen = true;
            homeActivityList.add(activity);
        }
        if (activity instanceof SplashActivity) {
            splashActivityList.add(activity);
        }
        Log.e("Unito", "onActivityCreated ::: allActivityList.size ::: " + allActivityList.size());
        Log.e("Unito", "onActivityCreated ::: isHomeActivityOpen ::: " + isHomeActivityOpen);
    }

    private void activityDestroyed(Activity activity) {
        allActivityList.remove(activity);
        Log.e("Unito", "onActivityDestroyed ::: allActivityList.size ::: " + allActivityList.size());

        if (activity instanceof HomeActivity) {
            // Checked before the removal below, so the size still counts the activity being
            // destroyed. With two home activities open the flag stays true, and destroying the
            // last one (size 1) clears it.
            if (homeActivityList.size() <= 1) {
                isHomeActivityOpen = false;
            }
            homeActivityList.remove(activity);
        }

        if (activity instanceof SplashActivity) {
            splashActivityList.remove(activity);
        }

        Log.e("Unito", "onActivityDestroyed ::: isHomeActivityOpen ::: " + isHomeActivityOpen);
    }
}
