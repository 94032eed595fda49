/*
 * Passes the runs from allScriptRuns to app.removeRuns in one call.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp

internal suspend fun ScriptEditorTab.removeScriptRuns(app: MuiApp) {
    app.removeRuns(allScriptRuns(app))
}
