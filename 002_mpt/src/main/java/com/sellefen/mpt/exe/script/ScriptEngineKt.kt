@file:JvmName("ScriptEngineKt")

package com.sellefen.mpt.exe.script

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.utilities.getExtension
import okio.Path

/**
 * Evaluates a value.
 *
 * @see availableEngines for additional information about which script are managed and how.
 */
suspend fun evaluateExternal(
    context: ExecutionContext, source: Path, operation: OperationDeclaration, arguments: Map<String, Value>
): Value? = source.getExtension().lowercase().let { extension ->
    val engine = availableEngines.firstOrNull { it.extensions.contains(extension) }
        ?: throw UnsupportedOperationException("No engine for file $source")
    // The first engine in service-loader order wins. No match throws before evaluation, and a null
    // result passes through unchanged.
    engine.evaluate(context, source, operation, arguments)
}
