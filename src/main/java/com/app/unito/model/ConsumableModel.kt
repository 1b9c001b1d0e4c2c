package com.app.unito.model

data class ConsumableModel(
    val filter: Boolean = false,
    val date: String = "",
    val status: String = "",
    val filterName: String = "",
    val unit: String = ""
) {
    /**
     * The id is kept outside the constructor, so equals, hashCode and copy ignore it.
     */
    var id: Int = 0
}
