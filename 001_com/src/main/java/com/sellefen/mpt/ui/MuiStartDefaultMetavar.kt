/*
 * Supplies the context's localized default metavar text as a function object.
 */
package com.sellefen.mpt.ui

import com.github.ajalt.clikt.core.Context

object MuiStartDefaultMetavar : (Context) -> String {
    override fun invoke(context: Context): String = context.localization.defaultMetavar()
}
