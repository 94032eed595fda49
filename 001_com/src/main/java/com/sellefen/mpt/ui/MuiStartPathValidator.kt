/*
 * Checks an optional path option after conversion: a null value is skipped, and the existence and
 * regular-file checks each return without failing.
 */
package com.sellefen.mpt.ui

import com.sellefen.utilities.exists
import com.sellefen.utilities.isFile
import com.github.ajalt.clikt.parameters.options.OptionTransformContext

import okio.Path

class MuiStartPathValidator : (OptionTransformContext, Path?) -> Unit {
    override fun invoke(context: OptionTransformContext, path: Path?) {
        if (path == null) return

        if (!path.exists) {
            return
        }
        if (!path.isFile()) {
            return
        }
    }
}
