package com.sellefen.mpt.exe

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * A [VariableContext] for a block in the execution engine
 */
class BlockContext(val statement: ControlStatement) : VariableContext(statement) {

    override fun getOperationName(): String = statement.label

    override fun getPosition(): Position = statement.position

    /**
     * Separate from getPosition, which is the block statement's own position; this one comes from
     * the source node.
     */
    override fun getSourcePosition(): Position = source.position

    /**
     * Builds a new map on each call, with every value replaced by its shortened label.
     */
    override fun getVariableLabels(): Map<String, String> = variables.map { (k, v) -> k to v.shortenLabel() }.toMap()

    /**
     * Only the block statement is returned as a parent; no unit lookup is needed here.
     */
    override fun parentsFor(context: MptParserContext): List<TreeNode> = listOf(statement)

    override fun toString(): String {
        return "BlockContext[${statement.label}]"
    }
}
