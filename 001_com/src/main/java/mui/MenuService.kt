/*
 * MenuService is a menu element that refers to a ServiceDescription, with an optional mnemonic and
 * forced ServiceSource, and converts to and from structured values. toMpt nests the service's and
 * source's own structures. toMenuService rebuilds them through toServiceDescription and
 * toServiceSource, passing down the same matches__ callback, so nested results are reported before
 * this one.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class MenuService(
    val service: ServiceDescription, 
    val mnemonic: String? = null, 
    val forcedSource: ServiceSource? = null, 
    override val label: String = service.presentation.label?: "Service", 
    override val experimental: Boolean = false
) : MenuElement {
companion object {
    val mptName: String = "mui::MenuService"
    
    fun converter(value: Value): MenuService = value.toMenuService()
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    
}
override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
    listOf(
        FieldValue("service", service.toMpt(_mptContext_)),
        FieldValue("mnemonic", mnemonic.value),
        FieldValue("forcedSource", forcedSource?.toMpt(_mptContext_) ?: NullValue),
        FieldValue("label", label.value),
        FieldValue("experimental", experimental.value)
    ), mptType(_mptContext_))
}

fun Value.toMenuService(
    service: ServiceDescription? = null,
    mnemonic: String? = null,
    forcedSource: ServiceSource? = null,
    label: String? = null,
    experimental: Boolean? = null,
    matches__: (Value, Any) -> Unit = { v, r -> }
): MenuService {
    val service_ = service ?: valueAt("service")!!.toServiceDescription(matches__ = matches__)
    val mnemonic_ = mnemonic ?: valueAt("mnemonic")?.let { if (it != NullValue) it.asString else null }
    // Only forcedSource and mnemonic are optional: an absent field and a NullValue both give null,
    // while the other fields use !! and throw if missing.
    val forcedSource_ = forcedSource ?: valueAt("forcedSource")?.let { if (it != NullValue) it.toServiceSource(matches__ = matches__) else null }
    val label_ = label ?: valueAt("label")!!.asString
    val experimental_ = experimental ?: valueAt("experimental")!!.asBoolean
    val res_ = MenuService(service_, mnemonic_, forcedSource_, label_, experimental_)
    matches__(this, res_)
    return res_
}
