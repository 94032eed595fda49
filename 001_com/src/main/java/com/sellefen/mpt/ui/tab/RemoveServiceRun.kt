/*
 * Suspending helper that passes a service run to the app's removeRun for removal.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ServiceRun

suspend fun removeServiceRun(app: MuiApp, run: ServiceRun) {
    app.removeRun(run)
}
