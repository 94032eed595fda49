package com.sellefen.mpt.exe.script

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import okio.Path

/**
 * Evaluates script stored in a file.
 */
interface ScriptEngine {

    /**
     * Evaluates the content of [source] and resolves the value of [operation].
     *
     * @param arguments arguments passed to the hosted operation.
     */
    suspend fun evaluate(
        context: ExecutionContext, source: Path, operation: OperationDeclaration, arguments: Map<String, Value>
    ): Value?

    val id: String
    /**
     * evaluateExternal matches these against the lowercased extension, so entries containing
     * uppercase letters are never selected.
     */
    val extensions: List<String>
}
