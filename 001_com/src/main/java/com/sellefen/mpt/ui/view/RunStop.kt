/*
 * A suspending callable that stops the run it was built with.
 */
package com.sellefen.mpt.ui.view

import com.sellefen.mpt.ui.model.run.MptRun

class RunStop(private val run: MptRun) {
    suspend operator fun invoke() {
        run.stop()
    }
}
