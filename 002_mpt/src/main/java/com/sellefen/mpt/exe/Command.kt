/*
 * Deferred work from an emitter, run only when available returns true.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value

interface Command {

    val emitter: CommandEmitter
    val label: String

    suspend fun available(context: ExecutionContext): Boolean = true

    suspend fun process(context: ExecutionContext): Value?
}
