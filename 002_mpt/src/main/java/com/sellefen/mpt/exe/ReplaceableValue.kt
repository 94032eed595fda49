package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value

/**
 * Wraps any internal [Value] with an [updater] function provided when it's set within the context.
 */
internal class ReplaceableValue(
    val value: Value,
    val updater: (suspend (Value) -> Unit)?,
): ReplaceElement
