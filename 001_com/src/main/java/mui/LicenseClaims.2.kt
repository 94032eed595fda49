package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asLong
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

// public type mui::LicenseClaims
@Suppress("UNCHECKED_CAST")
fun Value.toLicenseClaims(issuer: String? = null, subject: String? = null, kind: UserKind? = null, product: String? = null, identifier: String? = null, issuedAt: Long? = null, notBefore: Long? = null, expires: Long? = null, versionRange: VersionRange? = null, features: List<String>? = null, machineId: String? = null, matches__: ((Value, Any) -> Unit) = { _, _ -> }): LicenseClaims =
    LicenseClaims(
        issuer = issuer ?: valueAt("issuer")!!.asString,
        subject = subject ?: valueAt("subject")!!.asString,
        kind = kind ?: valueAt("kind")!!.toUserKind(),
        product = product ?: valueAt("product")!!.asString,
        identifier = identifier ?: valueAt("identifier")!!.asString,
        issuedAt = issuedAt ?: valueAt("issuedAt")!!.asLong,
        notBefore = notBefore ?: valueAt("notBefore")?.let { if (it == NullValue) null else it.asLong },
        expires = expires ?: valueAt("expires")?.let { if (it == NullValue) null else it.asLong },
        versionRange = versionRange ?: valueAt("versionRange")!!.toVersionRange(matches__ = matches__),
        features = features ?: valueAt("features")!!.asValueList.map { it.asString },
        machineId = machineId ?: valueAt("machineId")?.let { if (it == NullValue) null else it.asString }
    ).also { transient -> matches__(this, transient) }
