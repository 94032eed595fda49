/*
 * Converts a ProjectItem, which pairs one element with its project, to and from the MPT structure
 * value mui::ProjectItem. toMpt nests the fully converted element and project inside the item's
 * structure. Value.toProjectItem rebuilds both through toElement and toProject, so each item read
 * back carries its own Project instance.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class ProjectItem(
        val element: Element,
        val project: Project,
        override val uuid: String,
        override val label: String? = null,
        override val icon: Path? = null,
) : Item {
    /**
     * The whole project, including all of its elements, is serialized inside every item rather
     * than referenced.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
                listOf(
                        FieldValue("element", element.toMpt(_mptContext_)),
                        FieldValue("project", project.toMpt(_mptContext_)),
                        FieldValue("uuid", uuid.getValue()),
                        FieldValue("label", label.getValue()),
                        FieldValue("icon", icon.getValue())
                ),
                mptType(_mptContext_)
        )
    }

    companion object {
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        val mptName: String = "mui::ProjectItem"

        fun converter(value: Value) = value.toProjectItem()
    }
}

fun Value.toProjectItem(
        element: Element? = null,
        project: Project? = null,
        uuid: String? = null,
        label: String? = null,
        icon: Path? = null,
        matches__: (from: Value, to: Any) -> Unit = { _, _ -> }
): ProjectItem {
    val _element = element
            ?: valueAt("element")!!.toElement(matches__ = matches__)
    val _project = project
            ?: valueAt("project")!!.toProject(matches__ = matches__)
    val _uuid = uuid
            ?: valueAt("uuid")!!.getAsString()
    val _label = label
            ?: valueAt("label")?.let { if (it != NullValue) it.getAsString() else null }
    val _icon = icon
            ?: valueAt("icon")?.let { if (it != NullValue) it.getAsPath() else null }
    val item = ProjectItem(
            element = _element,
            project = _project,
            uuid = _uuid,
            label = _label,
            icon = _icon)
    // Called last, after the nested element and project have been built.
    matches__(this, item)
    return item
}
