/*
 * Holds a state's default value, its getter and setter operations, its optional saver, change and
 * commit operations, and an optional settings presentation. toMpt serializes these into a
 * structure value of the type registered as mui::State.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * automaticSave defaults to true, and every other optional member defaults to null. tType has no
 * default and must always be supplied.
 */
data class State(
    val default: Value,
    val getter: OperationValue,
    val setter: OperationValue,
    val saver: OperationValue? = null,
    val automaticSave: Boolean = true,
    val changed: OperationValue? = null,
    val commiter: OperationValue? = null,
    val settings: SimplePresentation? = null,
    val tType: ResolvedType
) {
    /**
     * Null optional members become NullValue fields, and settings is converted through its own
     * toMpt. tType is not written, so only the eight listed fields appear in the result.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("default", default),
            FieldValue("getter", getter),
            FieldValue("setter", setter),
            FieldValue("saver", saver ?: NullValue),
            FieldValue("automaticSave", automaticSave.getValue()),
            FieldValue("changed", changed ?: NullValue),
            FieldValue("commiter", commiter ?: NullValue),
            FieldValue("settings", settings?.toMpt(_mptContext_) ?: NullValue),
        ),
        mptType(_mptContext_)
    )

    companion object {
        val mptName = "mui::State"

        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName)
            as StructuredResolvedType
    }
}
