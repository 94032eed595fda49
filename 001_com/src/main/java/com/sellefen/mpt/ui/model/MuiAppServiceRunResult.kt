/*
 * Starts the service run only if prepare(false) reports success.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.ui.model.run.ServiceRun

suspend fun ServiceRun.startIfPrepared() {

    if (prepare(false)) {
        start()
    }
}
