/*
 * Fetches License data by running the mpt operation mui::getLicense. The operation value is looked
 * up and typed on each call, with no caching. It is run with an empty argument list at the current
 * stack node, and its result is converted through toLicense.
 */
@file:JvmName("GetLicenseKt")

package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val getLicenseQualifiedName = "mui::getLicense"

/**
 * Fails with IllegalArgumentException if the name is missing or its node or type has the wrong
 * kind.
 */
fun getLicenseOperation(_mptContext_: MptParserContext): OperationDeclarationValue =
    (_mptContext_.parser.named(getLicenseQualifiedName)?.node as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$getLicenseQualifiedName'")).let {
        OperationDeclarationValue(
            null,
            it,
            _mptContext_.parser.typeForNamed(it) as? OperationResolvedType
                ?: throw IllegalArgumentException("Can't type operation '$getLicenseQualifiedName'")
        )
    }

/**
 * Casts the execution context to EvaluationContext, which throws if it is not one.
 */
suspend fun getLicense(_executionContext_: MptExecutionContext): License {
    val operation = getLicenseOperation(_executionContext_.parser)
    return operation.runWithValues(
        _executionContext_ as EvaluationContext,
        _executionContext_.stack.currentNode,
        listOf()
    ).toLicense()
}
