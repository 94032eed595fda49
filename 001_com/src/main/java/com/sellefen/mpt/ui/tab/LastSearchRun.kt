/*
 * Returns the app's most recent search run, or null when there are none.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp

suspend fun lastSearchRun(app: MuiApp) = app.searchRuns.lastOrNull()
