/*
 * Derives labels, extensions and local file paths for trees of mui elements, and builds a
 * ServiceSource from a Project. Label, extension and availability branch on the element kind, and
 * nested projects are walked recursively. toLocalPath maps each element to paths on disk. When
 * write is true it materializes inline content and HTTP downloads in the app's temporary
 * directory. Project.source splits the collected elements into model and context by extension
 * before converting both to paths.
 */
package com.sellefen.mpt.ui.project

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.mpt.ui.util.name
import com.sellefen.utilities.exists
import com.sellefen.utilities.extension
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.nameWithoutExtension
import com.sellefen.utilities.writeText
import com.goncalossilva.murmurhash.MurmurHash3
import java.util.Locale
import kotlin.text.HexFormat
import kotlin.text.toHexString
import mui.ContentElement
import mui.Element
import mui.FileElement
import mui.FilePartElement
import mui.HttpElement
import mui.Project
import mui.ServiceSource
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Path

// Splits element names into lowercase keywords, including the parent directory names.
private fun collectKeys(elements: List<Element>) = buildList {
    // A nested Project adds only words from its own path, not its children's; e.g. file
    // "data/my_report.txt" yields "my", "report", "data".
    elements.forEach {
        when (it) {
            is Project -> {
                it.path?.nameWithoutExtension?.split("_")?.forEach { add(it.lowercase()) }
                it.path?.parent?.name?.let { add(it.lowercase()) }
            }

            is ContentElement -> {
                it.path?.nameWithoutExtension?.split("_")?.forEach { add(it.lowercase()) }
                it.path?.parent?.name?.let { add(it.lowercase()) }
            }

            is FileElement -> {
                it.path.nameWithoutExtension.split("_").forEach { add(it.lowercase()) }
                it.path.parent?.name?.let { add(it.lowercase()) }
            }

            is FilePartElement -> it.name.split("_").forEach { add(it.lowercase()) }
            is HttpElement -> add(it.url.substringAfterLast('/').lowercase())
        }
    }
}

/**
 * Tallies duplicates, e.g. ["a","b","a"] gives {a=2, b=1}.
 */
private fun countOccurrences(strings: List<String>): Map<String, Int> = buildMap {
    strings.forEach { put(it, getOrDefault(it, 0) + 1) }
}

private fun mostUsed(counts: Map<String, Int>): String {
    var maxCount = 0
    var mostUsed: String? = null
    counts.forEach {
        // Strict comparison means that on a tie the key met first in iteration order wins; an
        // empty map falls back to "project".
        if (it.value > maxCount) {
            maxCount = it.value
            mostUsed = it.key
        }
    }
    return mostUsed ?: "project"
}

/**
 * A project label falls back from name to path stem, then to a label derived from its children; a
 * single child "notes.txt" gives "notes".
 */
val Element.label: String
    get() = when (this) {
        is Project -> name
            ?: path?.nameWithoutExtension
            ?: when {
                elements.isEmpty() -> "<empty>"
                elements.size == 1 -> elements.first().label.substringBeforeLast(".")
                else -> mostUsed(countOccurrences(collectKeys(elements)))
            }

        is ContentElement -> name
        is FileElement -> path.name
        is FilePartElement -> name
        is HttpElement -> url.substringAfterLast('/')
    }

/**
 * Only the last path segment is inspected, so "a.b/file" gives "" while "x.tar.gz" gives ".gz"; a
 * non-empty result always gets its leading dot.
 */
val String.extension: String
    get() = substringAfterLast('/').substringAfterLast(".", "").let {
        if (it.isNotBlank()) ".$it" else it
    }

/**
 * A project without a path is treated as ".aip".
 */
val Element.extension: String
    get() = when (this) {
        is Project -> path?.extension ?: ".aip"
        is ContentElement -> name.extension
        is FileElement -> path.extension
        is FilePartElement -> path.extension
        is HttpElement -> url.extension
    }

/**
 * A project is available when any descendant is; file parts never are, whatever the filter.
 */
fun Element.available(
    extensions: List<String>? = null
): Boolean = when (this) {
    is Project -> elements.any { it.available(extensions) }
    is FileElement -> extensions == null || extension in extensions
    is HttpElement -> extensions == null || extension in extensions
    is ContentElement -> extensions == null || extension in extensions
    is FilePartElement -> false
}

/**
 * Appends matching leaves to the shared result depth-first, so output order follows the tree; file
 * parts are always skipped.
 */
private fun internalCollectElements(
    element: Element,
    extensions: List<String>?,
    result: MutableList<Element>,
) {
    when (element) {
        is Project -> element.elements.forEach { internalCollectElements(it, extensions, result) }
        is FileElement -> if (extensions == null || element.extension in extensions) result.add(element)
        is HttpElement -> if (extensions == null || element.extension in extensions) result.add(element)
        is ContentElement -> if (extensions == null || element.extension in extensions) result.add(element)
        is FilePartElement -> Unit
    }
}

fun Element.collectElements(
    extensions: List<String>? = null
): List<Element> = buildList { internalCollectElements(this@collectElements, extensions, this) }

/**
 * Returns a set, so elements resolving to the same path collapse into one entry.
 */
fun Element.toLocalPath(project: Project, write: Boolean, app: MuiApp): Set<Path> =
    when (this) {
        is FileElement, is FilePartElement ->
            setOfNotNull(project.resolve(this)?.let { it.expandAppVariables(app.resourceSets) })

        is ContentElement -> {
            (path ?: app.config.actualTmpDirectory.resolve("${content.hashCode()}$extension")).let { path ->
                if (write && !path.exists) {
                    path.toFile().deleteOnExit()
                    path.writeText(content)
                }
                setOf(path)
            }
        }

        is HttpElement -> {
            // Downloaded content is cached in the temporary directory under a hash of the URL
            val path = app.config.actualTmpDirectory.resolve(
                "mui_" + MurmurHash3().hash32x86(url.encodeToByteArray())
                    .toHexString(HexFormat.Default) + extension
            )
            // The download happens only once per URL while the cached file exists; a failed
            // response writes nothing, yet the path is still returned.
            if (write && !path.exists) {
                val request = Request.Builder().url(url).build()
                val client = OkHttpClient()
                val call = client.newCall(request)
                val respond = call.execute()
                respond.use {
                    if (it.isSuccessful) {
                        path.toFile().deleteOnExit()
                        // A missing body is written as an empty file.
                        path.writeText(it.body?.string() ?: "")
                        path.toFile().deleteOnExit()
                    }
                }
            }
            setOfNotNull(path)
        }

        is Project ->
            elements.flatMap { it.toLocalPath(this, write, app) }.toSet()
    }

fun List<Element>.toLocalPath(project: Project, write: Boolean, app: MuiApp): Set<Path> =
    flatMap { it.toLocalPath(project, write, app) }.toSet()

/**
 * Uses write = false, so no files are created; order and duplicates in the source model do not
 * affect the comparison.
 */
fun Project.isEquivalent(source: ServiceSource, app: MuiApp): Boolean = collectElements(source.extensions).toLocalPath(
    this,
    false,
    app
) == source.model.toSet()

fun Project.source(
    extensions: List<String>?,
    app: MuiApp
): ServiceSource {
    val elements = collectElements()
    val model = elements.filter { extensions == null || it.extension in extensions }
    val environments = libraries.mapNotNull { app.services.environmentsMap[it] }
    // Because model was filtered from elements, context holds exactly the elements whose extension
    // is not in the list.
    val context = elements - model.toSet()
    val name = name(model, extensions, this)
    val source = ServiceSource(
        name,
        extensions,
        model.toLocalPath(this, true, app).toList(),
        environments.toLocalPath(this, true, app).toList(),
        context.toLocalPath(this, true, app).toList()
    )
    return source
}

fun Path.source(
    extensions: List<String>?,
): ServiceSource {
    // A matching file serves as both model and context; a non-matching one yields empty lists.
    val add = extensions == null || extension in extensions
    return ServiceSource(
        name,
        extensions,
        if (add) listOf(this) else emptyList(),
        emptyList(),
        if (add) listOf(this) else emptyList()
    )
}

/**
 * Empty when extensions is null or has no entries.
 */
val ServiceSource.extension: String
    get() = extensions?.firstOrNull() ?: ""

/**
 * A directory path is its own root; a file path's root is its parent.
 */
val Project.root: Path?
    get() = path?.let { if (it.isDirectory) it else it.parent }

/**
 * Without a root, file and file-part paths are returned unchanged, while Project and
 * ContentElement give null; HTTP elements always give null.
 */
fun Project.resolve(element: Element): Path? = when (element) {
    is Project -> element.path?.let { root?.resolve(it) }
    is FileElement -> root?.resolve(element.path) ?: element.path
    is FilePartElement -> root?.resolve(element.path) ?: element.path
    is ContentElement -> element.path?.let { root?.resolve(it) }
    else -> null
}
