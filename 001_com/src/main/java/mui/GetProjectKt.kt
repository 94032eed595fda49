/*
 * Gets the current Project by running the mpt operation mui::getProject with no arguments.
 * getProjectOperation resolves the declaration and its OperationResolvedType from the parser.
 * getProject runs that operation against the current stack node and maps the resulting Value
 * through toProject.
 */
@file:JvmName("GetProjectKt")

package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val getProjectQualifiedName = "mui::getProject"

/**
 * Either lookup failing raises IllegalArgumentException with the qualified name in its message.
 */
fun getProjectOperation(_mptContext_: MptParserContext): OperationDeclarationValue =
    (_mptContext_.parser.named(getProjectQualifiedName)?.node as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$getProjectQualifiedName'")).let {
        OperationDeclarationValue(
            null,
            it,
            _mptContext_.parser.typeForNamed(it) as? OperationResolvedType
                ?: throw IllegalArgumentException("Can't type operation '$getProjectQualifiedName'")
        )
    }

suspend fun getProject(_executionContext_: MptExecutionContext): Project {
    val operation = getProjectOperation(_executionContext_.parser)
    return operation.runWithValues(
        _executionContext_ as EvaluationContext,
        _executionContext_.stack.currentNode,
        listOf()
    ).toProject()
}
