// Stub helper for the composables icon packs (com.composables.icons.*, not served by the registry): builds the plain
// placeholder ImageVector that every stubbed icon shows, one solid square each, cached by name.
package com.composables.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap

private val placeholders = ConcurrentHashMap<String, ImageVector>()

internal fun placeholderIcon(name: String): ImageVector = placeholders.getOrPut(name) {
    ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .addPath(
            pathData = PathData { moveTo(4f, 4f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close() },
            fill = SolidColor(Color.Black),
        )
        .build()
}
