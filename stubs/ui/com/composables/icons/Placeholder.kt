// Stub helper for the composables icon packs (com.composables.icons.*, not served by the registry): builds the plain
// placeholder ImageVector that every stubbed icon shows, one solid shape each (square, circle, triangle or diamond, by
// name, so that icons tell apart), cached by name.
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
            pathData = when (Math.floorMod(name.hashCode(), 4)) {
                0 -> PathData { moveTo(4f, 4f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close() }
                1 -> PathData { moveTo(12f, 3f); arcTo(9f, 9f, 0f, true, true, 11.99f, 3f); close() }
                2 -> PathData { moveTo(12f, 3f); lineTo(21f, 20f); lineTo(3f, 20f); close() }
                else -> PathData { moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close() }
            },
            fill = SolidColor(Color.Black),
        )
        .build()
}
