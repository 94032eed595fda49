/*
 * Gets a run from updateScriptRun first, then hands it to app.run.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp

internal suspend fun ScriptEditorTab.runUpdatedScript(app: MuiApp) {
    val scriptRun = updateScriptRun(app)
    app.run(scriptRun)
}
