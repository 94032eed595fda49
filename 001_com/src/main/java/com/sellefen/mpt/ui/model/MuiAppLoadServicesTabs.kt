/*
 * Replaces the app's services tabs with ones rebuilt by its services.
 */
package com.sellefen.mpt.ui.model

suspend fun MuiApp.loadServicesTabs() {

    servicesTabs = services.buildServicesTabs(this)
}
