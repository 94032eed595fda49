/*
 * Builds the Lua global environment for a script run in an ExecutionContext: the standard LuaJ
 * libraries plus the regex module, with print and temporary files routed through the context.
 * newLuaGlobals then wraps the script finder, so files are looked up first by the existing finder,
 * then on disk, then along the context's execution paths.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.hosted.exePaths
import com.sellefen.mpt.exe.hosted.findFile
import com.sellefen.mpt.exe.hosted.newTmpPath
import com.sellefen.utilities.FS
import java.io.FileInputStream
import java.io.InputStream
import okio.Path.Companion.toPath
import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaValue
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.BaseLib
import org.luaj.vm2.lib.CoroutineLib
import org.luaj.vm2.lib.DebugLib
import org.luaj.vm2.lib.IoLib
import org.luaj.vm2.lib.LibFunction
import org.luaj.vm2.lib.MathLib
import org.luaj.vm2.lib.PackageLib
import org.luaj.vm2.lib.ResourceFinder
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.jse.JseIoLib
import org.luaj.vm2.lib.jse.JseOsLib

/**
 * PackageLib is loaded before RegexLib because RegexLib writes into package.loaded; the two
 * install calls let these globals load and compile Lua source.
 */
fun standardGlobals(state: ExecutionContext): Globals {
    val g = Globals()
    g.load(
        createBaseLib(state)
    )
    g.load(PackageLib())
    g.load(Bit32Lib())
    g.load(TableLib())
    g.load(StringLib())
    g.load(RegexLib())
    g.load(CoroutineLib())
    g.load(MathLib())
    g.load(
        createIoLib(state)
    )
    g.load(JseOsLib())
    g.load(DebugLib())
    LoadState.install(g)
    LuaC.install(g)
    return g
}

fun createBaseLib(state: ExecutionContext): LibFunction = object : BaseLib() {
    override fun call(modname: LuaValue, env: LuaValue): LuaValue {
        // The base functions are installed first so that the print set below overwrites the
        // standard one rather than being overwritten by it.
        val result = super.call(modname, env)

        val context = state
        val globals = env.checkglobals()
        env["print"] = Print(context, globals)

        return result
    }
}

fun createIoLib(state: ExecutionContext): IoLib = object : JseIoLib() {
    override fun tmpFile(): IoLib.File {
        // Temporary files are opened at the path that the context supplies.
        return openFile(state.newTmpPath().toString(), false, false, false, false)
    }
}

fun newLuaGlobals(state: ExecutionContext): Globals {
    val globals = standardGlobals(state)

    val previousFinder = globals.finder

    globals.finder = object : ResourceFinder {
        override fun findResource(filename: String): InputStream? {
            // The finder that was present before is asked first, so only names it cannot resolve
            // fall through.
            previousFinder?.findResource(filename)?.let { return it }

            // fall back to the file system, then to the execution search paths
            val path = filename.toPath()
            return try {
                if (FS.exists(path))
                    FileInputStream(path.toString())
                else
                    state.findFile(filename, state.exePaths(state.stack.currentNode))
                        ?.toFile()
                        ?.inputStream()
            } catch (_: Throwable) {
                null
            }
        }
    }

    return globals
}
