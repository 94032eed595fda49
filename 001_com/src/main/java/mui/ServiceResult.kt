/*
 * Converts a service run result between the `ServiceResult` data class and an MPT structure value,
 * in both directions. `toMpt` writes each field under a fixed name, letting nested descriptions,
 * sources and run states encode themselves. `toServiceResult` reads the same names back, and any
 * non-null argument replaces the stored field. Because of that fallback, an argument cannot force
 * `result` or `options` to null. The `matches__` callback receives each source value with the
 * object built from it, including nested ones.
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

/** `mui::ServiceResult`. */
public data class ServiceResult(
    public val uuid: String,
    public val label: String,
    public val service: ServiceDescription,
    public val source: ServiceSource,
    public val state: RunState,
    public val result: Value?,
    public val options: Value?,
    public val extra: List<Path>,
) {
    /**
     * The field names here must match those read by `toServiceResult`. A null `result` or
     * `options` is written as `NullValue`, which the reader turns back into null. `extra` becomes
     * a list of path values typed with `nullableAnyResolvedType`.
     */
    public fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("uuid", uuid.getValue()),
            FieldValue("label", label.getValue()),
            FieldValue("service", service.toMpt(_mptContext_)),
            FieldValue("source", source.toMpt(_mptContext_)),
            FieldValue("state", state.toMpt(_mptContext_)),
            FieldValue("result", result ?: NullValue),
            FieldValue("options", options ?: NullValue),
            FieldValue("extra", extra.value(nullableAnyResolvedType) { it.getValue() }),
        ),
        mptType(_mptContext_),
    )

    public companion object {
        public val mptName: String = "mui::ServiceResult"

        // This passes no overrides, so the required fields `uuid`, `label`, `service`, `source`,
        // `state` and `extra` must be present; if one is absent, its `!!` throws.
        public fun converter(value: Value): ServiceResult = value.toServiceResult()

        // The `as` cast throws `ClassCastException` if `mptName` resolves to a type that is not
        // structured.
        public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

/** Reads a [ServiceResult] from an MPT value; any argument given replaces the matching field. */
public fun Value.toServiceResult(
    uuid: String? = null,
    label: String? = null,
    service: ServiceDescription? = null,
    source: ServiceSource? = null,
    state: RunState? = null,
    result: Value? = null,
    options: Value? = null,
    extra: List<Path>? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ServiceResult = ServiceResult(
    uuid ?: valueAt("uuid")!!.getAsString(),
    label ?: valueAt("label")!!.getAsString(),
    service ?: valueAt("service")!!.toServiceDescription(matches__ = matches__),
    source ?: valueAt("source")!!.toServiceSource(matches__ = matches__),
    state ?: valueAt("state")!!.toRunState(),
    result ?: valueAt("result")?.takeIf { it != NullValue },
    options ?: valueAt("options")?.takeIf { it != NullValue },
    extra ?: valueAt("extra")!!.getAsValueList().map { it.getAsPath() },
).also { matches__(this, it) }
