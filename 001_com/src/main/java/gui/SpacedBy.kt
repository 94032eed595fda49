/*
 * Holds one integer spacing for an Arrangement; toMpt writes it as the space field of a structure
 * of its named type, and toSpacedBy reads it back.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.getAsInt
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class SpacedBy(
	val space: Int = 4,
): Arrangement {
	companion object {
		val mptName = "gui::SpacedBy"

		fun converter(value: Value) = value.toSpacedBy()

		fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
	}

	override fun toMpt(_mptContext_: MptParserContext): StructureValue {
		val fields = listOf(
			FieldValue("space", space.getValue()),
		)
		return StructureValue(fields, mptType(_mptContext_))
	}
}

fun Value.toSpacedBy(
	space: Int? = null,
	matches__: (Value, Any) -> Unit = { _, _ -> },
): SpacedBy {
	val space = run {
		// An explicit argument skips the lookup, so toSpacedBy(8) gives SpacedBy(8); otherwise a
		// missing space field throws at !!.
		val value = space ?: with(valueAt("space")!!) {
			getAsInt()
		}
		value
	}
	return SpacedBy(
		space = space,
	).also { matches__(this, it) }
}
