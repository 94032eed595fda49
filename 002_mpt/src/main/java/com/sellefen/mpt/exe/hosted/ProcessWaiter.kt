/*
 * Polls a process for exit, waiting at most 50 ms per call and returning whether it ended.
 */
package com.sellefen.mpt.exe.hosted

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

internal class ProcessWaiter(
    private val process: Process,
) {
    suspend operator fun invoke(scope: CoroutineScope) = process.waitFor(50, TimeUnit.MILLISECONDS)
}
