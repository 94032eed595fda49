/*
 * Variable scope for one operation call, tied to its declaration and the resolved argument types.
 * The module, name and position come from the declaration, while sourcePosition comes from the
 * node the scope was created for. The variable labels map each name to its shortened value label.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

class CallContext(
    source: TreeNode, val operation: OperationDeclaration, val argumentTypes: Map<String, ResolvedType>
) : VariableContext(source) {

    val module: String get() = operation.module

    override val operationName: String get() = operation.qualifiedName

    override val position: Position get() = operation.position

    override val sourcePosition: Position get() = source.position

    override val variableLabels: Map<String, String> get() = variables.map { (k, v) -> k to v.shortenLabel() }.toMap()

    override fun parentsFor(context: MptParserContext): List<TreeNode> {
        // Picks the first parsed unit whose name equals the operation's module. With no match the
        // call has no parent nodes, and a null unit model is dropped.
        val unit = context.parsedUnits.firstOrNull { it.unit.name == module } ?: return emptyList()
        return listOfNotNull(unit.model, operation)
    }

    override fun toString(): String {
        return "CallContext[${operation.qualifiedName}]"
    }
}
