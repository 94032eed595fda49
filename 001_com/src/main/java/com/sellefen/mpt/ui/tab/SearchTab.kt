/*
 * Draws one search service as a row entry: an optional icon followed by its label, styled with the
 * app theme's text style.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.icon.DrawIcon

import mui.SearchDescription

@Composable
fun RowScope.SearchServiceView(service: SearchDescription, app: MuiApp) {
    service.presentation.icon?.let { icon -> DrawIcon(icon, app, Modifier.size(20.dp)) }
    // weight(1f) lets the label fill the row width left after the icon; it is only available
    // inside RowScope, hence the RowScope extension.
    Text(service.presentation.label, Modifier.weight(1f), style = app.theme.text)
}
