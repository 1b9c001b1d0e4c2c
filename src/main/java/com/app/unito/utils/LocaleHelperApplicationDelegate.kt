/*
 * Returns the base context rewrapped in the stored app language via LocaleHelper.
 */
package com.app.unito.utils

import android.content.Context

class LocaleHelperApplicationDelegate {

    fun attachBaseContext(base: Context): Context? {
        val context = LocaleHelper.onAttach(base)
        return context
    }
}
