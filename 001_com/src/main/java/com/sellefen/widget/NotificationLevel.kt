package com.sellefen.widget

/**
 * [severity] grows with the importance: 0 for Log up to 3 for Error, the scale the theme's
 * severity colours and icons use.
 */
enum class NotificationLevel(val severity: Int) {
    Log(0),
    Info(1),
    Warning(2),
    Error(3),
}
