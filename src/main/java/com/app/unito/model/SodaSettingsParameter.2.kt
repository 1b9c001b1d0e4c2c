package com.app.unito.model

/**
 * View-type ids; 99 keeps headers clear of the value types.
 */
val VIEW_DOUBLE = 0
val VIEW_INT = 1
val VIEW_BOOLEAN = 2
val VIEW_HEADER = 99
