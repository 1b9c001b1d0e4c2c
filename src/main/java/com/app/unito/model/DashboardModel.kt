package com.app.unito.model

import com.app.unito.R

/**
 * A filterType of -1 is the default when no filter type is given.
 */
data class DashboardModel(
    val name: String = "",
    val iconRes: Int = R.drawable.ic_dashboard_dashboabrd,
    var isAlertOn: Boolean = false,
    val filterType: Int = -1,
    var isEnabled: Boolean = true
)
