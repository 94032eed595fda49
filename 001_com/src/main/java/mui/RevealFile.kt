/*
 * Looks up the interpreted operation mui::revealFile and runs it with a file path.
 * revealFileOperation resolves the declaration and its type through the parser context. revealFile
 * repeats that lookup on every call, then runs the operation at the current stack node with the
 * path as its only argument.
 */
package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import okio.Path

val revealFileQualifiedName = "mui::revealFile"

fun revealFileOperation(_mptContext_: MptParserContext): OperationDeclarationValue {
    // Throws IllegalArgumentException if the name is unknown or is not an OperationDeclaration;
    // the type lookup below fails the same way.
    val operationNamed = _mptContext_.parser.named(revealFileQualifiedName)?.node as? Named as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$revealFileQualifiedName'")
    val operationType =
        _mptContext_.parser.typeForNamed(operationNamed) as? OperationResolvedType
            ?: throw IllegalArgumentException("Can't type operation '$revealFileQualifiedName'")
    return OperationDeclarationValue(
        null,
        operationNamed,
        operationType
    )
}

suspend fun revealFile(
    _executionContext_: MptExecutionContext,
    path: Path
) {
    val operation = revealFileOperation(_executionContext_.parser)
    operation.runWithValues(
        _executionContext_ as EvaluationContext,
        _executionContext_.stack.currentNode,
        listOf(path.value)
    )
}
