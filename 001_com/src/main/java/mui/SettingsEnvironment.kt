/*
 * Converts environment settings into an MPT StructureValue with three fields: a map of resources
 * and two string lists. Each collection is wrapped through value with nullableAnyResolvedType. The
 * structure type is resolved by name from the parser context, as in the other settings classes.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class SettingsEnvironment(
    val resources: Map<String, Path>,
    val hiddenResourceSets: List<String>,
    val scriptResourcesSet: List<String>
) {
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        val data = listOf(
            FieldValue(
                "resources",
                this.resources.value(nullableAnyResolvedType) { it.getValue() }
            ),
            FieldValue(
                "hiddenResourceSets",
                this.hiddenResourceSets.value(nullableAnyResolvedType) { it.getValue() }
            ),
            FieldValue(
                "scriptResourcesSet",
                this.scriptResourcesSet.value(nullableAnyResolvedType) { it.getValue() }
            )
        )
        // Resolves the type on every call, so the context must have mui::Settings.environment
        // registered.
        return StructureValue(data, Companion.mptType(_mptContext_))
    }

    companion object {
        val mptName: String = "mui::Settings.environment"

        fun converter(value: Value): SettingsEnvironment = value.toSettingsEnvironment()

        /**
         * Throws ClassCastException if the named type is not structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
