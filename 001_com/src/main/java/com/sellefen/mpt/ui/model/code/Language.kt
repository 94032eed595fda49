/*
 * Tokenizes a text range, passing an opaque state from one call to the next.
 */
package com.sellefen.mpt.ui.model.code

interface Language {
    fun tokenize(
        text: String,
        from: Int,
        to: Int,
        previous: Any?,
        cancelled: () -> Boolean = { false },
    ): Pair<List<Token>, Any?>?

    fun release(state: Any?) {}
}
