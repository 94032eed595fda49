/*
 * Reads a Lua script as a ScriptDecoder: each "-- use <name>" match in the file text, in file
 * order, is a dependency, no declarations are reported, and the content is one implementedBy line
 * naming the script's path.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.script.ScriptDecoder
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.utilities.readText
import okio.Path

// Matches "-- use <name>" directives in a Lua script.
private val useRegex = Regex("-- use (.*)")

class LuaDecoder(
    val path: Path,
) : ScriptDecoder {
    override fun readUses(): List<String> =
        buildList {
            val content = path.readText()
            useRegex.findAll(content)
                .map { it.groupValues[1] }
                .forEach {
                    add(it)
                }
        }

    override fun readDeclarations(): List<Declaration> = emptyList()

    override fun readContent(): String =
        buildString {
            append("implementedBy ")
            append(path.toString())
        }
}
