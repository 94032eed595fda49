/*
 * Runs a Lua script as the body of an mpt operation and turns its outcome back into an mpt value.
 * Before the chunk runs, the parsed mpt modules are arranged into a parent-to-children tree, each
 * root is loaded as a Lua library, and the call's arguments are encoded both as globals and as
 * chunk arguments. A Lua error becomes an EvaluationException whose position, text and frames are
 * parsed from the Lua message, unless its root cause is already an mpt failure or a cancellation.
 * The result is decoded against the operation's return type after resolving type parameters from
 * the current call.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.CallContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.ExternalStackTraceElement
import com.sellefen.mpt.exe.getRootCause
import com.sellefen.mpt.exe.script.ScriptEngine
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptUnitKind
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.ModuleBuilderImpl
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.Position
import java.util.concurrent.CancellationException
import okio.Path
import okio.Path.Companion.toPath
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue

// Formats of the first line of a Lua error message: file, line and message text.
private val messageRegex = listOf(
    Regex("^@([^:]+):([0-9]+) (.*)$"),
    Regex("^@([a-zA-Z]:[^:]+):([0-9]+) (.*)$"),
    Regex("^load ([^:]+):\\(\\) (.*)$"),
    Regex("^load ([a-zA-Z]:[^:]+):\\(\\) (.*)$"),
    Regex("^([^:]+):([0-9]+): (.*)$"),
    Regex("^([a-zA-Z]:[^:]+):([0-9]+): (.*)$"),
)

// Formats of a Lua traceback line: file, line and location label.
private val linePositionRegex = listOf(
    Regex("^\t*([^:]+):([0-9]+): in (.*)$"),
    Regex("^\t*([a-zA-Z]:[^:]+):([0-9]+): in (.*)$"),
)

/**
 * Maps each module to the module named by its name minus the last "::" segment, or to null for a
 * one-segment name; a parent that was not parsed is built empty under that name, so "a::b::c" gets
 * "a::b" even when no such module exists.
 */
private fun moduleParents(modules: List<Module>): Map<Module, Module?> = modules.associateWith { module ->
    module.name.name().split("::").dropLast(1)
        .takeIf { it.isNotEmpty() }
        ?.joinToString("::")
        ?.let { name -> modules.firstOrNull { it.name.name() == name } ?: ModuleBuilderImpl(name, "").build() }
}

/**
 * Keys are every given module and every parent from the map, each holding the set of its direct
 * children; modules with no children keep an empty set.
 */
private fun moduleChildren(parents: Map<Module, Module?>, modules: List<Module>) = (parents.values.filterNotNull() + modules).let {
    val result = it.associateWith { mutableSetOf<Module>() }

    it.forEach { module ->
        parents[module]?.let { parent ->
            result[parent]?.add(module)
        }
    }

    result
}

private fun messageToStackElements(context: ExecutionContext, message: String?)
        : Triple<Position, String, List<ExternalStackTraceElement>> {
    return if (message != null) {
        val lines = message.split("\n\r", "\n", "\r")
        // The first pattern matching the whole first line wins; the drive-letter variants cover
        // paths such as C:\x.lua, whose colon the plain patterns reject.
        val firstLineMatch = messageRegex.firstNotNullOfOrNull {
            it.matchEntire(lines.first())
        }
        val position = if (firstLineMatch != null) {
            val path = firstLineMatch.groupValues[1].toPath()
            val line = firstLineMatch.groupValues[2].toIntOrNull() ?: 1
            Position(path, 1, line, 1)
        } else {
            context.stack.currentNode.position
        }

        // The last group is the message text in every format; with no match the whole message is
        // kept and the current node's position is used.
        val simplerMessage = firstLineMatch?.groupValues?.last() ?: message

        val stack = lines
            .mapNotNull { line ->
                val result = linePositionRegex.firstNotNullOfOrNull {
                    it.matchEntire(line)
                }
                if (result != null) {
                    val path = result.groupValues[1]
                    val lineNumber = result.groupValues[2].toInt()
                    val label = result.groupValues[3]
                    val actualPosition = Position(path.toPath(), 1, lineNumber, 1)
                    ExternalStackTraceElement(label, actualPosition, actualPosition, emptyMap())
                } else {
                    null
                }
            }

        Triple(position, simplerMessage, stack)
    } else {
        Triple(context.stack.currentNode.position, "", emptyList())
    }
}

/**
 * Runs an operation declared `implementedBy <file>.lua`. The arguments are Lua globals named after
 * the parameters and also the chunk's `...` in parameter order. The chunk's first returned value is
 * the result; a chunk returning nothing may instead define a global function named after the
 * operation, which is then called with the arguments. Root mpt modules are loaded as libraries, so
 * `require("<module>")` gives their lazy tables.
 */
class LuaScriptEngine : ScriptEngine {
    override val id = "lua"
    override val extensions = listOf(".lua")

    override suspend fun evaluate(
        context: ExecutionContext, source: Path, operation: OperationDeclaration, arguments: Map<String, Value>
    ): Value? {
        val globals = newLuaGlobals(context)
        // Sibling Lua files of the script can be required.
        source.parent?.let { globals["package"]["path"] = LuaValue.valueOf("$it/?.lua;" + globals["package"]["path"].tojstring()) }

        val modules = context.parser.parsedUnits.filter { it.unit.kind == MptUnitKind.Module }.mapNotNull { it.model as? Module }
        val parents = moduleParents(modules)
        val children = moduleChildren(parents, modules)
        children.keys.filter { parents[it] == null }.forEach { globals.load(libraryFromModule(context, it, children)) }

        // Chunk arguments follow parameter order and skip parameters missing from the map, so with
        // parameters a, b, c and only a and c given, the chunk's ... holds a, c.
        val values = operation.parameters.mapNotNull { arguments[it.name.name()] }.map { encodeToLua(context, it) }
        // Every argument also becomes a global under its map key, even a key that names no
        // parameter.
        for ((name, value) in arguments) {
            globals[name] = encodeToLua(context, value)
        }

        val result = try {
            // Mode "t" loads source text only, and the input stream is closed as soon as loading
            // ends.
            val chunk = source.toFile().inputStream().use { globals.load(it, "@$source", "t", globals) }
            val returned = chunk.invoke(LuaValue.varargsOf(values.toTypedArray()))
            val function = globals[operation.name.name()]
            // The global function is looked up after the chunk has run and used only when the
            // chunk returned no values at all; an explicit return nil counts as one value and
            // yields nil.
            if (returned.narg() == 0 && function.isfunction()) function.invoke(LuaValue.varargsOf(values.toTypedArray())).arg1()
            else returned.arg1()
        } catch (e: LuaError) {
            // An mpt failure or a cancellation inside a callback keeps its own report.
            val cause = e.getRootCause()
            if (cause is EvaluationException || cause is CancellationException) throw cause
            val (position, message, frames) = messageToStackElements(context, e.message)
            throw EvaluationException(position, message, e, frames + context.stack.stack)
        }

        // Operations declared to return nothing give NullValue whatever the script returned.
        if (operation.operationReturnsNothing) return NullValue
        // The first CallContext in stack order supplies argument types for a parametric return
        // type; with none, an empty map is used.
        val call = context.stack.stack.filterIsInstance<CallContext>().firstOrNull()
        val returnType = context.parser.typeForTypeExpression(operation.returnType)
            .resolveParametricTypes(call?.argumentTypes ?: emptyMap())
        return decodeFromLua(context, listOf(), result, returnType)
    }
}
