package com.sellefen.mpt.ui.model

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runLaunchBlock(
    app: MuiApp,
    block: suspend CoroutineScope.() -> Unit,
) {

    // Cancellation is rethrown; any other failure is reported to the app.
    try {
        block()
    }
    catch (e: CancellationException) {
        // Catching this before Throwable lets coroutine cancellation propagate instead of reaching
        // handleError.
        throw e
    }
    catch (e: Throwable) {
        app.handleError(e)
    }
}
