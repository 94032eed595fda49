/*
 * Registers Lua under the id "lua" for files ending in .lua, giving each script path its own
 * LuaDecoder.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.script.ScriptDecoder
import com.sellefen.mpt.exe.script.ScriptDecoderFactory
import okio.Path

class LuaDecoderFactory : ScriptDecoderFactory {
    override val id = "lua"
    override val extensions = listOf(".lua")

    override fun decoder(path: Path): ScriptDecoder = LuaDecoder(path)
}
