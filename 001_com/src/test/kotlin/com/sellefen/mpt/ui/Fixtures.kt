package com.sellefen.mpt.ui

import com.sellefen.mpt.ui.license.LicenseIssuer
import com.sellefen.mpt.ui.license.calculateAnchor
import com.sellefen.mpt.ui.model.MuiConfiguration
import com.sellefen.mpt.ui.model.loadMuiConfiguration as loadConfiguration
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import mui.LicenseClaims
import mui.UserKind
import mui.VersionRange
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * The shipped app folder, selected as the program selects it: through the app.dir property, which Main.kt reads once
 * (appResourcePath, and muiModules after it). Every test that reaches Main.kt's values touches this object first.
 */
object ShippedApp {
    val dir: Path = File("app").absoluteFile.toOkioPath()

    init {
        System.setProperty("app.dir", dir.toString())
    }

    fun configuration() = loadMuiConfiguration()
}

/** A key pair made by the test; its public key is no shipped app's key. */
class TestKeys {
    private val pair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKey get() = pair.public as RSAPublicKey
    val privateKey get() = pair.private as RSAPrivateKey
    /** Base64 X.509 SubjectPublicKeyInfo, as mui.toml's publicKey. */
    val publicText: String = Base64.getEncoder().encodeToString(pair.public.encoded)
    /** Base64 PKCS#8, as mui::issueLicense's privateKey. */
    val privateText: String = Base64.getEncoder().encodeToString(pair.private.encoded)

    fun issue(claims: LicenseClaims): String = LicenseIssuer(privateKey).issue(claims)
}

/** Claims for the test's application "Test" of issuer test-issuer, with what a test changes. */
fun claims(
    issuer: String = "test-issuer",
    product: String = "Test",
    kind: UserKind = UserKind.User,
    notBefore: Long? = null,
    expires: Long? = null,
    versionRange: VersionRange = VersionRange(null, null),
    machineId: String? = null,
) = LicenseClaims(issuer, "ann", kind, product, "id-1", 1_000, notBefore, expires, versionRange, listOf("export"), machineId)

/** Writes text at root/name, creating the folders. */
fun write(root: Path, name: String, text: String): Path =
    root.resolve(name).also { path ->
        path.parent?.let { FileSystem.SYSTEM.createDirectories(it) }
        FileSystem.SYSTEM.write(path) { writeUtf8(text) }
    }

/**
 * The test's own application "Test" (issuer test-issuer, version 1.0.0) for the test's key pair, anchored to that key
 * unless another anchor is given: a mui.toml in dir, read by the program's loader. Its licence files are
 * dir/license.toml and dir/evaluation.toml; its modules are the shipped app's (muiModules), and its shortName is the
 * shipped one, so it uses the user and tmp folders that the shipped app's start makes.
 */
fun testConfiguration(dir: Path, keys: TestKeys, anchor: String? = null): MuiConfiguration {
    ShippedApp
    return loadConfiguration(write(dir, "mui.toml", """
        [app]
        name = "Test"
        shortName = "mui"
        issuer = "test-issuer"
        version = "1.0.0"
        icon = "${'$'}APP/icon.png"
        publicKey = "${keys.publicText}"
        anchor = "${anchor ?: calculateAnchor("Test", keys.publicText)}"
        licensePath = "$dir/license.toml"
        evaluationLicensePath = "$dir/evaluation.toml"
        [mpt]
    """.trimIndent()))
}

/** A licence file as the program reads it (identifier, product, token). */
fun writeLicense(dir: Path, name: String, keys: TestKeys, claims: LicenseClaims) =
    write(dir, name, "identifier = \"${claims.identifier}\"\nproduct = \"${claims.product}\"\ntoken = \"${keys.issue(claims)}\"\n")
