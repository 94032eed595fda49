package com.sellefen.mpt.ui.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.ui.tab.NotificationsTab
import com.sellefen.mpt.ui.util.FileInfoCache
import com.sellefen.utilities.FS
import com.sellefen.utilities.getExtension
import com.sellefen.widget.App
import com.sellefen.widget.Notification
import com.sellefen.widget.NotificationLevel
import com.sellefen.widget.icon.ComposedIcon
import com.sellefen.widget.icon.buildIcon
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tabs
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mui.ServiceDescription
import okio.Path
import okio.buffer
import org.jetbrains.skia.Data
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM
import org.jetbrains.skia.svg.SVGLength
import org.jetbrains.skia.svg.SVGLengthUnit
import kotlin.time.Duration.Companion.milliseconds

open class MuiApp(
	private val notificationHandler: (Notification) -> Unit,
	val notificationMaxCount: Int,
) : App, UriHandler {
	var detailedServices: Set<ServiceDescription> by mutableStateOf(emptySet())

	var notificationsSeen: Boolean by mutableStateOf(false)

	var lastSeenNotification: Notification? by mutableStateOf(null)

	val notificationsMutex = Mutex()

	val notificationsState: MutableState<List<Notification>> = mutableStateOf(emptyList())

	val notifications: List<Notification> get() = notificationsState.value

	var detailedNotifications: Set<Notification> by mutableStateOf(emptySet())

	// Exposed read-only; the class itself works on the mutable backing field
	val westTabs: Tabs<MuiApp>
		field = MutableTabs<MuiApp>()

	val centerTabs: Tabs<MuiApp>
		field = MutableTabs<MuiApp>()

	val eastTabs: Tabs<MuiApp>
		field = MutableTabs<MuiApp>()

	val fileInfoCache = FileInfoCache()

	val imageCache: MutableMap<Path, ImageBitmap> = mutableMapOf()

	val iconCache: MutableMap<ComposedIcon, ImageBitmap> = mutableMapOf()

	override fun cachedBitmap(path: Path): ImageBitmap =
		imageCache.getOrPut(path) {
			try {
				val bytes = FS.source(path).buffer().use { it.readByteArray() }

				val ext = path.getExtension()

				if(ext == ".svg") {
					val dom = SVGDOM(Data.makeFromBytes(bytes))

					// Render at the SVG's own pixel size, or 256 when it has none
					val svg = dom.root
					// Clamping to 1 keeps the raster surface from having a zero size.
					val w = svg?.width?.withUnit(SVGLengthUnit.PX)?.value?.toInt()?.coerceAtLeast(1) ?: 256
					val h = svg?.height?.withUnit(SVGLengthUnit.PX)?.value?.toInt()?.coerceAtLeast(1) ?: 256

					val surface = Surface.makeRasterN32Premul(w, h)
					// Fixing the root size in pixels makes the render fill the surface that was
					// just allocated.
					svg?.width = SVGLength(w.toFloat(), SVGLengthUnit.PX)
					svg?.height = SVGLength(h.toFloat(), SVGLengthUnit.PX)

					dom.render(surface.canvas)
					surface.makeImageSnapshot().toComposeImageBitmap()
				} else {
					bytes.decodeToImageBitmap()
				}
			} catch(e: Exception) {
				handleError(e)
				// A failed load is cached as a blank 256x256 bitmap, so it is not read again.
				ImageBitmap(256, 256)
			}
		}

	override fun cachedBitmap(icon: ComposedIcon): ImageBitmap =
		iconCache.getOrPut(icon) {
			icon.buildIcon(this)
		}

	override fun notification(notification: Notification) {
		notificationHandler(notification)

		launch {
			notificationsMutex.withLock {
				// The notification counts as seen only when the notifications tab is active as it
				// arrives.
				notificationsSeen = centerTabs.active == NotificationsTab
				if(notificationsSeen) lastSeenNotification = notification

				// Past the limit, drop the oldest tenth before appending
				notificationsState.value =
					if(notificationsState.value.size > notificationMaxCount) {
						val toClean = notificationMaxCount / 10
						// With notificationMaxCount 100, the list grows to 101, then the next call
						// keeps 91 and appends one, giving 92. A limit below 10 drops nothing.
						notificationsState.value.drop(toClean) + notification
					} else {
						notificationsState.value + notification
					}
			}
		}
	}

	suspend fun notificationUpdateData(original: Any?, updated: Any, error: Boolean) {
		// The notification may not have been added yet, so retry for a while
		var toUpdate = notifications.indexOfLast { it.data == original }
		var tries = 0
		// Retries up to 10 times, 100 ms apart, so about one second before giving up.
		while(toUpdate < 0 && tries < 10) {
			toUpdate = notifications.indexOfLast { it.data == original }
			tries++
			delay(100.milliseconds)
		}

		if(toUpdate < 0) {
			println("Notification not found after $tries tries: $original")
			return
		}

		val old = notifications[toUpdate]
		// The level can only be raised to Error here. An existing level is never lowered.
		val toInsert = old.copy(level = if(error) NotificationLevel.Error else old.level, data = updated)

		notificationsMutex.withLock {
			notificationsState.value =
				ArrayList(notificationsState.value).apply { set(toUpdate, toInsert) }
			// The detailed set holds the old instance, so it is swapped to keep the updated
			// notification in the set.
			if(old in detailedNotifications) detailedNotifications = detailedNotifications - old + toInsert
		}
	}
}
