package com.sellefen.widget.tool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Runs [block] once [delay] after [start]; starts made while a run is pending join that run.
 */
class LazyTimer(private val scope: CoroutineScope, private val delay: Duration, private val block: suspend () -> Unit) {
    private var pending: Job? = null

    @Synchronized
    fun start() {
        if (pending != null) return
        pending = scope.launch {
            delay(delay)
            // A start from here on schedules a new run, so changes made during this one are not lost.
            synchronized(this@LazyTimer) { pending = null }
            block()
        }
    }
}
