/*
 * Returns whatever scriptRun(app) yields for this tab, possibly null.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ScriptRun

internal suspend fun ScriptEditorTab.loadErrorsScriptRun(app: MuiApp): ScriptRun? = scriptRun(app)
