package com.sellefen.mpt.ui.view

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.MuiUri
import mui.ServiceDescription

/** The embedded run opened on `service` — [MuiUri.present] else [MuiUri.small] — via [MuiApp.getServiceRun]. */
class EmbeddedServiceRunStart(
    private val app: MuiApp,
    private val service: ServiceDescription,
    private val uri: MuiUri,
) {
    suspend operator fun invoke() {
        // The present renderer wins; small is used only when present is null.
        val renderer = uri.present ?: uri.small
        app.getServiceRun(service, true, renderer)
    }
}
