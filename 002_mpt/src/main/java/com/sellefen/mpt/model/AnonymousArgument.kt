/*
 * Wraps a positional argument value; its argument name is always null.
 */
package com.sellefen.mpt.model

@JvmInline
value class AnonymousArgument<T>(val value : T) : NameableArgument {
    override val argumentName: String?
        get() = null
}
