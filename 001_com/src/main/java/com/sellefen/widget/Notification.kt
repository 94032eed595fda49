package com.sellefen.widget

import java.util.concurrent.atomic.AtomicLong

private val lastNotificationId = AtomicLong()

/**
 * One message for the user. The [id] is given at creation and kept by [copy], so an updated
 * notification keeps its place and key.
 */
data class Notification(
    val level: NotificationLevel,
    val label: String,
    val data: Any? = null,
    val id: Long = lastNotificationId.incrementAndGet(),
)
