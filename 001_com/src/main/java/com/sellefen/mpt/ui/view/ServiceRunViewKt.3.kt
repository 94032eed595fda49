/*
 * Shows the actions available on a service run as a horizontal row of buttons, but only for
 * interactive runs. Each interaction's state decides whether its button appears. Each visible
 * button is wrapped in a tooltip built from the interaction's presentation.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ActionState
import com.sellefen.mpt.ui.model.run.InteractiveServiceRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.view.text.Tooltip
import mui.ServiceInteraction

@Composable
fun ServiceInteractions(run: ServiceRun, app: MuiApp) {
    // Runs that are not interactive emit no Row at all, so they take up no padded space.
    if (run is InteractiveServiceRun) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            run.allInteractions.forEach { interaction ->
                // Interactions without a recorded state use the default state
                val actionState = run.actionStates[interaction] ?: ActionState()
                // Hidden interactions are left out entirely rather than disabled, so spacedBy
                // leaves no gap for them.
                if (actionState.visible) {
                    Tooltip(interaction.presentation, app) {
                        ServiceInteractionButton(actionState, app, run, interaction)
                    }
                }
            }
        }
    }
}
