/*
 * Dialog button handler that reloads the fragment held by the given VersionFragmentReceiver,
 * whichever button was pressed.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal class VersionFragmentReloadListener(private val receiver: VersionFragmentReceiver) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        this.receiver.fragment.reload()
    }
}
