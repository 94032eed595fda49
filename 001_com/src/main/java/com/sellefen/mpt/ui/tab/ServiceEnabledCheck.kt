/*
 * Decides whether a service counts as enabled and raises the checkingEnabled flag for the whole
 * check, lowering it again before each returning branch hands back its result.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.runtime.MutableState

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.available

import mui.ServiceDescription

suspend fun isServiceEnabled(app: MuiApp, service: ServiceDescription, running: Boolean, checkingEnabled: MutableState<Boolean>): Boolean {
    checkingEnabled.value = true
    val enableOp = service.enable
    // A running or unavailable service yields false without calling the enable operation, and an
    // available service with no enable operation counts as enabled.
    return if (!running && service.available(app)) {
        if (enableOp != null) {
            val o = app.runOperation(enableOp)
            // Only a result that reads as boolean true counts, so a null or non-boolean result
            // gives false.
            return (o.asBooleanOrNull == true)
                .also { checkingEnabled.value = false }
        } else {
            true.also { checkingEnabled.value = false }
        }
    } else {
        false.also { checkingEnabled.value = false }
    }
}
