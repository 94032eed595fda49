// Stub: the Font Awesome solid icons the project names (com.composables.icons.fontawesome.solid, not served by the
// registry), each a plain placeholder ImageVector (one solid shape).
package com.composables.icons.fontawesome.solid

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.placeholderIcon

/**
 * Each icon here is a placeholder shape picked from the name's hash and cached, whereas the
 * composables Font Awesome pack draws the actual glyph for each icon.
 */
val FontAwesome.Solid.Check: ImageVector get() = placeholderIcon("FontAwesome.Solid.Check")
val FontAwesome.Solid.CheckCircle: ImageVector get() = placeholderIcon("FontAwesome.Solid.CheckCircle")
val FontAwesome.Solid.Clipboard: ImageVector get() = placeholderIcon("FontAwesome.Solid.Clipboard")
val FontAwesome.Solid.Copy: ImageVector get() = placeholderIcon("FontAwesome.Solid.Copy")
val FontAwesome.Solid.Edit: ImageVector get() = placeholderIcon("FontAwesome.Solid.Edit")
val FontAwesome.Solid.ExclamationCircle: ImageVector get() = placeholderIcon("FontAwesome.Solid.ExclamationCircle")
val FontAwesome.Solid.ExclamationTriangle: ImageVector get() = placeholderIcon("FontAwesome.Solid.ExclamationTriangle")
val FontAwesome.Solid.FileWord: ImageVector get() = placeholderIcon("FontAwesome.Solid.FileWord")
val FontAwesome.Solid.Globe: ImageVector get() = placeholderIcon("FontAwesome.Solid.Globe")
val FontAwesome.Solid.Image: ImageVector get() = placeholderIcon("FontAwesome.Solid.Image")
val FontAwesome.Solid.Play: ImageVector get() = placeholderIcon("FontAwesome.Solid.Play")
val FontAwesome.Solid.ProjectDiagram: ImageVector get() = placeholderIcon("FontAwesome.Solid.ProjectDiagram")
val FontAwesome.Solid.QuestionCircle: ImageVector get() = placeholderIcon("FontAwesome.Solid.QuestionCircle")
val FontAwesome.Solid.Satellite: ImageVector get() = placeholderIcon("FontAwesome.Solid.Satellite")
val FontAwesome.Solid.Search: ImageVector get() = placeholderIcon("FontAwesome.Solid.Search")
val FontAwesome.Solid.Square: ImageVector get() = placeholderIcon("FontAwesome.Solid.Square")
val FontAwesome.Solid.Times: ImageVector get() = placeholderIcon("FontAwesome.Solid.Times")
val FontAwesome.Solid.TimesCircle: ImageVector get() = placeholderIcon("FontAwesome.Solid.TimesCircle")
val FontAwesome.Solid.Vial: ImageVector get() = placeholderIcon("FontAwesome.Solid.Vial")
val FontAwesome.Solid.Vials: ImageVector get() = placeholderIcon("FontAwesome.Solid.Vials")
val FontAwesome.Solid.Bars: ImageVector get() = placeholderIcon("FontAwesome.Solid.Bars")
val FontAwesome.Solid.Cogs: ImageVector get() = placeholderIcon("FontAwesome.Solid.Cogs")
val FontAwesome.Solid.FileArchive: ImageVector get() = placeholderIcon("FontAwesome.Solid.FileArchive")
val FontAwesome.Solid.FilePdf: ImageVector get() = placeholderIcon("FontAwesome.Solid.FilePdf")
val FontAwesome.Solid.InfoCircle: ImageVector get() = placeholderIcon("FontAwesome.Solid.InfoCircle")
val FontAwesome.Solid.Paragraph: ImageVector get() = placeholderIcon("FontAwesome.Solid.Paragraph")
val FontAwesome.Solid.Stream: ImageVector get() = placeholderIcon("FontAwesome.Solid.Stream")
