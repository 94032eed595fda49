/*
 * Maps an emitter id: -1 and 0 are fixed, others are task lookups.
 */
@file:JvmName("CommandKt")

package com.sellefen.mpt.exe

suspend fun ExecutionContext.emitterFromId(id: Int): CommandEmitter? {
    return when (id) {
        -1 -> StdIn
        0 -> MainThread
        else -> getTask(id)
    }
}
