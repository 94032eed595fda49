/*
 * Wraps the text of the argument named value as an MptValue.Path, with no further checking of that
 * text.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptPath(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    return MptValue.Path(requireDocumentArgument(definition, arguments, "value", -1, callSite).textValue())
}
