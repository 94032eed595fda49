/*
 * Converts an item between a Kotlin data class and the interpreter's structure values. toMpt
 * writes id, label, uuid and icon into a structure typed by a name lookup in the parser context,
 * and toInternalItem reads those fields back unless the caller supplies them.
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

/**
 * label defaults to id only when omitted; an explicit null stays null.
 */
data class InternalItem(
    val id: String,
    override val label: String? = id,
    override val uuid: String,
    override val icon: Path? = null,
) : Item {
    companion object {
        val mptName: String = "mui::InternalItem"

        fun converter(value: Value) = value.toInternalItem()

        /**
         * The cast throws if the name does not resolve to a structured type.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }

    override fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            fields = listOf(
                FieldValue("id", id.getValue()),
                FieldValue("label", label.getValue()),
                FieldValue("uuid", uuid.getValue()),
                FieldValue("icon", icon.getValue()),
            ),
            type = mptType(_mptContext_),
        )
}

// Fields not given explicitly are read from the structure value.
fun Value.toInternalItem(
    id: String? = null,
    label: String? = null,
    uuid: String? = null,
    icon: Path? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): InternalItem {
    // id and uuid must be present or the !! throws; label and icon become null when absent or
    // NullValue.
    val kotlin__ = InternalItem(
        id = id ?: valueAt("id")!!.getAsString(),
        label = label ?: valueAt("label")?.let { if (it != NullValue) it.getAsString() else null },
        uuid = uuid ?: valueAt("uuid")!!.getAsString(),
        icon = icon ?: valueAt("icon")?.let { if (it != NullValue) it.getAsPath() else null },
    )
    // The callback sees the source value and the built item; by default it does nothing.
    matches__(this, kotlin__)
    return kotlin__
}
