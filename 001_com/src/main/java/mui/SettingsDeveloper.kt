/*
 * Converts developer settings between this Kotlin data class and the MPT structured value form.
 * toMpt emits one named field per property and tags the structure with the type registered under
 * mptName. toSettingsDeveloper reads the same field names back, so a field renamed in one place
 * must be renamed in the other. The companion converter delegates to that extension with no
 * overrides.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsBoolean
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getAsValueList
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class SettingsDeveloper(
    val experimental: Boolean,
    val showStacktraces: Boolean,
    val showVariables: Boolean,
    val events: Boolean,
    val eventsTopics: List<String>,
    val tabDialogs: Boolean,
    val seenChangelog: String?
) {
    /**
     * The structure's type is looked up in the given context on every call, so the context must
     * already know mptName.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        val data = listOf(
            FieldValue(
                "experimental",
                this.experimental.getValue()
            ),
            FieldValue(
                "showStacktraces",
                this.showStacktraces.getValue()
            ),
            FieldValue(
                "showVariables",
                this.showVariables.getValue()
            ),
            FieldValue(
                "events",
                this.events.getValue()
            ),
            FieldValue(
                "eventsTopics",
                this.eventsTopics.value(nullableAnyResolvedType) { it.getValue() }
            ),
            FieldValue(
                "tabDialogs",
                this.tabDialogs.getValue()
            ),
            FieldValue(
                "seenChangelog",
                this.seenChangelog.getValue()
            )
        )
        return StructureValue(data, Companion.mptType(_mptContext_))
    }

    companion object {
        val mptName: String = "mui::Settings.developer"

        fun converter(value: Value): SettingsDeveloper = value.toSettingsDeveloper()

        /**
         * The cast throws ClassCastException if the context resolves mptName to a type that is not
         * structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

/**
 * Each non-null argument replaces the stored field, and that field is then never read. For
 * example, calling toSettingsDeveloper(events = true) yields events true even when the stored
 * value holds false. matches__ defaults to a no-op.
 */
fun Value.toSettingsDeveloper(
    experimental: Boolean? = null,
    showStacktraces: Boolean? = null,
    showVariables: Boolean? = null,
    events: Boolean? = null,
    eventsTopics: List<String>? = null,
    tabDialogs: Boolean? = null,
    seenChangelog: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): SettingsDeveloper {
    // `!!` throws NullPointerException when a required field is absent and no override was given.
    val _experimental_ = experimental ?: this.valueAt("experimental")!!.getAsBoolean()
    val _showStacktraces_ = showStacktraces ?: this.valueAt("showStacktraces")!!.getAsBoolean()
    val _showVariables_ = showVariables ?: this.valueAt("showVariables")!!.getAsBoolean()
    val _events_ = events ?: this.valueAt("events")!!.getAsBoolean()
    val _eventsTopics_ =
        eventsTopics ?: this.valueAt("eventsTopics")!!.getAsValueList().map { it.getAsString() }
    val _tabDialogs_ = tabDialogs ?: this.valueAt("tabDialogs")!!.getAsBoolean()
    // seenChangelog is the only optional field: a missing field and a NullValue both give null.
    // Because null also means "no override", a caller cannot use the argument to force this
    // property to null.
    val _seenChangelog_ = seenChangelog
        ?: this.valueAt("seenChangelog")?.let { if (it == NullValue) null else it.getAsString() }
    val result = SettingsDeveloper(
        experimental = _experimental_,
        showStacktraces = _showStacktraces_,
        showVariables = _showVariables_,
        events = _events_,
        eventsTopics = _eventsTopics_,
        tabDialogs = _tabDialogs_,
        seenChangelog = _seenChangelog_
    )
    // Runs after the object is built, receiving both the source Value and the finished result.
    matches__(this, result)
    return result
}
