/*
 * Holds the application description and MPT settings, and derives concrete paths, a structured
 * value and a license check from them. actualResourceSets builds a variable map that expands the
 * license paths, the icon and the module paths. actualPaths collects module directories in
 * priority order. The verifier and value are built once at construction, but every actualXXX
 * getter recomputes its result on each call.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.exe.extractedMptModulePath
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.pathValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.modulePathFromEnv
import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.ui.license.DefaultMachineFingerprint
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.license.LicenseVerifier
import com.sellefen.mpt.ui.license.calculateAnchor
import com.sellefen.mpt.ui.license.tomlToLicense
import com.sellefen.mpt.ui.util.appConfigurationDirectory
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.mpt.ui.util.shortPath
import com.sellefen.mpt.ui.util.staticVariables
import com.sellefen.ui.license.decodePublicKey
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import com.sellefen.utilities.homeDirectory
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.isFile
import com.sellefen.utilities.readText
import com.sellefen.utilities.workingDirectory
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import mui.License
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Lors de la manipulation des paths définis dans cette structure, il faut préférer les versions `actualXXX`.
 */
@Serializable
data class MuiConfiguration(
    val app: MuiAppDescription,
    val mpt: MptConfiguration
) {
    /**
     * Built once from the app's public key and issuer, and excluded from the serialized form.
     */
    @Transient
    private val verifier = LicenseVerifier(decodePublicKey(app.publicKey), app.issuer)

    val actualAppUserDirectory: Path
        get() = appConfigurationDirectory(app.shortName)

    /**
     * Without a configured tmpDirectory and with shortName "foo", this yields the system temporary
     * directory resolved with "foo".
     */
    val actualTmpDirectory: Path
        get() = mpt.tmpDirectory?.shortPath() ?: FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve(app.shortName).shortPath()


    /**
     * Each read rebuilds the map and may create the user directory. Resource sets are expanded
     * against the map being filled, so a set can refer to static variables, APPUSER or sets added
     * before it. Uppercased keys overwrite earlier entries of the same name.
     */
    val actualResourceSets: Map<String, Path>
        get() = buildMap {
            putAll(staticVariables)
            // The user directory must exist to be resolved, so a new user's is created here.
            if (!actualAppUserDirectory.exists) FS.createDirectories(actualAppUserDirectory)
            // Written after the static variables, so it replaces any static entry named APPUSER.
            this["APPUSER"] = FS.canonicalize(actualAppUserDirectory).shortPath()
            mpt.resourceSets.forEach { (key, set) ->
                put(key.uppercase(), FS.canonicalize(set.expandAppVariables(this)).shortPath())
            }
        }

    /**
     * Evaluated once at construction, so the paths it exposes are fixed at that time.
     */
    @Transient
    val value: Value = run {
        val fields = listOf(
            FieldValue("appName", app.name.value),
            FieldValue("appShortName", app.shortName.value),
            FieldValue("issuer", app.issuer.value),
            FieldValue("version", app.version.value),
            FieldValue("publicKey", app.publicKey.value),
            FieldValue("licensePath", app.licensePath.pathValue),
            FieldValue("appUserDirectory", actualAppUserDirectory.value),
            FieldValue("tmpDirectory", actualTmpDirectory.value),
            FieldValue("modulesPaths", actualPaths().let {
                // actualPaths adds the extracted module itself, and List minus removes the first
                // equal element, so modulesPaths lists only the other module paths.
                val root = extractedMptModulePath()
                ListValue((it - root).map { path -> path.value }.toMutableList<Value>(), listResolvedType(pathResolvedType))
            }),
        )
        // The structure type is derived from the fields, so each field's type matches its value.
        StructureValue(fields, StructuredResolvedType(null, fields.map { TypeWithName(null, it.name, it.value.type) }))
    }

    private fun readLicense(): License? {
        // Both paths go through the resource-set map, so they may reference variables such as
        // APPUSER.
        val licensePath = app.licensePath.expandAppVariables(actualResourceSets).toPath()
        val evaluationLicensePath = app.evaluationLicensePath?.expandAppVariables(actualResourceSets)?.toPath()
        // The regular license wins when both files exist. With neither file, the result is null.
        return when {
            licensePath.exists -> tomlToLicense(licensePath.readText())
            evaluationLicensePath != null && evaluationLicensePath.exists -> tomlToLicense(evaluationLicensePath.readText())
            else -> null
        }
    }

    fun checkLicense(): LicenseVerificationResult {
        val license = readLicense()
        val presentedAnchor = app.anchor
        val expectedAnchor = calculateAnchor(app.name, app.publicKey)

        // The anchor is checked first. A mismatch gives Malformed even when no license file
        // exists, and Missing is returned only when the anchor matches.
        return if (presentedAnchor != expectedAnchor) {
            LicenseVerificationResult.Invalid.Malformed("Invalid application identity")
        } else {
            license?.let {
                verifier.verify(
                    license.token,
                    app.name,
                    app.version,
                    DefaultMachineFingerprint.get()
                )
            } ?: LicenseVerificationResult.Invalid.Missing
        }
    }

    fun actualIconPath(): Path {
        return app.icon.expandAppVariables(actualResourceSets)
    }

    /**
     * Duplicates are compared after variable expansion but before absolutization and
     * normalization, so two spellings of one directory can both be kept.
     */
    private fun MutableList<Path>.addUniq(path: Path) {
        val resolvedPath = path.expandAppVariables(actualResourceSets)
        if (!contains(resolvedPath)) {
            add(resolvedPath)
        }
    }

    fun actualPaths(): List<Path> {
        val paths = buildList {
            // 1 Les paths manuel
            mpt.paths.forEach {
                addUniq(it)
            }

            // 2 Les paths de l'environnement
            if (mpt.environmentPath) {
                modulePathFromEnv.forEach {
                    addUniq(it)
                }
            }

            // 3 Les modules utilisateurs
            if (mpt.userPath) {
                // Added only when the user's home directory contains a .mpt directory.
                val root = homeDirectory.resolve(".mpt")
                if (root.isDirectory) {
                    addUniq(root)
                }
            }

            // 4 Les modules de l'appliation

            // 4.1 Le module mpt extrait
            add(extractedMptModulePath())

            // 4.2 Les paths sous mui
            if (!any { it.resolve("mui/module.mpt").isFile }) {
                addUniq(muiModules)
            }
        }

        // Relative entries are resolved against the working directory and then normalized, so
        // "a/../b" becomes the working directory resolved with "b".
        return paths
            .map { if (it.isRelative) workingDirectory.resolve(it) else it } // transform relative path in absolute
            .map { it.normalized() }
    }
}
