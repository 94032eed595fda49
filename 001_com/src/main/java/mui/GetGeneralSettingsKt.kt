/*
 * Runs the mpt operation mui::getGeneralSettings and turns its result into Settings.
 * getGeneralSettingsOperation finds the declaration by qualified name and pairs it with its
 * resolved operation type. getGeneralSettings rebuilds that value on every call, runs it with no
 * arguments at the execution context's current stack node, and converts the returned Value with
 * toSettings.
 */
@file:JvmName("GetGeneralSettingsKt")

package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val getGeneralSettingsQualifiedName = "mui::getGeneralSettings"

/**
 * Throws IllegalArgumentException if the name is unbound, names something other than an operation,
 * or has no operation type.
 */
fun getGeneralSettingsOperation(_mptContext_: MptParserContext): OperationDeclarationValue =
    (_mptContext_.parser.named(getGeneralSettingsQualifiedName)?.node as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$getGeneralSettingsQualifiedName'")).let {
        OperationDeclarationValue(
            null,
            it,
            _mptContext_.parser.typeForNamed(it) as? OperationResolvedType
                ?: throw IllegalArgumentException("Can't type operation '$getGeneralSettingsQualifiedName'")
        )
    }

suspend fun getGeneralSettings(_executionContext_: MptExecutionContext): Settings {
    val operation = getGeneralSettingsOperation(_executionContext_.parser)
    return operation.runWithValues(
        _executionContext_ as EvaluationContext,
        _executionContext_.stack.currentNode,
        listOf()
    ).toSettings()
}
