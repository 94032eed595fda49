// Stub: a small replacement for the composables Codicons icon pack (com.composables.icons.codicons, not served by the
// registry), with only the icons the project names, each a plain placeholder ImageVector (one solid shape).
package com.composables.icons.codicons

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.placeholderIcon

object Codicons

val Codicons.ChevronDown: ImageVector get() = placeholderIcon("Codicons.ChevronDown")
val Codicons.ChevronRight: ImageVector get() = placeholderIcon("Codicons.ChevronRight")
val Codicons.DiffSingle: ImageVector get() = placeholderIcon("Codicons.DiffSingle")
val Codicons.Search: ImageVector get() = placeholderIcon("Codicons.Search")
