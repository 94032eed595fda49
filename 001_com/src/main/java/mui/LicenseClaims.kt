/*
 * Carries a license's claims, including timestamps, a version range and an optional machine
 * binding, and converts them into an MPT structure typed by mui::LicenseClaims from the parser
 * context. The nested kind and versionRange values build their own MPT values from the same
 * context, and the companion's converter maps a Value back to this class.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class LicenseClaims(
    val issuer: String,
    val subject: String,
    val kind: UserKind,
    val product: String,
    val identifier: String,
    val issuedAt: Long,
    val notBefore: Long?,
    val expires: Long?,
    val versionRange: VersionRange,
    val features: List<String>,
    val machineId: String?,
) {
    companion object {
        val mptName = "mui::LicenseClaims"
        fun converter(value: Value) = value.toLicenseClaims()
        fun mptType(mptContext: MptParserContext) =
            mptContext.typeForNamed(mptName) as StructuredResolvedType
    }

    /**
     * Nullable fields such as notBefore, expires and machineId go through getValue as they are,
     * while features becomes an MPT list whose element type is nullableAnyResolvedType, with each
     * string converted by getValue.
     */
    fun toMpt(mptContext: MptParserContext): StructureValue =
        StructureValue(listOf(
            FieldValue("issuer", issuer.getValue()),
            FieldValue("subject", subject.getValue()),
            FieldValue("kind", kind.toMpt(mptContext)),
            FieldValue("product", product.getValue()),
            FieldValue("identifier", identifier.getValue()),
            FieldValue("issuedAt", issuedAt.getValue()),
            FieldValue("notBefore", notBefore.getValue()),
            FieldValue("expires", expires.getValue()),
            FieldValue("versionRange", versionRange.toMpt(mptContext)),
            FieldValue("features", features.value(nullableAnyResolvedType) { it.getValue() }),
            FieldValue("machineId", machineId.getValue()),
        ), mptType(mptContext))
}
