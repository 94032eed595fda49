/*
 * Declares the sealed Element type and converts a Value into one of its concrete kinds, chosen by
 * the value's qualified name. Every Element exposes a uuid and can turn itself back into a
 * StructureValue.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface Element {

    companion object {
        val mptName = "mui::Element"
        fun converter(value: Value) = value.toElement()

        /**
         * The context must resolve mui::Element to a structured type, or this cast throws.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

    }
    val uuid: String
    
    fun toMpt(_mptContext_: MptParserContext): StructureValue
}

/**
 * Selects the converter whose mptName equals the value's qualifiedName, passing the uuid override
 * through to it; any other name throws IllegalArgumentException.
 */
fun Value.toElement(
    uuid: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): Element {
    val kotlin__ = when (this.qualifiedName) {
        FileElement.mptName -> this.toFileElement(uuid = uuid, matches__ = matches__)
        FilePartElement.mptName -> this.toFilePartElement(uuid = uuid, matches__ = matches__)
        ContentElement.mptName -> this.toContentElement(uuid = uuid, matches__ = matches__)
        HttpElement.mptName -> this.toHttpElement(uuid = uuid, matches__ = matches__)
        Project.mptName -> this.toProject(uuid = uuid, matches__ = matches__)
        else -> throw IllegalArgumentException("Unknown Element type ${this.qualifiedName}")
    }
    // The callback was also passed to the chosen converter; here it receives the dispatched
    // result.
    matches__(this, kotlin__)
    return kotlin__
}
