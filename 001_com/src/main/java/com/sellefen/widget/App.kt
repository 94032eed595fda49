package com.sellefen.widget

import androidx.compose.ui.graphics.ImageBitmap
import com.sellefen.widget.icon.ComposedIcon
import com.sellefen.widget.theme.Theme
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.Path

/**
 * What the widgets need from the application that hosts them.
 */
interface App {
    val theme: Theme

    /** The bitmap of the image or SVG file at [path], loaded once. */
    fun cachedBitmap(path: Path): ImageBitmap

    /** The bitmap drawn for [icon], built once. */
    fun cachedBitmap(icon: ComposedIcon): ImageBitmap

    fun notification(notification: Notification)

    fun notification(level: NotificationLevel, label: String, data: Any? = null) =
        notification(Notification(level, label, data))

    /** A value that changes whenever something shown for the given [modes] changes. */
    fun checksum(modes: Set<Checksum>): Long

    fun checksum(): Long = checksum(Checksum.entries.toSet())

    val modelChecksum: Long get() = checksum(setOf(Checksum.Model))

    /**
     * A scope of its own for background work: a failing child is reported through [handleError]
     * and does not cancel the others.
     */
    fun newScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t -> handleError(t) })

    fun handleError(t: Throwable) {
        notification(NotificationLevel.Error, t.message ?: t.toString(), t)
    }
}
