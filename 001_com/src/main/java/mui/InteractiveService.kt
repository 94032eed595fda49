/*
 * Holds a service description together with three resolved types. Only the description is
 * converted to an MPT structure; the three types are kept on the Kotlin side and are not written.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * An interactive service.
 */
data class InteractiveService(
    val _constant: InteractiveServiceDescription,
    val rType: ResolvedType,
    val hType: ResolvedType,
    val dType: ResolvedType,
) {
    /**
     * The structure gets a single field, "_constant", built from the description's own toMpt
     * conversion.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue("_constant", _constant.toMpt(_mptContext_)),
            ),
            mptType(_mptContext_)
        )

    companion object {
        val mptName = "mui::InteractiveService"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
