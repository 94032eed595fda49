/*
 * Exposes a suspending Kotlin block to Lua as a function: every fixed-arity call and the varargs
 * invoke gather their arguments into an ordered list and run the block to completion on the
 * calling thread, returning its one value.
 */
package com.sellefen.mpt.lua

import kotlinx.coroutines.runBlocking
import org.luaj.vm2.LuaFunction
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

class MptLuaFunction(
    val block: suspend (List<LuaValue>) -> LuaValue,
) : LuaFunction() {

    override fun call(): LuaValue =
        callMptOperation(emptyList())

    override fun call(arg: LuaValue): LuaValue =
        callMptOperation(listOf(arg))

    override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue =
        callMptOperation(listOf(arg1, arg2))

    override fun call(arg1: LuaValue, arg2: LuaValue, arg3: LuaValue): LuaValue =
        callMptOperation(listOf(arg1, arg2, arg3))

    override fun invoke(args: Varargs): Varargs {
        val narg = args.narg()
        val list = ArrayList<LuaValue>(narg)
        // Lua varargs are numbered from 1, so list index i holds argument i + 1.
        for (i in 0..<narg) {
            list.add(args.arg(i + 1))
        }
        return callMptOperation(list)
    }

    fun callMptOperation(arguments: List<LuaValue>): LuaValue = runBlocking { block(arguments) }
}
