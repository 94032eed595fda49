/*
 * Builds one full-width control strip for a ServiceRun, where model.running picks the content: the
 * left slot holds ServiceInteractions while running and ServiceActions otherwise, and RunStepText
 * plus RunStatusView appear on the right only while running.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ServiceRun

// Control row for a service run: interactions or actions on the left and,
// while the run is active, its step text and status on the right.
@Composable
fun ServiceRunControls(model: ServiceRun, app: MuiApp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 10.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            if (model.running) {
                ServiceInteractions(model, app)
            } else {
                ServiceActions(model, app)
            }
        }

        // The weighted spacer takes all leftover width, pinning the left box to the start and the
        // running group to the end padding.
        Spacer(Modifier.weight(1f))

        // When not running, nothing follows the spacer, so only the actions box shows.
        if (model.running) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RunStepText(model, app)
                RunStatusView(model, app)
            }
        }
    }
}
