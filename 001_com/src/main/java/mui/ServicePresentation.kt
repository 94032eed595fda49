/*
 * Converts a service presentation between a Kotlin data class and an mpt StructureValue. The
 * presentation holds categories, run and detail flags, an optional shortcut, a label, a tooltip
 * and an icon. toMpt converts the list element by element, the scalar properties with getValue,
 * and a nested shortcut through its own toMpt. It then types the structure with the type that the
 * parser context resolves for mptName. The companion's converter delegates to
 * toServicePresentation with its defaults.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

/**
 * Only label has no default; an omitted categories list is empty, presentRun is true and detailed
 * is false.
 */
data class ServicePresentation(
    val categories: List<String> = listOf(),
    val presentRun: Boolean = true,
    val detailed: Boolean = false,
    val shortcut: ShortcutDescription? = null,
    override val label: String,
    override val tooltip: String? = null,
    override val icon: Path? = null

) : Presentation {

    companion object {
        val mptName = "mui::ServicePresentation"
        
        fun converter(value: Value): ServicePresentation {
            return value.toServicePresentation()
        }
        
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // If the named type resolves to anything but a StructuredResolvedType, this cast
            // throws ClassCastException.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
    
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue(
                    "categories", 
                    kotlin.run {
                        // Each category string goes through getValue, and nullableAnyResolvedType
                        // is passed as the type for the list.
                        categories.value(nullableAnyResolvedType) { it.getValue() }
                    }
                ),
                FieldValue(
                    "presentRun", 
                    kotlin.run {
                        presentRun.getValue()
                    }
                ),
                FieldValue(
                    "detailed", 
                    kotlin.run {
                        detailed.getValue()
                    }
                ),
                FieldValue(
                    "shortcut", 
                    shortcut?.let {
                        // The shortcut is converted with the same parser context; a null shortcut
                        // becomes NullValue instead.
                        it.toMpt(_mptContext_)
                    } ?: NullValue
                ),
                FieldValue(
                    "label", 
                    kotlin.run {
                        label.getValue()
                    }
                ),
                FieldValue(
                    "tooltip", 
                    kotlin.run {
                        // Unlike shortcut, the nullable tooltip and icon are passed to getValue as
                        // they are, so their null case is left to getValue.
                        tooltip.getValue()
                    }
                ),
                FieldValue(
                    "icon", 
                    kotlin.run {
                        icon.getValue()
                    }
                ),
            ),
            mptType(_mptContext_)
        )
    }
}
