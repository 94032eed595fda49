/*
 * Converts a project between the Kotlin data class and the MPT structure value named mui::Project.
 * toMpt writes name, path, elements, libraries and uuid as fields of a StructureValue. That
 * value's type is looked up in the parser context, and Value.toProject reads the same field names
 * back. Any non-null argument to toProject replaces the stored field, and matches__ receives the
 * source value and the finished Project.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getAsValueList
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class Project(
        val name: String? = null,
        val path: Path? = null,
        val elements: List<Element> = listOf(),
        val libraries: List<String> = listOf("Standard", "Sellefen"),
        override val uuid: String = newUuid()
) : Element {
    /**
     * All five fields are always written, even when name or path is null; each element goes
     * through its own toMpt with the same parser context.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
                listOf(
                        FieldValue("name", name.getValue()),
                        FieldValue("path", path.getValue()),
                        FieldValue(
                                "elements",
                                elements.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) }
                        ),
                        FieldValue(
                                "libraries",
                                libraries.value(
                                        nullableAnyResolvedType
                                ) { it.getValue() }
                        ),
                        FieldValue("uuid", uuid.getValue())
                ),
                mptType(_mptContext_)
        )
    }

    companion object {
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast throws ClassCastException if the name resolves to a type that is not
            // structured.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        val mptName: String = "mui::Project"

        fun converter(value: Value) = value.toProject()
    }
}

fun Value.toProject(
        name: String? = null,
        path: Path? = null,
        elements: List<Element>? = null,
        libraries: List<String>? = null,
        uuid: String? = null,
        matches__: (from: Value, to: Any) -> Unit = { _, _ -> }
): Project {
    val _name = name
            ?: valueAt("name")?.let { if (it != NullValue) it.getAsString() else null }
    val _path = path
            ?: valueAt("path")?.let { if (it != NullValue) it.getAsPath() else null }
    val _elements = elements
            ?: valueAt("elements")!!.getAsValueList().map { it.toElement(matches__ = matches__) }
    val _libraries = libraries ?: valueAt("libraries")!!.getAsValueList().map { it.getAsString() }
    val _uuid = uuid
            ?: valueAt("uuid")!!.getAsString()
    val item = Project(
            name = _name,
            path = _path,
            elements = _elements,
            libraries = _libraries,
            uuid = _uuid)
    // Runs only after construction, so the callback sees the finished item after all nested
    // conversions.
    matches__(this, item)
    return item
}
