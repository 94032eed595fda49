/*
 * Looks up the MPT operation named by checkLicenseQualifiedName and runs it on a license and
 * verification settings, turning its result into LicenseClaims. checkLicenseOperation resolves the
 * declaration node and its operation type through the parser on every call. checkLicense then runs
 * that declaration on the current stack node of the execution context.
 */
package mui

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

public val checkLicenseQualifiedName: String = "mui::checkLicense"

public fun checkLicenseOperation(_mptContext_: MptParserContext): OperationDeclarationValue {
    // Throws IllegalArgumentException when the name is unknown or names something other than an
    // operation declaration.
    val node = _mptContext_.parser.named(checkLicenseQualifiedName)?.node as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$checkLicenseQualifiedName'")
    // Also throws when the declaration's type does not resolve to an operation type.
    val type = _mptContext_.parser.typeForNamed(node) as? OperationResolvedType
        ?: throw IllegalArgumentException("Can't type operation '$checkLicenseQualifiedName'")
    return OperationDeclarationValue(
        source = null,
        operation = node,
        type = type,
    )
}

/**
 * The arguments become MPT values and are passed positionally in the order license, public key,
 * issuer, app name, app version.
 */
public suspend fun checkLicense(
    _executionContext_: MptExecutionContext,
    license: License,
    publicKey: String,
    issuer: String,
    appName: String,
    appVersion: String,
): LicenseClaims = checkLicenseOperation(_executionContext_.parser)
    .runWithValues(_executionContext_, _executionContext_.stack.currentNode, listOf(
        license.toMpt(_executionContext_.parser),
        publicKey.value,
            issuer.value,
            appName.value,
            appVersion.value,
    )).toLicenseClaims()
