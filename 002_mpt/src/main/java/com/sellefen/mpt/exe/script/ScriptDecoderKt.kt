@file:JvmName("ScriptDecoderKt")

package com.sellefen.mpt.exe.script

import com.sellefen.utilities.getExtension
import okio.Path

/**
 * Returns the first [ScriptDecoder] from [availableScriptDecoderFactories] handling [path].
 * Returns null if no decoder suited.
 *
 * The extension is used as the discriminator.
 */
fun scriptDecoder(path: Path): ScriptDecoder? =
    path.getExtension().let { availableScriptDecoderFactories.find { d -> d.extensions.contains(it) } }?.decoder(path)
