/*
 * Renders a run's progress in Compose: a one-line label naming the current step's operation, and a
 * row with an indeterminate spinner beside a stop icon. Clicking the icon launches a coroutine
 * that builds RunStop for the run and invokes it. Both views read colors and text style from the
 * app's theme.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.Square
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.MptRun
import kotlinx.coroutines.launch

/**
 * The RowScope receiver allows Modifier.weight(1f), so the label fills the row's leftover width
 * and truncates with an ellipsis instead of wrapping.
 */
@Composable
fun RowScope.RunStepText(run: MptRun, app: MuiApp) {
    // When the run has no current step, nothing is emitted and the row keeps no space for the
    // label.
    run.status.currentStep?.also {
        Text(
            modifier = Modifier.weight(1f),
            text = it.operation.qualifiedName,
            color = Color.DarkGray,
            fontSize = 10.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = app.theme.textItalic
        )
    }
}

@Composable
fun RunStatusView(run: MptRun, app: MuiApp) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // No progress value is passed, so the spinner only shows that the run is active.
        CircularProgressIndicator(
            Modifier.align(Alignment.CenterVertically).size(25.dp),
            color = app.theme.colors.material.primary
        )
        Icon(
            imageVector = FontAwesome.Solid.Square,
            contentDescription = "Stop",
            // Stopping runs in a fresh scope of the app
            modifier = Modifier.size(25.dp).onClick {
                app.newScope().launch {
                    // RunStop(run) yields a value that is invoked right away inside the launched
                    // coroutine.
                    RunStop(run)()
                }
            },
            tint = app.theme.colors.error
        )
    }
}
