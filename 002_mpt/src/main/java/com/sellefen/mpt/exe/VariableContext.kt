package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.parser.ast.TreeNode

/**
 * Contextual element that is attached to a function, a task or a structure.
 */
abstract class VariableContext(
    val source: TreeNode
): StackTraceElement {
    /**
     * Starts empty and is keyed by variable name; StructureContext builds its variableLabels from
     * it.
     */
    val variables: MutableMap<String, Value> = mutableMapOf()

    /**
     * Searched parents for the [TreeNode] represented by also that parent should be in the given source file.
     */
    abstract fun parentsFor(context: MptParserContext): List<TreeNode>
}
