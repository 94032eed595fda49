/*
 * Converts a search description, made of a presentation and the operation to run, to and from the
 * interpreter's mui::SearchDescription structure. toMpt builds a structure value with fields
 * presentation and op, typed through mptType. toSearchDescription reads those same fields back,
 * and converter exposes it as a plain function.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class SearchDescription(
    val presentation: SimplePresentation,
    val op: OperationValue
) {
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("presentation", presentation.toMpt(_mptContext_)),
                FieldValue("op", op)
            ),
            mptType(_mptContext_)
        )
    }

    companion object {
        val mptName = "mui::SearchDescription"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        fun converter(value: Value): SearchDescription = value.toSearchDescription()
    }
}

fun Value.toSearchDescription(
    presentation: SimplePresentation? = null,
    op: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): SearchDescription {
    // Each field can be passed in directly; otherwise it is read from the value, and a missing
    // entry fails on !!. The callback sees the nested presentation before this value.
    val res = SearchDescription(
        presentation = presentation ?: valueAt("presentation")!!.toSimplePresentation(matches__ = matches__),
        op = op ?: valueAt("op")!!.asOperation
    )
    matches__(this, res)
    return res
}
