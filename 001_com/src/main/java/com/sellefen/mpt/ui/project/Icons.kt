/*
 * Picks an icon for a file from its extension. Common image extensions get a solid image glyph,
 * ".aadl" and ".aip" each get their own painter, and anything else falls back to a generic file
 * glyph.
 */
package com.sellefen.mpt.ui.project

import androidx.compose.foundation.Image
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.regular.FileAlt
import com.composables.icons.fontawesome.solid.Image
import com.sellefen.widget.icon.aadl
import com.sellefen.widget.icon.aadlProject

/**
 * Matching is exact and case-sensitive and includes the leading dot, so ".JPG" or "jpg" falls
 * through to the generic file icon.
 */
private val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".bmp", ".gif")

@Composable
fun IconForExtension(extension: String, modifier: Modifier) {
    if (extension in IMAGE_EXTENSIONS) {
        Icon(
            FontAwesome.Solid.Image,
            contentDescription = "Others",
            modifier = modifier,
        )
    } else if (extension == ".aadl") {
        Image(
            painter = aadl,
            contentDescription = "Others",
            modifier = modifier
        )
    } else if (extension == ".aip") {
        Image(
            painter = aadlProject,
            contentDescription = "Others",
            modifier = modifier
        )
    } else {
        Icon(
            FontAwesome.Regular.FileAlt,
            contentDescription = "Others",
            modifier = modifier,
        )
    }
}
