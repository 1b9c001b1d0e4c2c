package com.app.unito.utils

import android.widget.EditText

/**
 * Moves the caret past the last character, or to 0 when empty.
 */
fun EditText.cursorAtEnd() {
    setSelection(length())
}
