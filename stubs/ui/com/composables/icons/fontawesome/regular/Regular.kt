// Stub: the Font Awesome regular icons the project names (com.composables.icons.fontawesome.regular, not served by the
// registry), each a plain placeholder ImageVector (one solid shape).
package com.composables.icons.fontawesome.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.placeholderIcon

val FontAwesome.Regular.FileAlt: ImageVector get() = placeholderIcon("FontAwesome.Regular.FileAlt")
val FontAwesome.Regular.FolderOpen: ImageVector get() = placeholderIcon("FontAwesome.Regular.FolderOpen")
val FontAwesome.Regular.TimesCircle: ImageVector get() = placeholderIcon("FontAwesome.Regular.TimesCircle")
