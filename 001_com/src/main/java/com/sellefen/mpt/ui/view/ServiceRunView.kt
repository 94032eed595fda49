/*
 * Renders a run's status as a compact icon-plus-text row, so the icon's tint and the header string
 * are the only parts that follow the status, while spacing, sizes and text styling stay fixed.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.regular.FileAlt
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.ui.mpt.annotated

// Draws a row with a result icon and the formatted result header for a run.
@Composable
fun StatusTimeView(run: MptRun, app: MuiApp) {
    // Centring both children vertically keeps the icon level with the text line, and spacedBy puts
    // 4 dp between them.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // size comes before padding, so the icon keeps a 24 dp box and the glyph draws inside the
        // remaining 16 dp.
        Icon(
            imageVector = FontAwesome.Regular.FileAlt,
            contentDescription = "Result",
            modifier = Modifier.size(24.dp).padding(4.dp),
            tint = run.status.tint(app)
        )

        // The text colour comes from the theme rather than the status, and an overlong header is
        // cut off with an ellipsis.
        Text(
            text = run.status.formatResultHeader(true).annotated,
            color = app.theme.colors.material.onBackground,
            style = app.theme.text,
            overflow = TextOverflow.Ellipsis
        )
    }
}
