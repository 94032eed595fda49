/*
 * Provides the singleton centre alignment, which carries no fields. toMpt emits an empty structure
 * typed by gui::Center. Both converter and Value.toCenter return the same Center object, whatever
 * value they are given.
 */
package gui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

@StabilityInferred(parameters = 1)
public object Center : Alignment {
    public override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(emptyList(), mptType(_mptContext_))

    public fun converter(value: Value): Center = this

    public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

    public val mptName: String = "gui::Center"
}

fun Value.toCenter(
    matches__: (Value, Any)->Unit = {_,_->}
): Center {
    return Center.also {
        // The callback still gets the source value paired with the shared singleton.
        matches__(this, it)
    }
}
