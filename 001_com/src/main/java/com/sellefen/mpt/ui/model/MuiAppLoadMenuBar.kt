/*
 * Replaces the app's menu bar with one rebuilt by its services.
 */
package com.sellefen.mpt.ui.model

suspend fun MuiApp.loadMenuBar() {

    menuBar = services.buildMenuBarFromContributors(this)
}
