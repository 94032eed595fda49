/*
 * Represents an element by a URL and a uuid, and converts it to and from an MPT structure value of
 * the type named mptName. toMpt writes the fields "url" and "uuid", and toHttpElement reads the
 * same two names back, so a renamed field must change in both places.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * An element whose content is downloaded from url.
 */
data class HttpElement(
    val url: String,
    override val uuid: String = newUuid(),
) : Element {
    /**
     * The field order follows the constructor order; the structure type is looked up in the given
     * context on every call.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue("url", url.value),
                FieldValue("uuid", uuid.value),
            ),
            mptType(_mptContext_),
        )

    companion object {
        val mptName: String = "mui::HttpElement"

        // The cast throws ClassCastException when the named type is not a structured type.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        fun converter(value: Value): HttpElement = value.toHttpElement()
    }
}

/**
 * Explicit arguments take priority over the value's fields. Otherwise valueAt must find each
 * field, or the !! throws. matches__ receives the source value and the new element.
 */
fun Value.toHttpElement(
    url: String? = null,
    uuid: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): HttpElement =
    HttpElement(
        url = url ?: valueAt("url")!!.asString,
        uuid = uuid ?: valueAt("uuid")!!.asString,
    ).also { matches__(this, it) }
