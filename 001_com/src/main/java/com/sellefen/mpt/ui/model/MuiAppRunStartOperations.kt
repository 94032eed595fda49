/*
 * Has the app's services run start operations with the flag false.
 */
package com.sellefen.mpt.ui.model

suspend fun MuiApp.runStartOperations() {

    services.runStartOperations(this, false)
}
