/*
 * Lets Kotlin call the interpreted operation named by issueLicenseQualifiedName. The declaration
 * is looked up and typed in the parser context, run on the current stack node with the private key
 * and converted claims as arguments, and its result is converted back to a License.
 */
package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val issueLicenseQualifiedName: String = "mui::issueLicense"

fun issueLicenseOperation(_mptContext_: MptParserContext): OperationDeclarationValue {
    // Both lookups throw IllegalArgumentException when the name is missing, names something other
    // than an operation, or cannot be typed, so issueLicense fails before anything runs.
    val operation = _mptContext_.parser.named(issueLicenseQualifiedName)?.node as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$issueLicenseQualifiedName'")
    val type = _mptContext_.parser.typeForNamed(operation) as? OperationResolvedType
        ?: throw IllegalArgumentException("Can't type operation '$issueLicenseQualifiedName'")
    return OperationDeclarationValue(null, operation, type)
}

suspend fun issueLicense(
    _executionContext_: MptExecutionContext,
    privateKey: String,
    claims: LicenseClaims,
): License = issueLicenseOperation(_executionContext_.parser)
        .runWithValues(_executionContext_ as EvaluationContext, _executionContext_.stack.currentNode,
                listOf(
                    privateKey.getValue(),
                    claims.toMpt(_executionContext_.parser),
                )
            )
        .toLicense()
