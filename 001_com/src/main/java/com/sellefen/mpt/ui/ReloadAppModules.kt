/*
 * Suspending helper that asks the given MuiApp to reload its modules.
 */
package com.sellefen.mpt.ui

import com.sellefen.mpt.ui.model.MuiApp

internal suspend fun reloadAppModules(app: MuiApp) = app.reloadModules()
