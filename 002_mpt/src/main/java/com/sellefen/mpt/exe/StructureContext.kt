/*
 * Variable context for a structure that appears in stack traces by the shortened text and position
 * of its caller node, listing its variables as shortened labels.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * Internal context to a structure.
 */
class StructureContext(
    val caller: TreeNode
): VariableContext(caller) {
    override val operationName: String
        get() = caller.shortenText()

    override val position: Position
        get() = caller.position

    /**
     * The base source is the caller itself, so this always equals position.
     */
    override val sourcePosition: Position
        get() = source.position

    override val variableLabels: Map<String, String>
        get() = variables.entries.associate { it.key to it.value.shortenLabel() }

    override fun parentsFor(context: MptParserContext): List<TreeNode> = buildList {

    }

    override fun toString(): String {
        return "StructureContext[${caller.shortenText()}]"
    }
}
