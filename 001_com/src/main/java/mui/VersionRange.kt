/*
 * Holds an optional lower and upper version string and converts it to and from a structured value.
 * toMpt writes the fields "min" then "max" under the type found by mptName, and converter reads
 * them back through toVersionRange.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

public data class VersionRange(val min: String?, val max: String?) {
    public fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(listOf(FieldValue("min", min.getValue()), FieldValue("max", max.getValue())), mptType(_mptContext_))

    public companion object {
        public val mptName: String = "mui::VersionRange"

        public fun converter(value: Value): VersionRange = value.toVersionRange()

        // The cast throws if the context resolves mptName to anything other than a
        // StructuredResolvedType.
        public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
