package com.sellefen.utilities

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/**
 * The file system every file access goes through.
 */
val FS: FileSystem = FileSystem.SYSTEM

/**
 * The user's home directory.
 */
val homeDirectory: Path = System.getProperty("user.home").toPath()

/**
 * The directory the process was started in.
 */
val workingDirectory: Path = System.getProperty("user.dir").toPath()

val Path.exists: Boolean get() = FS.exists(this)

@JvmName("existsFunction")
fun Path.getExists(): Boolean = exists

val Path.isDirectory: Boolean get() = FS.metadataOrNull(this)?.isDirectory == true

@JvmName("isDirectoryFunction")
fun Path.isDirectory(): Boolean = isDirectory

@JvmName("isDirectoryOf")
fun isDirectory(path: Path): Boolean = path.isDirectory

val Path.isFile: Boolean get() = FS.metadataOrNull(this)?.isRegularFile == true

@JvmName("isFileFunction")
fun Path.isFile(): Boolean = isFile

/**
 * The extension with its dot, as ".mpt"; empty when the name has none. A leading dot, as in
 * ".hidden", starts the name and is no extension.
 */
val Path.extension: String
    get() = name.lastIndexOf('.').let { if (it > 0) name.substring(it) else "" }

@JvmName("extensionFunction")
fun Path.getExtension(): String = extension

@JvmName("extensionOf")
fun getExtension(path: Path): String = path.extension

/**
 * The file name without its extension, as "module" for "module.mpt".
 */
val Path.nameWithoutExtension: String
    get() = name.substring(0, name.length - extension.length)

/**
 * The children of this directory, sorted; with a regex only those whose name matches it.
 */
fun Path.list(regex: Regex? = null): List<Path> =
    FS.list(this).filter { regex == null || regex.matches(it.name) }

fun list(path: Path): List<Path> = path.list()

fun Path.readText(): String = FS.read(this) { readUtf8() }

@JvmName("readTextOf")
fun readText(path: Path): String = path.readText()

fun Path.writeText(text: String) {
    FS.write(this) { writeUtf8(text) }
}

fun Path.appendText(text: String) {
    FS.appendingSink(this).buffer().use { it.writeUtf8(text) }
}

/**
 * Whether this path is other or lies inside it, compared segment by segment, so /a/bc does not
 * start with /a/b.
 */
fun Path.startsWith(other: Path): Boolean =
    root == other.root && segments.size >= other.segments.size &&
        segments.subList(0, other.segments.size) == other.segments
