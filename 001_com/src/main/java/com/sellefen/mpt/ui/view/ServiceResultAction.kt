package com.sellefen.mpt.ui.view

import com.sellefen.mpt.ui.model.run.ServiceRun

/** Prepares [run] and starts it when preparation returns true. */
class ServiceResultAction(private val run: ServiceRun) {
    suspend operator fun invoke() {
        // A false result from prepare(false) skips start entirely.
        if (run.prepare(false)) run.start()
    }
}
