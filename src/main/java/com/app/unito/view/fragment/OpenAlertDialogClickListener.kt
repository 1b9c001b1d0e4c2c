/*
 * Dismisses the dialog it is attached to, whichever button was pressed.
 */
package com.app.unito.view.fragment

import android.content.DialogInterface

internal object OpenAlertDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
