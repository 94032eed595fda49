package com.sellefen.mpt.ui.license

import dev.eav.tomlkt.Toml
import kotlinx.serialization.Serializable
import mui.License
import java.security.MessageDigest

/** Lowercase hex SHA-256 digest of the UTF-8 bytes of [text]. */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Identity value of an application: binds its name to its public key, so `mui.toml`'s `anchor`
 * only matches the key it was made for.
 */
fun calculateAnchor(name: String, publicKey: String): String = sha256Hex("$name\n${publicKey.trim()}")

/** The fields of a licence file (`identifier`, `product`, `token`). */
@Serializable
private class LicenseFile(val identifier: String, val product: String, val token: String)

private val licenseToml = Toml { ignoreUnknownKeys = true }

/**
 * Reads a licence file; a malformed file throws a kotlinx.serialization `SerializationException`.
 */
fun tomlToLicense(text: String): License =
    licenseToml.decodeFromString(LicenseFile.serializer(), text).let { License(it.identifier, it.product, it.token) }
