package com.sellefen.mpt.exe

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * A [VariableContext] for a block in the execution engine
 */
class BlockContext(val statement: ControlStatement) : VariableContext(statement) {

    override val operationName: String get() = statement.label

    override val position: Position get() = statement.position

    /**
     * Separate from position, which is the block statement's own position; this one comes from
     * the source node.
     */
    override val sourcePosition: Position get() = source.position

    /**
     * Builds a new map on each call, with every value replaced by its shortened label.
     */
    override val variableLabels: Map<String, String> get() = variables.map { (k, v) -> k to v.shortenLabel() }.toMap()

    /**
     * Only the block statement is returned as a parent; no unit lookup is needed here.
     */
    override fun parentsFor(context: MptParserContext): List<TreeNode> = listOf(statement)

    override fun toString(): String {
        return "BlockContext[${statement.label}]"
    }
}
