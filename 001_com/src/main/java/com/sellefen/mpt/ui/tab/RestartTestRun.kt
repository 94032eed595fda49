/*
 * Calls updateTestRun with the app first, then restarts the model.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp

suspend fun TestSetRunTab.restartTestRun(app: MuiApp) {
    updateTestRun(app)
    model.restart()
}
