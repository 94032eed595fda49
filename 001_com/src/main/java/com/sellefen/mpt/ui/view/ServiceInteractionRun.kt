package com.sellefen.mpt.ui.view

import com.sellefen.mpt.ui.model.run.InteractiveServiceRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import mui.ServiceInteraction

/** Sends [interaction] to the interactive service [run] via its [InteractiveServiceRun.interaction]. */
class ServiceInteractionRun(
    private val run: ServiceRun,
    private val interaction: ServiceInteraction,
) {
    /**
     * run must be an InteractiveServiceRun; otherwise the cast throws ClassCastException.
     */
    suspend operator fun invoke() {
        (run as InteractiveServiceRun).interaction(interaction)
    }
}
