/*
 * Dialog button listener that re-enters the version screen, with false, on the fragment held by
 * the given NearestBleRunnable.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class NearestBleRetryClickListener(private val task: NearestBleRunnable) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        task.versionFragment.callEntryFunctionOfVersionScreen(false)
    }
}
