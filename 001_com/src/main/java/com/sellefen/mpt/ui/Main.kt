/*
 * Builds the mui configuration and the objects that depend on it, and starts the MuiStart command.
 * loadMuiConfiguration reads mui.toml from appResourcePath, then swaps in the mpt section from the
 * first existing candidate file, if there is one. newServices pairs that configuration with an
 * MptParserContext made by newMpt. appResourcePath comes from the app.dir property, or else the
 * working directory, and the mui.dev property turns on dev mode.
 */
package com.sellefen.mpt.ui

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.mptModuleName
import com.sellefen.mpt.ui.model.MuiConfiguration
import com.sellefen.mpt.ui.model.loadMptConfiguration
import com.sellefen.mpt.ui.model.loadMuiConfiguration
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.utilities.exists
import com.sellefen.utilities.workingDirectory
import com.github.ajalt.clikt.core.main
import kotlinx.coroutines.runBlocking
import okio.Path
import okio.Path.Companion.toPath

const val mui = "mui"
val muiTomlFilename = "mui.toml"
val mptTomlFilename = "$mptModuleName.toml"
val devTomlFilename = "$mptModuleName-dev.toml"
val appResourcePath = System.getProperty("app.dir")?.toPath() ?: workingDirectory
/**
 * Only whether the property is present is checked; its value is ignored.
 */
val isDevMode = System.getProperty("mui.dev") != null

suspend fun newMpt(muiConfiguration: MuiConfiguration) =
    MptParserContext.new(
        muiConfiguration.actualPaths(),
        exclude = muiConfiguration.mpt.exclude,
        binPaths = muiConfiguration.mpt.binPaths,
        tmpFolderName = muiConfiguration.actualTmpDirectory,
        templateFiles = mapOf("mui::mui" to muiConfiguration.value),
    )

/**
 * runBlocking makes the caller wait on its own thread until newMpt finishes.
 */
fun newServices(config: MuiConfiguration) = Services(config, runBlocking { newMpt(config) })

fun loadMuiConfiguration(): MuiConfiguration {
    val muiConfigFile = appResourcePath.resolve(muiTomlFilename)
    val originalMui = loadMuiConfiguration(muiConfigFile)
    // The first existing file wins: dev config (dev mode only) before the regular one, app directory before user directory
    val userConfigFiles = listOfNotNull(
        if (isDevMode) appResourcePath.resolve(devTomlFilename) else null,
        appResourcePath.resolve(mptTomlFilename),
        if (isDevMode) originalMui.actualAppUserDirectory.resolve(devTomlFilename) else null,
        originalMui.actualAppUserDirectory.resolve(mptTomlFilename)
    )
    return userConfigFiles.firstOrNull { it.exists }?.let {
        // Only the mpt section is replaced; all other fields keep their mui.toml values.
        originalMui.copy(mpt = loadMptConfiguration(it))
    } ?: originalMui
}

fun main(args: Array<String>) {
    val mui = loadMuiConfiguration()
    MuiStart(mui).main(args)
}
