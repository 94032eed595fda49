/*
 * Builds an east tab that lists the services of a `ServicesTabDescription` as clickable rows. Each
 * `ServiceEntry` recomputes the service's availability through `loadable` whenever one of its keys
 * changes. It greys out and disables the row unless that check gives exactly true. A click hands
 * the service to `app.launchService`.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.label
import com.sellefen.mpt.ui.model.service.tooltip
import com.sellefen.mpt.ui.view.text.Tooltip
import com.sellefen.widget.icon.DrawIcon
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tool.loadable
import mui.ServiceDescription
import mui.ServicesTabDescription
import java.util.UUID

/**
 * An east tab built by a `@mui::ServicesTabContributor`: its services, then each category with its
 * services. A click launches the service; services that can't run are greyed out.
 */
data class ServicesTab(val description: ServicesTabDescription) : Tab<MuiApp> {
    /**
     * The uuid is built from the description's name only, while data-class equality compares the
     * whole description.
     */
    override val uuid: UUID = newUuid("ServicesTab ${description.name}")

    /**
     * The scroll position lives in this tab instance, so it lasts across recompositions of `View`.
     */
    override val verticalState = LazyListState()

    override fun name(app: MuiApp) = description.name

    override fun icon(app: MuiApp) = description.icon

    /**
     * No close action is returned for this tab.
     */
    override fun close(app: MuiApp): ((MutableTabs<MuiApp>) -> Unit)? = null

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        // Uncategorised services come first, followed by one header and its rows for each
        // category.
        LazyColumn(Modifier.fillMaxSize().padding(4.dp), verticalState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            items(description.services) { ServiceEntry(it, app) }
            // Categories appear in the iteration order of `description.categories`.
            description.categories.forEach { (category, services) ->
                item { Text(category, Modifier.padding(top = 8.dp), style = app.theme.textHeader) }
                items(services) { ServiceEntry(it, app) }
            }
        }
    }
}

/**
 * One row per service: an icon or a progress spinner, then the label with its tooltip. The row is
 * clickable only while the service is available.
 */
@Composable
private fun ServiceEntry(service: ServiceDescription, app: MuiApp) {
    // The state is remembered per row and handed to `isServiceEnabled`. While it is true, the row
    // shows a spinner in place of the icon.
    val checkingEnabled = remember { mutableStateOf(false) }
    // True when any run in `app.serviceRuns` is for this same service and is running. It is read
    // on each recomposition and is one of the keys of the check below.
    val running = app.serviceRuns.any { it.service == service && it.running }
    // Checked again whenever the app, the licence or the launch count changes: availability, a
    // running run and the service's enable operation.
    val enabled by loadable("Check service ${service.presentation.label}", app, app.checksum(), running, app.licenseResult, app.serviceCalls) {
        // The check is run again whenever the app checksum, `running`, `app.licenseResult` or
        // `app.serviceCalls` changes.
        isServiceEnabled(app, service, running, checkingEnabled)
    }
    // Any result other than true, including one that is not loaded yet, counts as unavailable.
    val available = enabled == true
    // `clickable` comes before `padding`, so the padded area also takes clicks. The alpha of 0.5
    // marks an unavailable row.
    Row(
        Modifier.fillMaxWidth().alpha(if (available) 1f else 0.5f)
            .clickable(enabled = available) { app.launchService(service) }.padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is sized to the text height so the row keeps its height while the check
        // runs.
        if (checkingEnabled.value) CircularProgressIndicator(Modifier.size(app.theme.textHeight.dp))
        else service.presentation.icon?.let { DrawIcon(it, app) }
        Tooltip(service.tooltip, app) {
            Text(service.label, style = app.theme.text)
        }
    }
}
