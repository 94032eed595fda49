/*
 * Replaces Lua print: each argument is converted by the tostring global as it stands at call time,
 * the results are joined with tabs, and the line goes to the execution context's logger; Lua
 * receives no values.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.Logger
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

class Print(private val state: ExecutionContext, private val globals: Globals) : VarArgFunction() {
    override fun invoke(args: Varargs): Varargs {
        val builder = StringBuilder()
        val tostring = globals["tostring"]
        for (i in 1..args.narg()) {
            if (i > 1) {
                builder.append('\t')
            }
            builder.append(tostring.call(args.arg(i)).strvalue()!!.tojstring())
        }
        (state as Logger).log(builder.toString())
        return NONE
    }
}
