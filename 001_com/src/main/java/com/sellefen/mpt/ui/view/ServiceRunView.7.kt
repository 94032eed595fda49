/*
 * Renders an embedded service reference in Compose, picking the view by the reference's protocol.
 * For a service reference it loads the service description first, then the run for that
 * description. Menu references get a warning text only. Clicking the summary row hands the start
 * of a run to app.launch.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.MuiUri
import com.sellefen.mpt.ui.model.service.UriProtocol
import com.sellefen.mpt.ui.model.service.label
import com.sellefen.mpt.ui.model.service.tooltip
import com.sellefen.widget.icon.DrawIcon
import com.sellefen.widget.tool.loadable

// Presents a service reference by name: loads its description and run state,
// then shows an error, the running status, the result or a clickable summary.
@Composable
fun EmbeddedServiceNameResultView(uri: MuiUri, app: MuiApp) {
    when (uri.protocol) {
        UriProtocol.Service -> {
            // The lookup receives app.services.timestamp as a key argument alongside the label and
            // app.
            val serviceState = loadable("Get service from $uri", app, app.services.timestamp) {
                app.getServiceDescriptionForUri(uri)
            }
            val service = serviceState.value
            // This load takes service as an argument and its block reads it, so the run lookup
            // depends on the description loaded above. While the description is null the block
            // yields null instead of calling getServiceRun.
            val runState = loadable("Get or run service $uri", app, app.checksum(), service) {
                if (service != null) app.getServiceRun(service, uri.auto, false) else null
            }
            val run = runState.value
            // A null description takes this warning branch however the run load turned out. That
            // is why service can be used as non-null in the later branches.
            if (service == null) Text(
                "Service ${uri.path} not found",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp),
                color = app.theme.colors.warning,
                fontWeight = FontWeight.Bold,
                style = app.theme.text
            )
            else if (run != null && !uri.small) {
                // This branch needs both an existing run and a reference that is not small. A
                // running run shows a title and status row, and a finished one shows its result.
                if (run.running) Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ServiceRunTitleView(run, app)
                    // The weighted spacer takes the free width, pushing the status view to the
                    // right edge of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    RunStatusView(run, app)
                } else ServiceResultView(run, app)
            } else {
                // Reached when no run exists yet or the reference is small, so small references
                // never show a run. A click launches the service (EmbeddedServiceRunStart), and
                // runs through app.launch rather than inside composition.
                Row(
                    modifier = Modifier
                        .clickable { app.launch { EmbeddedServiceRunStart(app, service, uri)() } }
                        .fillMaxSize()
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With weight 1f this inner row fills the width left by the outer row, so long
                    // text is cut off rather than pushing content out.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Here service is smart-cast to non-null, since the null case returned in
                        // the first branch. The icon is drawn only when the presentation has one.
                        service.presentation.icon?.let {
                            DrawIcon(it, app, modifier = Modifier.size(20.dp))
                        }
                        // The label and tooltip each stay on one line and end in an ellipsis when
                        // too long.
                        Text(
                            service.label,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = app.theme.text
                        )
                        // The tooltip is end-aligned, so it sits to the right of the bold label.
                        Text(
                            service.tooltip,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = app.theme.text
                        )
                    }
                }
            }
        }

        // Menu references show this warning text and nothing is loaded for them.
        UriProtocol.Menu -> Text(
            "Menu image aren't supported ($uri)",
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            color = app.theme.colors.warning,
            fontWeight = FontWeight.Bold,
            style = app.theme.text
        )
    }
}
