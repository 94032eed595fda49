/*
 * Holds a unit's parsed module together with two hashes: one of the raw source text and one of its
 * constant values. It also resolves include paths relative to the unit's directory. moduleHash
 * seeds a HashBuilder with the text hash and then folds in the cache hash of each constant's
 * value.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.exe.cache.HashBuilder
import com.sellefen.mpt.exe.cache.cacheHash
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.parser.ParsedUnit
import com.goncalossilva.murmurhash.MurmurHash3
import okio.Path.Companion.toPath

class MptParsedUnit (
    override val unit : MptUnit,
    model : Module?,
    lexer : MptParser
) : ParsedUnit<MptParser, Module> (unit, lexer, model) {
    /**
     * A 32-bit x86 MurmurHash3 of the content's encoded bytes, widened to Long.
     */
    val unitHash = MurmurHash3().hash32x86(unit.content.encodeToByteArray()).toLong()
    /**
     * Each include reference is joined to the unit's parent directory, or kept as given when the
     * path has no parent. A failed parse gives an empty list.
     */
    val includes = model?.includes?.map {
        val relPath = it.path.reference.toPath()
        val absPath = unit.path.parent

        if (absPath == null)
            relPath
        else
            absPath / relPath
    } ?: emptyList()

    /**
     * Prefers the parsed module's name and falls back to the name derived from the unit's path.
     */
    override val name : String get() = model?.name?.name() ?: unit.name

    /**
     * With no model the passed hash is discarded and HashBuilder(0) is returned. With no
     * constants it comes back unchanged.
     */
    fun constantHash(context: MptParserContext, hash : HashBuilder = HashBuilder()) : HashBuilder {
        return model?.declarations?.filterIsInstance<ConstantDeclaration>()?.map {
            context.valueForDeclaration(it)
        }?.fold(hash) { current, value -> current + context.cacheHash(value) }
            ?: HashBuilder(0L)
    }

    fun moduleHash(context: MptParserContext) : HashBuilder {
        var hash = HashBuilder()
        hash += unitHash
        return constantHash(context, hash)
    }
}
