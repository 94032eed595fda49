/*
 * Builds Compose pieces for showing a service run: a one-line title, a result header written into
 * a FormatterBuilder, lazy-list detail rows, and small buttons for interactions and actions. The
 * interaction and action buttons draw the presentation's icon when one is set and fall back to its
 * text label otherwise. Clicking an interaction button starts a ServiceInteractionRun for that run
 * in a new coroutine scope obtained from app.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.FormatterBuilder
import com.sellefen.mpt.exe.TextAttribute
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ActionState
import com.sellefen.mpt.ui.model.run.RunStatus
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.service.label
import com.sellefen.widget.icon.DrawIcon
import kotlin.time.DurationUnit
import kotlinx.coroutines.launch
import mui.ActionDescription
import mui.RunState
import mui.ServiceInteraction

/**
 * The title text reads as the service label, then " on ", then the source name, and is cut to one
 * ellipsized line; the optional icon is drawn first at 24dp with 4dp padding.
 */
@Composable
fun ServiceRunTitleView(run: ServiceRun, app: MuiApp) {
    run.service.presentation.icon?.let { icon ->
        DrawIcon(
            icon = icon,
            app = app,
            modifier = Modifier.size(24.dp).padding(4.dp),
        )
    }

    Text(
        text = buildAnnotatedString {
            append(run.service.label)
            append(" on ")
            append(run.source.name)
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = app.theme.textHeader,
    )
}

/**
 * Cancellation wins over detailed mode. For example, a detailed, uncached run of 1234.5 ms
 * produces "Ran in 1234.50ms " followed by timeLabel. The " using cache" suffix depends only on
 * detailed and usedCache, so a cancelled detailed run can still get it.
 */
internal fun FormatterBuilder.buildResultHeader(status: RunStatus, detailed: Boolean) {
    if (status.status == RunState.Cancelled) {
        append("[cancelled] ", TextAttribute.Red)
    } else if (detailed) {
        append("Ran ")
        append("in ")
        append(status.duration.toString(DurationUnit.MILLISECONDS, 2))
        append(" ")
    } else {
        append("Started ")
    }
    append(status.timeLabel)
    if (detailed && status.usedCache) {
        append(" using cache")
    }
}

internal fun LazyListScope.serviceRunDetailItems(
    run: ServiceRun,
    app: MuiApp,
) {
    val model = run.source.model
    // One content object is created per call and shared by every item lambda; with a null key,
    // rows are identified by their position only.
    val content = ServiceRunDetailsItemContent(model, app, run)
    items(
        count = model.size,
        key = null,
    ) { index ->
        with(content) { invoke(index) }
    }
}

@Composable
internal fun ServiceInteractionButton(
    actionState: ActionState,
    app: MuiApp,
    run: ServiceRun,
    interaction: ServiceInteraction,
) {
    TextButton(
        onClick = remember(app, run, interaction) {
            {
                app.newScope().launch { ServiceInteractionRun(run, interaction)() }
                // Without the explicit Unit, the lambda would return the Job from launch instead
                // of the Unit that onClick expects.
                Unit
            }
        },
        modifier = Modifier.size(32.dp),
        enabled = actionState.enable,
        colors = app.theme.colors.primaryButton(),
        contentPadding = PaddingValues(0.dp),
    ) {
        val icon = interaction.presentation.icon
        if (icon != null) {
            DrawIcon(
                icon = icon,
                app = app,
                modifier = Modifier.size(16.dp),
                tint = app.theme.colors.backgroundDark,
            )
        } else {
            Text(
                text = interaction.presentation.label,
                style = app.theme.text,
            )
        }
    }
}

@Composable
internal fun RowScope.ActionButtonContent(action: ActionDescription, app: MuiApp) {
    // The label branch runs when the icon is null, and also if the let block itself yields null.
    action.presentation.icon?.let { icon ->
        DrawIcon(
            icon = icon,
            app = app,
            modifier = Modifier.size(16.dp),
            tint = app.theme.colors.backgroundDark,
        )
    } ?: run {
        Text(
            text = action.presentation.label,
            style = app.theme.text,
        )
    }
}
