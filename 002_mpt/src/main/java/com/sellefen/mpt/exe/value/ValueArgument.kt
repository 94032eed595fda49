/*
 * Wraps a Value so it can be passed as an unnamed argument.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.NameableArgument

@JvmInline
value class ValueArgument(val value: Value) : NameableArgument {
    override val argumentName: String?
        get() = null
}
