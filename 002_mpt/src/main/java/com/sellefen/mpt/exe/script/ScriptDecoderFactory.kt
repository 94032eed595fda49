/*
 * Supplies ScriptDecoder instances; scriptDecoder picks the first factory whose extensions contain
 * the path's extension.
 */
package com.sellefen.mpt.exe.script

import okio.Path

/**
 * Creates a [ScriptDecoder].
 */
interface ScriptDecoderFactory {

    val id: String
    val extensions: List<String>

    fun decoder(path: Path): ScriptDecoder
}
