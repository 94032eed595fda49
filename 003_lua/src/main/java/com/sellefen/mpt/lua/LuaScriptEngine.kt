package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.ExternalStackTraceElement
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.ModuleBuilderImpl
import com.sellefen.parser.ast.Position
import okio.Path.Companion.toPath

// Formats of the first line of a Lua error message: file, line and message text.
private val messageRegex = listOf(
    Regex("^@([^:]+):([0-9]+) (.*)$"),
    Regex("^@([a-zA-Z]:[^:]+):([0-9]+) (.*)$"),
    Regex("^load ([^:]+):\\(\\) (.*)$"),
    Regex("^load ([a-zA-Z]:[^:]+):\\(\\) (.*)$"),
)

// Formats of a Lua traceback line: file, line and location label.
private val linePositionRegex = listOf(
    Regex("^\t*([^:]+):([0-9]+): in (.*)$"),
    Regex("^\t*([a-zA-Z]:[^:]+):([0-9]+): in (.*)$"),
)

/**
 * Parent is the name without its last "::" segment, so "a::b::c" gives "a::b". Top-level modules
 * map to null, and an unknown parent becomes an empty placeholder module.
 */
private fun moduleParents(modules: List<Module>): Map<Module, Module?> = modules.associateWith { module ->
    module.name.name().split("::").dropLast(1)
        .takeIf { it.isNotEmpty() }
        ?.joinToString("::")
        ?.let { name -> modules.firstOrNull { it.name.name() == name } ?: ModuleBuilderImpl(name, "").build() }
}

/**
 * Keys cover the given modules and all their parents, so every parent gets a children set.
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
        // "\n\r" comes first so that pair splits once, not into an empty extra line.
        val lines = message.split("\n\r", "\n", "\r")
        // Drive-letter variants exist because the plain pattern's "[^:]+" stops at the colon in
        // "C:".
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

        // Only the text after the file and line; an unrecognised first line keeps the whole
        // message.
        val simplerMessage = firstLineMatch?.groupValues?.get(3) ?: message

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
        // A null message gives the current node's position, empty text and no frames.
        Triple(context.stack.currentNode.position, "", emptyList())
    }
}
