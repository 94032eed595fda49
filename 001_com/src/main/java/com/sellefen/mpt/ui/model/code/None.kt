/*
 * A language that produces no tokens and no carried-over state for any range of text.
 */
package com.sellefen.mpt.ui.model.code

object None : Language {
    override fun tokenize(
        text: String,
        from: Int,
        to: Int,
        previous: Any?,
        cancelled: () -> Boolean,
    ): Pair<List<Token>, Any?> = emptyList<Token>() to null
}
