// Stub: a small replacement for io.github.dzirbel's compose material context menu (com.dzirbel.contextmenu, not served
// by the registry), with only the members the project calls: the settings of MaterialContextMenuRepresentation.
package com.dzirbel.contextmenu

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Colors
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class ContextMenuParams(
    val measurements: ContextMenuMeasurements,
    val colors: ContextMenuColors,
)

class ContextMenuMeasurements(
    val itemHeight: Dp = 48.dp,
    val itemPadding: PaddingValues = PaddingValues(horizontal = 12.dp),
    val iconSize: Dp = 24.dp,
    val iconPadding: Dp = 12.dp,
)

class ContextMenuColors(
    val surface: Color,
    val text: Color,
    val icon: Color,
    val divider: Color,
) {
    constructor(materialColors: Colors) : this(
        surface = materialColors.surface,
        text = materialColors.onSurface,
        icon = materialColors.onSurface,
        divider = materialColors.onSurface.copy(alpha = 0.12f),
    )
}
