/*
 * OK handler for the update-finished dialog that reloads the fragment reached through the chain
 * resume.host.host.host.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class VersionFragmentReloadOnFinishListener(private val runnable: VersionFragmentUpdateFinishedRunnable) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        this.runnable.resume.host.host.host.reload()
    }
}
