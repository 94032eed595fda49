/*
 * Returns the search services held by the app's services.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp

suspend fun loadSearchServices(app: MuiApp) = app.services.searchServices
