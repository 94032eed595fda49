/*
 * Holds a license's identifier, product and token and converts them into an MPT structure whose
 * field names match the properties, typed by the mui::License type that the parser context
 * resolves.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class License(
    val identifier: String,
    val product: String,
    val token: String,
) {
    companion object {
        val mptName = "mui::License"
        fun converter(value: Value) = value.toLicense()
        /**
         * The cast throws if the context does not resolve the name to a StructuredResolvedType, so
         * toMpt fails the same way.
         */
        fun mptType(mptContext: MptParserContext) =
            mptContext.typeForNamed(mptName) as StructuredResolvedType
    }

    fun toMpt(mptContext: MptParserContext): StructureValue =
        StructureValue(listOf(
            FieldValue("identifier", identifier.getValue()),
            FieldValue("product", product.getValue()),
            FieldValue("token", token.getValue()),
        ), mptType(mptContext))
}
