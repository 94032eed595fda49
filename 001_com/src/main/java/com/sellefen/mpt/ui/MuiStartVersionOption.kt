/*
 * Serves as a version option's action that never returns normally, always throwing PrintMessage
 * with the command name, the word version and the version string.
 */
package com.sellefen.mpt.ui

import com.github.ajalt.clikt.core.BaseCliktCommand
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.parameters.options.OptionTransformContext

class MuiStartVersionOption(
    private val version: String,
    private val command: BaseCliktCommand<*>
) : (OptionTransformContext) -> Unit {
    override fun invoke(context: OptionTransformContext) = throw PrintMessage("${command.commandName} version ${version}")
}
