/*
 * Exposes Kotlin regular expressions to Lua scripts as a regex module offering matching,
 * group-substituting replacement, splitting and group extraction. Each function converts its
 * arguments with tojstring, compiles the pattern anew on every call, and returns a Lua boolean, a
 * string or a 1-based table. Loading the library runs call(modname, env), which publishes the
 * table as a global, registers it in package.loaded, and may make it the string metatable's
 * __index.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.hosted.substituteGroups
import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.LibFunction
import org.luaj.vm2.lib.ThreeArgFunction
import org.luaj.vm2.lib.TwoArgFunction

class RegexLib : TwoArgFunction() {

    /**
     * With two arguments the whole string must match, so matches("abc", "b") is false, while the
     * same call with false as the third argument is true.
     */
    object MatchRegex : ThreeArgFunction() {
        override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()
            val actualRegex = Regex(regex)
            return LuaValue.valueOf(actualRegex.matchEntire(value) != null)
        }

        override fun call(arg1: LuaValue, arg2: LuaValue, arg3: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()
            // false selects find, so a match anywhere in the string counts; nil (no third argument, as
            // when Lua passes the call on) or any other value requires the whole string to match.
            val entire = arg3.isnil() || arg3.toboolean()

            val actualRegex = Regex(regex)
            return LuaValue.valueOf(
                if (entire) actualRegex.matchEntire(value) != null
                else actualRegex.find(value) != null
            )
        }
    }

    /**
     * The lambda form of Regex.replace uses the returned text literally, so $ references in the
     * replacement reach substituteGroups instead of Kotlin's own group syntax.
     */
    object ReplacesWithRegex : ThreeArgFunction() {
        override fun call(arg1: LuaValue, arg2: LuaValue, arg3: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()
            val replacement = arg3.tojstring()
            return LuaValue.valueOf(
                Regex(regex).replace(value) { match ->
                    // substitute $0, $1, ... with the matched groups, as mpt::replacesWithRegex does
                    replacement.substituteGroups(match.groupValues)
                }
            )
        }
    }

    /**
     * Inserting at position 0 makes LuaTable append, so the parts keep their order; Kotlin keeps
     * empty parts, so "a,b,,c" split on "," gives {"a","b","","c"}.
     */
    object SplitWithRegex : LibFunction() {
        override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()
            val table = LuaTable()
            Regex(regex).split(value).forEach { table.insert(0, LuaValue.valueOf(it)) }
            return table
        }

        override fun call(arg1: LuaValue, arg2: LuaValue, arg3: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()
            // A nil third argument converts to 0, which Kotlin treats as no limit; a limit of 2 on
            // "a,b,,c" gives {"a","b,,c"}, and a negative limit makes split throw.
            val limit = arg3.toint()
            val table = LuaTable()
            Regex(regex).split(value, limit).forEach { table.insert(0, LuaValue.valueOf(it)) }
            return table
        }
    }

    object GroupsWithRegex : ThreeArgFunction() {
        override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()

            val actualRegex = Regex(regex)

            // Index 1 holds the whole match and later indices hold the groups, with unmatched
            // optional groups as empty strings; without a match the table holds only the input, so
            // "ab12" with ([a-z]+)(\d+) gives {"ab12","ab","12"}.
            val groups = actualRegex.matchEntire(value)?.groups?.map { it?.value ?: "" } ?: listOf(value)

            val table = LuaTable()
            groups.forEach { table.insert(0, LuaValue.valueOf(it)) }
            return table
        }

        override fun call(arg1: LuaValue, arg2: LuaValue, arg3: LuaValue): LuaValue {
            val value = arg1.tojstring()
            val regex = arg2.tojstring()
            val entire = arg3.isnil() || arg3.toboolean()

            val actualRegex = Regex(regex)
            val groups =
                (if (entire) actualRegex.matchEntire(value) else actualRegex.find(value))?.groups?.map { it?.value ?: "" }
                    ?: listOf(value)

            val table = LuaTable()
            groups.forEach { table.insert(0, LuaValue.valueOf(it)) }
            return table
        }
    }

    override fun call(modname: LuaValue, env: LuaValue): LuaValue {
        val regex = LuaTable()
        regex.rawset("matches", MatchRegex)
        regex.rawset("replacesWith", ReplacesWithRegex)
        regex.rawset("splitWith", SplitWithRegex)
        regex.rawset("groupsWith", GroupsWithRegex)

        val mt = tableOf(
            arrayOf(
                INDEX, regex
            )
        )

        // package.loaded must already exist here, so PackageLib has to be loaded first;
        // registering the table there lets require("regex") return it.
        env["regex"] = regex
        env["package"]["loaded"]["regex"] = regex
        // make the regex functions reachable as string methods unless a string metatable already exists
        if (LuaString.s_metatable == null) {
            LuaString.s_metatable = mt
        }
        return regex
    }
}
