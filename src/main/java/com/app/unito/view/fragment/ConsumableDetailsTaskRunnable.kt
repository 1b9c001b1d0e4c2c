/*
 * Shows the connect-device alert for a failed consumable request, but only while the fragment is
 * attached to an activity and the IS_LANGUAGE_CHANGE preference is false or unset.
 */
package com.app.unito.view.fragment

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.utils.Utils

internal class ConsumableDetailsTaskRunnable(private val task: ConsumableDetailsTask) : Runnable {

    override fun run() {
        if (task.fragment.isAdded && task.fragment.activity != null && !Unito.getInstance().getSharedPreferences().getBoolean("IS_LANGUAGE_CHANGE", false)) {
            Utils.displayDialogWithoutTitle(task.fragment.getString(R.string.alert_connect_device), task.fragment.activity)
        }
    }
}
