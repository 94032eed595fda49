/*
 * Shows an image file as a tab, keyed by its path. A suspend loader built once per tab goes with a
 * path-based key to initialize, and the view draws the bitmap it yields, or a spinner while that
 * is still null. SVG files come from the app's bitmap cache, and other files are read whole and
 * decoded.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.utilities.FS
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tool.initialize

import kotlinx.coroutines.CoroutineScope

import mui.Item

import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.use

import org.jetbrains.compose.resources.decodeToImageBitmap

import java.util.UUID

class ImageViewer(
    override val path: Path,
    override val item: Item? = null,
) : Tab<MuiApp>, ModelTab {

    override fun name(app: MuiApp): String = path.name
    override val uuid: UUID = newUuid(path.toString())
    override val model = path
    override fun icon(app: MuiApp): Path = "<fontawesome>/Solid/Image".toPath()
    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { it.close(this) }

    override val verticalState: ScrollState = ScrollState(0)

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        val key = "Image $path"
        // Keyed on this tab, so the lambda is rebuilt only for another ImageViewer instance, not
        // on each recomposition.
        val loader = remember<suspend CoroutineScope.() -> ImageBitmap>(this) {
            {
                // Case is ignored, so "Logo.SVG" also goes to the cache; other files are read
                // fully into memory before decoding.
                if (path.name.endsWith(".svg", ignoreCase = true)) app.cachedBitmap(path)
                else FS.source(path).buffer().use { it.readByteArray() }.decodeToImageBitmap()
            }
        }
        val bitmap by initialize(key, app, loader)

        bitmap?.let { image ->
            val scale = if (image.height < image.width) ContentScale.FillWidth else ContentScale.FillHeight
            Image(
                painter = BitmapPainter(image),
                contentDescription = name(app),
                modifier = Modifier.size(image.width.dp, image.height.dp),
                contentScale = scale
            )
        } ?: CircularProgressIndicator(Modifier.size(36.dp).padding(4.dp))
    }
}
