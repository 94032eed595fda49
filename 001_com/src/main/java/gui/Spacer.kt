/*
 * Converts a spacer node, which holds a modifier and an optional id, to a structure of its named
 * type and back. toSpacer lets explicit arguments override the stored fields and passes matches__
 * on to the nested modifier conversion.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class Spacer(
	override val modifier: Modifier = Modifier(),
	override val id: String? = null,
): Node {
	companion object {
		val mptName = "gui::Spacer"

		fun converter(value: Value) = value.toSpacer()

		fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
	}

	override fun toMpt(_mptContext_: MptParserContext): StructureValue {
		val fields = listOf(
			FieldValue("modifier", modifier.toMpt(_mptContext_)),
			FieldValue("id", id.getValue()),
		)
		return StructureValue(fields, mptType(_mptContext_))
	}
}

fun Value.toSpacer(
	modifier: Modifier? = null,
	id: String? = null,
	matches__: (Value, Any) -> Unit = { _, _ -> },
): Spacer {
	val modifier = run {
		// Unless a modifier is passed in, the modifier field must exist, or !! throws.
		val value = modifier ?: with(valueAt("modifier")!!) {
			toModifier(matches__ = matches__)
		}
		value
	}
	val id = run {
		// An absent id field and a stored NullValue both yield a null id.
		val value = id ?: valueAt("id")?.let {
			if (it != NullValue) it.getAsString() else null
		}
		value
	}
	return Spacer(
		modifier = modifier,
		id = id,
	).also { matches__(this, it) }
}
