/*
 * Carries a named block of content with an optional file path, converting between a Kotlin data
 * class and the MPT structure "mui::ContentElement". toMpt writes the fields path, name, content
 * and uuid. toContentElement reads those same fields back, and any argument passed to it replaces
 * the value read from the structure. A uuid not supplied at construction comes from newUuid().
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class ContentElement(
    val path: Path? = null,
    val name: String,
    val content: String,
    override val uuid: String = newUuid(),
) : Element {
    override fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue("path", path.value),
                FieldValue("name", name.value),
                FieldValue("content", content.value),
                FieldValue("uuid", uuid.value),
            ),
            mptType(_mptContext_),
        )

    companion object {
        val mptName: String = "mui::ContentElement"

        // The cast throws ClassCastException if the name resolves to a type that is not
        // structured.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        // Passes no overrides, so every field is read from the value.
        fun converter(value: Value): ContentElement = value.toContentElement()
    }
}

/**
 * A missing path field or a NullValue gives a null path, while a missing name, content or uuid
 * field fails on !!. For example, toContentElement(name = "x") keeps path, content and uuid from
 * the value but uses "x" as the name. matches__ then receives the source value and the built
 * element.
 */
fun Value.toContentElement(
    path: Path? = null,
    name: String? = null,
    content: String? = null,
    uuid: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ContentElement =
    ContentElement(
        path = path ?: valueAt("path")?.let { if (it != NullValue) it.asPath else null },
        name = name ?: valueAt("name")!!.asString,
        content = content ?: valueAt("content")!!.asString,
        uuid = uuid ?: valueAt("uuid")!!.asString,
    ).also { matches__(this, it) }
