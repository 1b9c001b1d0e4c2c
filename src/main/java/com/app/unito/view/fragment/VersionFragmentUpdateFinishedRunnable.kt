/*
 * Runnable that shows the update-finished message with a single OK button. Pressing it reloads the
 * fragment through VersionFragmentReloadOnFinishListener. The fragment used for strings and the
 * activity is reached as resume.host.host.host.
 */
package com.app.unito.view.fragment

import com.app.unito.R
import com.app.unito.utils.Utils

internal class VersionFragmentUpdateFinishedRunnable(val resume: VersionFragmentResumeLambda) : Runnable {
    override fun run() {
        Utils.displayDialogNormalMessage(
            this.resume.host.host.host.getString(R.string.app_name),
            this.resume.host.host.host.getString(R.string.alert_updating_finished),
            this.resume.host.host.host.activity,
            this.resume.host.host.host.getString(R.string.label_ok),
            VersionFragmentReloadOnFinishListener(this),
            "",
            null
        )
    }
}
