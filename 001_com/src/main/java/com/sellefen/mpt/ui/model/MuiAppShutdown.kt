/*
 * Shutdown step: disposes the file cache, then removes and disposes all runs.
 */
package com.sellefen.mpt.ui.model

internal suspend fun MuiApp.closeServices() {
    fileInfoCache.dispose()
    clearRuns()
    println("Closing AI Services")
}
