/*
 * OK handler for the failed-download dialog in VersionFragmentOtaCallback. It pops the fragment
 * manager's back stack and does nothing when the fragment has no fragment manager.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class VersionFragmentPopBackListener(private val callback: VersionFragmentOtaCallback) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        if (this.callback.fragment.fragmentManager != null) {
            val fragmentManager = this.callback.fragment.fragmentManager
            if (fragmentManager != null) {
                fragmentManager.popBackStack()
                return
            } else {
                throw NullPointerException()
            }
        }
    }
}
