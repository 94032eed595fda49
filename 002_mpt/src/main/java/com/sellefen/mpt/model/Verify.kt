package com.sellefen.mpt.model

import com.sellefen.mpt.model.analyze.analyze
import com.sellefen.mpt.model.type.verifyType
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TreeNode

/**
 * Visitor for walkWithContext: each tree node of [unit] goes through the static analysis and the
 * type check, which add their diagnostics to the unit's parser.
 */
fun verifyVisitor(ctx: MptParserContext, unit: MptParsedUnit): (List<TreeNode>, Node) -> Unit = { parents, node ->
    if (node is TreeNode) {
        ctx.analyze(unit, parents, node)
        ctx.verifyType(unit, parents, node)
    }
}
