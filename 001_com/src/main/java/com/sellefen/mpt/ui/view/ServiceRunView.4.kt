/*
 * Renders one horizontal row of action views for a service run. The service's own follow-ups come
 * first, then every registered action whose accepted type the run's result type is assignable to.
 * Between the two groups, the run's action states are refreshed through loadable.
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
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.widget.tool.loadable

// Lays out the follow-up actions of a service run, refreshes the run's action states,
// and shows the actions that accept the run's result type.
@Composable
fun ServiceActions(run: ServiceRun, app: MuiApp) {
    Row(modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {

        run.service.followUps.forEach { followUp ->
            ServiceActionView(followUp, run, app)
        }

        // The label names the service, and app.checksum() is handed to loadable with the refresh
        // block.
        loadable("Update action for ${run.service.presentation.label}", app, app.checksum()) {
            run.updateActionStates()
        }

        run.result.type.let { type ->
            val actions = app.services.actions.filter { entry -> type.assignableTo(entry.second) }
            for (action in actions) {
                ServiceActionView(action.first, run, app)
            }
        }

    }
}
