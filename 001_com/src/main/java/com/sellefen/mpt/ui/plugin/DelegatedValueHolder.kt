package com.sellefen.mpt.ui.plugin

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.Value

/**
 * A holder whose value is read and written through the given functions.
 */
class DelegatedValueHolder(
    private val getter: () -> Value,
    private val setter: (Value) -> Unit,
    override val context: MptExecutionContext,
) : ValueHolder {
    override var value: Value
        get() = getter()
        set(value) = setter(value)
}
