/*
 * Holds a Value as Compose state together with its execution context.
 */
package com.sellefen.mpt.ui.plugin

import androidx.compose.runtime.MutableState
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.Value

interface ValueHolder : MutableState<Value> {
    /**
     * Unless overridden, a holder is writable and available.
     */
    val readOnly: Boolean get() = false

    override fun component1(): Value {
        return value
    }

    /**
     * Destructuring gives the current value and a setter that writes to it.
     */
    override fun component2(): (Value) -> Unit {
        return { value = it }
    }

    val available get() = true

    val context: MptExecutionContext
}
